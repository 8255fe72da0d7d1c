package com.alpha.fbchat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.lang.reflect.Field;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/prosody, users alice, bob and
 * carol, password "secret"), and does the host's part: it creates CBService and hands its binder
 * to the screens that bind to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	CBApplication app;
	CBService service;
	CBService.MyBinder binder;
	final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();
	int soundsPlayed;

	@Before
	public void startApp() {
		SmackConfiguration.setLocalSocks5ProxyEnabled(false);
		CBApplication.HOST = "127.0.0.1";
		CBApplication.SERVICE = "localhost";
		CBService.isLoggedIn = false;
		CBApplication.USER = "Me";
		CBApplication.conChats.clear();
		CBApplication.chats.clear();
		CBApplication.msgCount.clear();
		CBApplication.dsName.clear();
		CBContactList.CURR_STATUS = CBContactList.STATUS_AVAILABLE;
		CacheData.avaters.clear();
		CacheData.pending.clear();
		CacheData.queued.clear();
		app = (CBApplication) RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(CBService.class).create().get();
		binder = (CBService.MyBinder) service.onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CBService.class), binder);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			soundsPlayed++;
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
	}

	@After
	public void stopApp() throws Exception {
		service.onDestroy();
		// One process would hold one history database; each test has an application of its own.
		Field db = HistoryDS.class.getDeclaredField("db");
		db.setAccessible(true);
		((SQLiteDatabase) db.get(null)).close();
		for (XMPPConnection peer : peers) {
			peer.disconnect();
		}
	}

	/** Runs the main looper, as Android would, until the condition holds. */
	static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// The clock of the main looper goes at the pace of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		idleUntil("time", () -> System.currentTimeMillis() > end);
	}

	/** A copy of the app's broadcasts: the service's threads add to them while a test reads. */
	List<Intent> broadcasts() {
		return new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
	}

	/** Waits until the app has broadcast the given number of received messages. */
	void waitForMessages(int count) {
		idleUntil(count + " messages", () -> broadcasts().stream()
				.filter(i -> CBApplication.NEW_MSG.equals(i.getAction())).count() == count);
	}

	/** Logs the app in through the service, as LoginActivity does. */
	void logIn(String user) {
		binder.connect(user, "secret");
		idleUntil("login of " + user, () -> broadcasts().stream().anyMatch(
				i -> CBService.CONNECTED.equals(i.getAction()) && i.getBooleanExtra("isConnected", false)));
	}

	/** Opens the contact list, as LoginActivity does after the login, and waits for the roster. */
	CBContactList openContactList() {
		CBContactList list = Robolectric.buildActivity(CBContactList.class).setup().get();
		idleUntil("roster", () -> list.con_list != null && list.con_list.getAdapter() != null
				&& list.con_list.getAdapter().getCount() > 0);
		return list;
	}

	/** Another account on the server, online with the given mode. */
	XMPPConnection peer(String user, Presence.Mode mode) throws Exception {
		XMPPConnection conn = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222,
				"localhost"));
		conn.connect();
		conn.login(user, "secret", "Smack");
		conn.sendPacket(new Presence(Presence.Type.available, null, 0, mode));
		peers.add(conn);
		return conn;
	}
}
