package com.meltenia.puzzle.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one child turned by its LayoutParams.angle in degrees: at 90 and 270 the child's width and height
 * swap, so the layout takes the turned child's size, and the child is centred and drawn turned.
 */
public class RotateLayout extends ViewGroup {
	public RotateLayout(Context context) {
		super(context);
	}

	private static int angleOf(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// Params of any other type count as no turn.
		return params instanceof LayoutParams ? ((LayoutParams) params).angle : 0;
	}

	private static boolean isSideways(View child) {
		// Negative angles are normalised first: -90 gives ((-90 % 360) + 360) % 360 = 270.
		int angle = ((angleOf(child) % 360) + 360) % 360;
		return angle == 90 || angle == 270;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View child = getChildAt(0);
		if (child == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		boolean sideways = isSideways(child);
		// A sideways child is measured with the specs swapped, since its width will lie along our
		// height.
		if (sideways)
			measureChild(child, heightMeasureSpec, widthMeasureSpec);
		else
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
		int width = sideways ? child.getMeasuredHeight() : child.getMeasuredWidth();
		int height = sideways ? child.getMeasuredWidth() : child.getMeasuredHeight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = getChildAt(0);
		if (child == null)
			return;
		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();
		// The child is centred unturned, and setRotation then turns it about its centre. A 200×50
		// child in a 50×200 box is laid at (-75, 75).
		int left = (r - l - width) / 2;
		int top = (b - t - height) / 2;
		child.layout(left, top, left + width, top + height);
		child.setRotation(angleOf(child));
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** The child's turn in degrees, clockwise. */
		public int angle;

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
