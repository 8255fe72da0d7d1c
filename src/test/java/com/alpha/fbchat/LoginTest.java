/*
 * Drives the login screen under Robolectric: each test builds LoginActivity from the launcher
 * intent, fills the name and password fields and clicks the login button through typeAndLogin,
 * then checks the dialogs, toasts and started activities that follow. The tests share state held
 * by AppTest, such as app, service and binder, and the static CBService.isLoggedIn flag. Two tests
 * reset that flag by hand so that a second LoginActivity in the same test starts with no open
 * session. Within a test, a dialog is read only after the click that shows it, and the main looper
 * is idled before work queued on it is checked.
 */
package com.alpha.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.jivesoftware.smack.SmackConfiguration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: the launcher's login screen. */
public class LoginTest extends AppTest {

	/**
	 * Runs the activity through setup() and then drains the main looper, so work queued during
	 * start-up, such as the service connection, has run before the caller looks at the screen.
	 */
	LoginActivity openLogin() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LoginActivity login = (LoginActivity) Robolectric.buildActivity(LoginActivity.class,
				launch).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return login;
	}

	/**
	 * Sets both fields by id and clicks the button without idling the looper, so the caller
	 * decides how far the resulting work runs.
	 */
	void typeAndLogin(LoginActivity login, String user, String pw) {
		((EditText) login.findViewById(R.id.textuname)).setText(user);
		((EditText) login.findViewById(R.id.textpw)).setText(pw);
		login.findViewById(R.id.butlogin).performClick();
	}

	@Test
	public void goodLoginOpensContactList() {
		LoginActivity login = openLogin();
		typeAndLogin(login, "alice", "secret");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog must already be showing right after the click, with exactly this
		// message.
		assertEquals("Loggin in ...", shadowOf(dialog).getMessage());
		idleUntil("contact list", () -> login.isFinishing());
		assertEquals(CBContactList.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A successful login also leaves isLoggedIn true in the savedValues preferences, and the
		// second half of this test depends on it.
		assertTrue(app.getSharedPreferences("savedValues", 0).getBoolean("isLoggedIn", false));

		// The saved login fills the fields and logs in by itself.
		service.onDestroy();
		// Both the service and the static flag are reset, so only the saved preferences can
		// explain the filled name field and the automatic login below.
		CBService.isLoggedIn = false;
		LoginActivity again = openLogin();
		assertEquals("alice", ((TextView) again.findViewById(R.id.textuname)).getText().toString());
		idleUntil("automatic login", () -> again.isFinishing());
	}

	@Test
	public void tapsBeforeTheServiceIsBound() {
		// resume() leaves onServiceConnected queued on the main looper, so the tap comes first.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Unlike openLogin, nothing idles the looper here, so the click below runs before the
		// service connection is delivered.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).create().start()
				.resume().get();
		typeAndLogin(login, "alice", "secret");
		idleUntil("contact list", () -> login.isFinishing());

		// Cancel while no service has come at all.
		service.onDestroy();
		CBService.isLoggedIn = false;
		// With the service declared unbindable, binding fails, so no service connects while the
		// progress dialog is up.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, CBService.class));
		LoginActivity waiting = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		typeAndLogin(waiting, "alice", "secret");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Cancel must close the dialog and keep the login screen open instead of finishing it.
		assertTrue(!dialog.isShowing() && !waiting.isFinishing());
	}

	@Test
	public void emptyFieldAsksForBoth() {
		LoginActivity login = openLogin();
		typeAndLogin(login, "alice", "");
		assertEquals("Enter Username And Password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordFails() {
		LoginActivity login = openLogin();
		typeAndLogin(login, "alice", "wrong");
		// While the attempt runs, the progress dialog is the latest alert dialog; the wait ends
		// once another dialog, here the error, has replaced it.
		idleUntil("error", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login Failed!", shadowOf(error).getTitle().toString());
		assertTrue(!login.isFinishing());
	}

	@Test
	public void cancelStopsTheAttempt() throws Exception {
		// A server that accepts and never answers keeps the attempt running until Cancel.
		ServerSocket silent = new ServerSocket(5222, 1, InetAddress.getByName("127.0.0.2"));
		// The client is pointed at the silent socket bound above on port 5222.
		CBApplication.HOST = "127.0.0.2";
		// With a 1000 ms reply timeout, a failure from a still-running attempt would surface well
		// within the 4000 ms idle below; the finally block restores 5000.
		SmackConfiguration.setPacketReplyTimeout(1000);
		try {
			LoginActivity login = openLogin();
			typeAndLogin(login, "alice", "secret");
			ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(binder.isCancelled());
			idleFor(4000);
			// After four seconds no error dialog may have replaced the progress dialog, and the
			// screen must still be open.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			assertTrue(!login.isFinishing());
		} finally {
			SmackConfiguration.setPacketReplyTimeout(5000);
			silent.close();
		}
	}
}
