/*
 * Launches the app's launcher activity through StartExample, then calls MainCpp's public static
 * methods as the engine would and checks what reaches Android: started intents and intent senders,
 * dialogs, toasts, broadcasts, fields read by reflection, and the log. Each call that posts work
 * is followed by idle(), so that work has run before the assertions. The log is the main thing
 * observed: lines under ShadowMainCpp.TAG show what was passed to the engine, such as setFilePath
 * with a path, and other tags record billing, ads and tracking. Activity results are delivered by
 * calling onActivityResult through reflection.
 */
package com.meltenia.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.meltenia.puzzle.util.RotateLayout;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each feature run as Android and the engine run it: the engine's calls go through MainCpp's static bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainCppTest {
	/**
	 * Kept so the lifecycle test can drive pause, resume and destroy on the launched activity.
	 */
	private ActivityController<? extends Activity> controller;

	/**
	 * The cast means the manifest's launcher must be MainCpp, or every test fails with
	 * ClassCastException.
	 */
	private MainCpp launch() throws Exception {
		controller = StartExample.launch();
		return (MainCpp) controller.get();
	}

	/**
	 * Runs everything queued on the main looper, where the activity and IabHelper post their work.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the log holds under the tag, one message a line. */
	private static String log(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			text.append(item.msg).append('\n');
		return text.toString();
	}

	/** Hands an answer back to MainCpp as Android does for a started activity or intent sender. */
	private static void answer(MainCpp activity, int requestCode, int resultCode, Intent data) {
		// onActivityResult is protected, so it is invoked by reflection with explicit parameter
		// types.
		ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
		idle();
	}

	@Test
	public void launchShowsTheEngineViewAndMakesTheTracker() throws Exception {
		MainCpp activity = launch();
		// The content frame's first child is the view the activity set as its content.
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof Cocos2dxGLSurfaceView);
		// Reads the chooser's requested sizes by field name; in the order of names, the expected
		// values are red 5, green 6, blue 5, alpha 0, depth 16 and stencil 8.
		Object chooser = ReflectionHelpers.getField(content, "mEGLConfigChooser");
		int[] sizes = new int[6];
		String[] names = { "mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize" };
		for (int i = 0; i < 6; i++)
			sizes[i] = (Integer) ReflectionHelpers.getField(chooser, names[i]);
		assertArrayEquals(new int[] { 5, 6, 5, 0, 16, 8 }, sizes);
		assertTrue(ReflectionHelpers.getStaticField(MainCpp.class, "trackerAnalytic") != null);
	}

	@Test
	public void launchQueriesBillingAndRefusesAnOwnedItemTheKeyCannotVerify() throws Exception {
		// The owned item's signature does not verify under the app's key, so IabHelper logs a
		// warning and leaves it out of the inventory; the empty engine and IAB logs show that
		// nothing was credited.
		StartExample.offerBilling().own("{\"productId\":\"noads\",\"orderId\":\"1\",\"developerPayload\":\"Keynoads\","
				+ "\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
		launch();
		assertTrue(log("IabHelper").contains("verification failed"));
		assertEquals("", log(ShadowMainCpp.TAG));
		assertEquals("", log("IAB"));
	}

	@Test
	public void withoutPlayBillingIsUnavailableAndNothingIsBought() throws Exception {
		MainCpp activity = launch();
		// No billing service resolves here, so startSetup reports code 3 synchronously with this
		// message.
		assertTrue(log("IAB").contains("Billing service unavailable"));
		// After failed setup, a buy request must not start the store's intent sender.
		MainCpp.ShowBuyDialog(1);
		idle();
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void buyingStartsTheStoreAndCreditsNothingUnverified() throws Exception {
		StartExample.offerBilling();
		MainCpp activity = launch();
		// Creates the banner, so that the end of the test can check it is still shown.
		MainCpp.InitAds(50);
		MainCpp.ShowBuyDialog(1);
		idle();
		// Buying item 1 uses request code 2; the picture picker uses 1.
		assertEquals(2, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// The intent the sender starts must carry the SKU and developer payload requested for item
		// 1.
		shadowOf(activity).getLastIntentSenderRequest().send();
		Intent screen = shadowOf(activity).getNextStartedActivity();
		assertEquals("noads", screen.getStringExtra("sku"));
		assertEquals("Keynoads", screen.getStringExtra("developerPayload"));

		// A cancel clears the pending listener, so the purchase is started again before the next
		// answer can be handled.
		answer(activity, 2, Activity.RESULT_CANCELED, null);
		MainCpp.ShowBuyDialog(1);
		idle();
		// This answer claims success, but its signature does not verify, so handleActivityResult
		// reports -1003 and nothing reaches the engine or hides the banner.
		answer(activity, 2, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"noads\",\"developerPayload\":\"Keynoads\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		assertEquals("", log(ShadowMainCpp.TAG));
		View banner = (View) ReflectionHelpers.getField(activity, "layoutRelative");
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void pickedPictureReachesTheEngine() throws Exception {
		MainCpp activity = launch();
		MainCpp.ShowFileDialog();
		idle();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picked = Uri.parse("content://gallery/images/7");
		// Registers a cursor for this one URI, with the DATA column at index 0 returning a fixed
		// file path.
		shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndexOrThrow(String column) { return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1; }
			public String getString(int column) { return "/sdcard/DCIM/cat.jpg"; }
			public void close() { }
		});
		answer(activity, 1, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
		assertEquals("setFilePath /sdcard/DCIM/cat.jpg\n", log(ShadowMainCpp.TAG));

		// Clears the log so the next assertions see only the second result.
		ShadowLog.clear();
		// This URI has no registered cursor, so no path reaches the engine, and the failure is
		// logged under ERROR starting with its request code.
		answer(activity, 1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/8")));
		idle();
		assertEquals("", log(ShadowMainCpp.TAG));
		assertTrue(log("ERROR").startsWith("onActivityResult R=1"));
	}

	@Test
	public void ratePromptOpensTheLinkAndTellsTheEngineOnYesOnly() throws Exception {
		MainCpp activity = launch();
		// An empty message shows the rate text from resources; pressing No starts nothing and
		// tells the engine nothing.
		MainCpp.ShowMessageDialog("");
		idle();
		assertEquals(activity.getString(R.string.messageRate),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("", log(ShadowMainCpp.TAG));

		// With a url= part, the dialog shows only the text before the colon, and Yes opens that
		// link and sends setAskRate to the engine.
		MainCpp.ShowMessageDialog("Rate us:url=http://example.com/rate");
		idle();
		assertEquals("Rate us", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("http://example.com/rate", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals("setAskRate\n", log(ShadowMainCpp.TAG));

		// Without a url part, Yes opens this package's store page.
		MainCpp.ShowMessageDialog("Just text");
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.meltenia.puzzle", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void deviceIdIsTheHexSerialOrTheFallback() throws Exception {
		launch();
		// Build.SERIAL is overwritten by reflection; a hex serial is read in base 16, so 1a2b3c
		// gives 0x1a2b3c, and a non-hex serial gives the fixed fallback.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "1a2b3c");
		assertEquals(0x1a2b3cL, MainCpp.getConfID());
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
		assertEquals(1903260017L, MainCpp.getConfID());
	}

	/**
	 * listFiles returns null when the Pictures directory does not exist; that becomes an empty
	 * array so length checks still work.
	 */
	private static File[] pictures() {
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		return files == null ? new File[0] : files;
	}

	@Test
	public void savedPictureIsCopiedScannedAndToasted() throws Exception {
		launch();
		File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "puzzle.jpg");
		Files.write(source.toPath(), new byte[] { 1, 2, 3 });
		MainCpp.SaveFile(source.getPath());
		idle();
		// Takes the first file in Pictures, so this relies on the directory holding only this
		// copy.
		File copy = pictures()[0];
		assertTrue(copy.getName().matches("Puzzle_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(copy), scan.getData());
		assertEquals("Saved to " + copy.getPath(), ShadowToast.getTextOfLatestToast());

		// Deleting the first copy lets an empty Pictures directory show that the failed save wrote
		// nothing, and a broadcast count still at 1 shows that it sent no scan.
		copy.delete();
		MainCpp.SaveFile("/no/such/picture.jpg");
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed saved to "));
		assertEquals(0, pictures().length);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}

	@Test
	public void sharedPictureGoesToAChooser() throws Exception {
		MainCpp activity = launch();
		File source = new File(activity.getCacheDir(), "puzzle.png");
		Files.write(source.toPath(), new byte[] { 4 });
		MainCpp.ShareFile(source.getPath());
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share Puzzle", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The shared stream is the copy in Pictures, not the cache file, and the copy keeps the
		// .png extension.
		assertEquals(Uri.fromFile(pictures()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(pictures()[0].getName().endsWith(".png"));
	}

	@Test
	public void bannerSizeFollowsTheHeightAndStandsTurnedOnTheRight() throws Exception {
		MainCpp activity = launch();
		// Each pair is a requested height and the expected banner width: 90 gives 728, 60 gives
		// 468, 50 gives 320.
		int[][] sizes = { { 90, 728 }, { 60, 468 }, { 50, 320 } };
		for (int[] size : sizes) {
			MainCpp.InitAds(size[0]);
			idle();
			AdView banner = (AdView) ReflectionHelpers.getField(activity, "adsBanner");
			RotateLayout rotate = (RotateLayout) banner.getParent();
			// At 90 degrees RotateLayout swaps the measure specs, so its width equals the banner's
			// height; for example, a 728-wide banner gives a layout 90 wide.
			assertEquals(90, ((RotateLayout.LayoutParams) banner.getLayoutParams()).angle);
			assertEquals(size[1], banner.getMeasuredWidth());
			assertEquals(size[0], rotate.getMeasuredWidth());
			// A non-zero ALIGN_PARENT_RIGHT entry in getRules means the rule is set.
			assertTrue(((RelativeLayout.LayoutParams) rotate.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
		}
		assertTrue(ReflectionHelpers.getField(activity, "adsInterstitial") != null);
	}

	@Test
	public void interstitialShowsWhenLoadedAndTheNextLoadsAfterClose() throws Exception {
		launch();
		MainCpp.ShowAdsWall();
		idle();
		// Counts occurrences by splitting on the phrase: n occurrences give n+1 parts, hence
		// length - 1.
		assertEquals(1, log("Ads").split("interstitial show").length - 1);
		MainCpp.ShowAdsWall();
		idle();
		assertEquals(2, log("Ads").split("interstitial show").length - 1);
		// The log ends with a new interstitial load for the unit id from resources, made after the
		// second show.
		assertTrue(log("Ads").endsWith("interstitial loadAd " + RuntimeEnvironment.getApplication().getString(R.string.googleAdmobIntersID) + "\n"));
	}

	@Test
	public void adsInfoIsTheAndroidIdOrTheFallback() throws Exception {
		launch();
		assertEquals(1903260017L, MainCpp.ShowAdsInfo());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "8af3c2d1e0b4a597");
		// The hex literal has its top bit set, so as a Java long it is negative; the expected
		// value is that same 64-bit pattern.
		assertEquals(0x8af3c2d1e0b4a597L, MainCpp.ShowAdsInfo());
	}

	@Test
	public void networkStatusIsTrueOnlyWhenConnected() throws Exception {
		MainCpp activity = launch();
		// The first assertion expects an active network; clearing the active network info must
		// turn the status false.
		assertTrue(MainCpp.StatusNetwork());
		shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(false, MainCpp.StatusNetwork());
	}

	@Test
	public void screenNameIsSentAsAScreenView() throws Exception {
		launch();
		MainCpp.setScreenName("menu");
		idle();
		// The screen name must be sent as a screen view hit.
		assertTrue(log("Analytics").contains("screen=menu {type=screenview}"));
	}

	@Test
	public void lifecycleReachesTheBannerAndDisposesBilling() throws Exception {
		StartExample.offerBilling();
		MainCpp activity = launch();
		MainCpp.InitAds(90);
		idle();
		// pause, resume and destroy must reach the banner in that order, and destroy must null
		// mHelper and unbind exactly one service connection.
		controller.pause().resume().destroy();
		assertTrue(log("Ads").endsWith("banner pause\nbanner resume\nbanner destroy\n"));
		assertNull(ReflectionHelpers.getField(activity, "mHelper"));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
