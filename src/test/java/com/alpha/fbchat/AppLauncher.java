package com.alpha.fbchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.jivesoftware.smack.SmackConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the app the way Android does, from the manifest's launcher
 * entry, against the stand-in server on this machine, and prints the screen that shows. It is not
 * one of the tests (its name keeps it out of `mvn test`); run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		SmackConfiguration.setLocalSocks5ProxyEnabled(false);
		CBApplication.HOST = System.getProperty("fbchat.host", "127.0.0.1");
		CBApplication.SERVICE = System.getProperty("fbchat.service", "localhost");
		CBApplication app = (CBApplication) RuntimeEnvironment.getApplication();
		// The host's part: Android creates the service that the app starts and binds to.
		CBService service = Robolectric.buildService(CBService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CBService.class), service.onBind(null));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen shown: " + screen.getSimpleName() + " \"" + activity.getTitle()
				+ "\"" + (activity.isFinishing() ? " (finishing)" : ""));
	}
}
