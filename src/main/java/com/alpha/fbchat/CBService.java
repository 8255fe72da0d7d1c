/*
 * Owns the app's XMPP connection as a sticky service that screens bind to. The binder's connect
 * runs login on a new thread. login connects and authenticates, drops the result if cancelled, and
 * replaces any older connection. It then loads chat history, registers packet and connection
 * listeners, publishes the chosen presence and broadcasts CONNECTED. Listeners on outgoing and
 * incoming chat messages pass packet ids to messageStatus, which stores the status in history and
 * broadcasts MESSAGESTATUS.
 */
package com.alpha.fbchat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Holds the XMPP connection: logs in off the main thread, reports the connection state with the
 * CONNECTED broadcast and the outcome of each sent message with MESSAGESTATUS.
 */
public class CBService extends Service implements ConnectionListener {
	static final String TAG = "CBService";
	public static final String CONNECTED = "com.alpha.fbchat.CONNECTED";
	public static final String MESSAGE_STATUS = "com.alpha.fbchat.MESSAGESTATUS";
	public static final int PORT = 5222;
	public static final String RESOURCE = "Smack";
	/**
	 * Static so screens can read it without the binder; login sets it true and SettingActivity's
	 * log-out sets it false, each also writing it to the savedValues preferences.
	 */
	public static boolean isLoggedIn = false;

	private final MyBinder binder = new MyBinder();
	private XMPPConnection connection;
	/**
	 * Volatile because cancel() runs on the caller's thread while login() reads it on the login
	 * thread.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Packet ids that received an error reply; only touched inside the synchronized messageStatus.
	 */
	private final Set<String> failed = new HashSet<String>();

	private static final PacketFilter CHAT_MESSAGES = new PacketTypeFilter(Message.class);

	/** Sent chat messages become "sent"; an error reply from the server marks them "error". */
	private final PacketListener sentListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			messageStatus(packet.getPacketID(), CBMessage.STATUS_SENT);
		}
	};
	private final PacketListener errorListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			if (((Message) packet).getType() == Message.Type.error) {
				messageStatus(packet.getPacketID(), CBMessage.STATUS_ERROR);
			}
		}
	};

	public class MyBinder extends Binder {
		public boolean isConnected() {
			// Needs the socket open and the login completed; a connected but unauthenticated
			// connection counts as not connected.
			return connection != null && connection.isConnected() && connection.isAuthenticated();
		}

		public XMPPConnection getConnection() {
			return connection;
		}

		public void connect(final String user, final String password) {
			// Reset before the thread starts, so a cancel from an earlier attempt doesn't drop
			// this one.
			cancelled = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					login(user, password);
				}
			}).start();
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void sendPresence() {
			Presence presence;
			// Away, busy and available all send an available presence with the matching mode; any
			// other value, such as offline, sends unavailable.
			switch (CBContactList.CURR_STATUS) {
			case CBContactList.STATUS_AWAY:
				presence = new Presence(Presence.Type.available, null, 0, Presence.Mode.away);
				break;
			case CBContactList.STATUS_BUSY:
				presence = new Presence(Presence.Type.available, null, 0, Presence.Mode.dnd);
				break;
			case CBContactList.STATUS_AVAILABLE:
				presence = new Presence(Presence.Type.available, null, 0, Presence.Mode.available);
				break;
			default:
				presence = new Presence(Presence.Type.unavailable);
				break;
			}
			if (isConnected()) {
				connection.sendPacket(presence);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		disconnect();
	}

	void disconnect() {
		if (connection != null) {
			// Removed first, so this connection's callbacks no longer reach the service once it is
			// closed.
			connection.removeConnectionListener(this);
			connection.disconnect();
		}
	}

	void login(String user, String password) {
		XMPPConnection conn = new XMPPConnection(new ConnectionConfiguration(CBApplication.HOST,
				PORT, CBApplication.SERVICE));
		try {
			conn.connect();
			conn.login(user, password, RESOURCE);
		} catch (Exception e) {
			Log.i(TAG, "Login failed: " + e);
			conn.disconnect();
			sendConnected(false);
			return;
		}
		// A cancel that came during the login drops the new connection without any broadcast.
		if (cancelled) {
			conn.disconnect();
			return;
		}
		// The old connection is closed only after the new login succeeds, so a failed retry leaves
		// the current one in place.
		disconnect();
		connection = conn;
		CBApplication app = (CBApplication) getApplication();
		app.setConnection(conn);
		// The history is loaded before incoming chats are listened to, so none is lost to it.
		HistoryDS.loadChat();
		// The chats of an earlier connection are let go, so the new connection's chats are tracked.
		CBApplication.chats.clear();
		app.initConnection(conn);
		// Every outgoing Message is marked sent; the incoming listener acts only on error-type
		// replies, whose packet id is that of the failed message.
		conn.addPacketSendingListener(sentListener, CHAT_MESSAGES);
		conn.addPacketListener(errorListener, CHAT_MESSAGES);
		conn.addConnectionListener(this);
		isLoggedIn = true;
		getSharedPreferences("savedValues", MODE_PRIVATE).edit().putBoolean("isLoggedIn", true)
				.commit();
		// Announces the chosen status to contacts, then tells the screens the login is done.
		binder.sendPresence();
		sendConnected(true);
	}

	/**
	 * The server's error reply can come before the sending listener has run, so a message that
	 * failed is not marked sent afterwards.
	 */
	synchronized void messageStatus(String packetId, int status) {
		// Example: an error for id X arrives first, so X joins failed and is stored as error; the
		// later STATUS_SENT call for X returns here, and history and broadcasts keep error.
		if (status == CBMessage.STATUS_ERROR) {
			failed.add(packetId);
		} else if (failed.contains(packetId)) {
			return;
		}
		HistoryDS.setMessageStatus(packetId, status);
		Intent i = new Intent(MESSAGE_STATUS);
		i.putExtra("packetID", packetId);
		i.putExtra("status", status);
		sendBroadcast(i);
	}

	void sendConnected(boolean isConnected) {
		Intent i = new Intent(CONNECTED);
		i.putExtra("isConnected", isConnected);
		sendBroadcast(i);
	}

	@Override
	public void connectionClosed() {
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// An unexpected close tells the screens the connection is gone; reconnectionSuccessful
		// later resends presence and CONNECTED true.
		sendConnected(false);
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionSuccessful() {
		binder.sendPresence();
		sendConnected(true);
	}

	@Override
	public void reconnectionFailed(Exception e) {
	}
}
