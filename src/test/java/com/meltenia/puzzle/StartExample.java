package com.meltenia.puzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app: Robolectric is the device. It offers the stand-in Play billing service, starts the launcher
 * activity as Android does, then makes the engine calls in -Dcalls ("Name" or "Name arg", ';' between),
 * idling the main looper after each and printing what each returns:
 * mvn -q test -Dtest=StartExample -Dcalls="InitAds 50;ShowAdsWall;getConfID"
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	/** Lets bindService reach the stand-in Play billing service, as an installed Play store would. */
	static PlayBillingService offerBilling() {
		Application app = RuntimeEnvironment.getApplication();
		PlayBillingService billing = new PlayBillingService(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName name = new ComponentName("com.android.vending", PlayBillingService.class.getName());
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = name.getPackageName();
		info.serviceInfo.name = name.getClassName();
		// Without this resolve entry, queryIntentServices finds nothing and setup reports billing
		// unavailable without binding.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		// Binding this intent then connects straight to billing, so onServiceConnected gets it as
		// the binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, billing);
		return billing;
	}

	/** Starts the manifest's launcher activity as Android does, and lets its first posted work run. */
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the manifest's launcher entry, not from a fixed class.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate and resume, and makes the activity visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
		// Idling runs the work the activity posted at launch, such as the inventory query.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		offerBilling();
		launch();
		// An empty property gives one empty entry, which is skipped. "InitAds 50" splits into
		// "InitAds" and "50".
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] parts = call.trim().split(" ", 2);
			if (parts[0].isEmpty())
				continue;
			// Every public method with the name is called. Only the first parameter is filled: an
			// int parameter parses the argument, and any other is given the text.
			for (Method method : MainCpp.class.getMethods()) {
				if (!method.getName().equals(parts[0]))
					continue;
				Object result = method.getParameterCount() == 0 ? method.invoke(null)
						: method.invoke(null, method.getParameterTypes()[0] == int.class ? Integer.valueOf(parts[1]) : parts[1]);
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println(call.trim() + " -> " + (method.getReturnType() == void.class ? "done" : result));
			}
		}
	}
}
