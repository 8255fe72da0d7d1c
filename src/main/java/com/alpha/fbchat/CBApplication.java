package com.alpha.fbchat;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class CBApplication extends Application implements ChatManagerListener, MessageListener{
	
	public static Map<String, CBMessage> conChats = new HashMap<String, CBMessage>();
	public static ArrayList<Chat> chats = new ArrayList<Chat>();
	public static Bitmap emptyAvater;
	public static final int MSG_LIMIT = 100;
	static final String TAG = "CBApplication";
	public static Map<String, Integer> msgCount = new HashMap<String, Integer>();
	public static final String NEW_MSG = "com.alpha.fbchat.NEW_MESSAGE";
	public static final String MSG_FROM = "FROM";
	public static Map<String, String> dsName = new HashMap<String, String>();
	public static ChatManager chatmanager;
	XMPPConnection connection;
	public static String USER = "Me";
	public static boolean isConnected = false;
	
	public static boolean soundEnabled = true;
	public static boolean notificationEnabled = true;
	public static boolean vibrateEnabled = false;

	public static String HOST = "chat.facebook.com";
	public static String SERVICE = "chat.facebook.com";
	
	PacketListener listener = null;
	public String currChat = "";
	public boolean isCbinFront = false;
	String notificationText = "";
	
	boolean isLoadedOwnAvatar = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		startService(new Intent(this,CBService.class));
		emptyAvater = BitmapFactory.decodeResource(getResources(), R.drawable.empty_avatar);
		loadStatus();
		loadSettings();
		HistoryDS ds = new HistoryDS(this);
		ds.open();
	}
	
	public void loadSettings(){
		SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(this);
		soundEnabled	= sharedPrefs.getBoolean("sound", true);
		notificationEnabled	= sharedPrefs.getBoolean("notification", true);
		vibrateEnabled 	= sharedPrefs.getBoolean("vibration", false);
	}
	
	void loadStatus(){
		SharedPreferences settings = getSharedPreferences("savedValues", MODE_PRIVATE);
		// Available is used when no status has been saved.
		CBContactList.CURR_STATUS = settings.getInt("status", CBContactList.STATUS_AVAILABLE);
	}
	
	public void cancelNotification(){
		NotificationManager notificationManager = (NotificationManager)  getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		notificationText = "";
	}
	
	void soundAndVibration(){
		if(soundEnabled){
			final MediaPlayer music = MediaPlayer.create(this, R.raw.chat_sound);
			music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			music.start();
		}
		if(vibrateEnabled){
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(500);
		}
	}
	
	public static String getDsName(String user){
		// The domain is stripped only when '@' is past index 0. Unknown names fall back to the
		// bare id.
		if(user.indexOf('@') >0){
			user = user.substring(0,user.indexOf('@'));
		}
		if(dsName.containsKey(user)){
			return dsName.get(user);
		}else{
			return user;
		}
	}
	
	void sendNotification(String user, String msg){
		if(notificationEnabled == false)
			return;
		String id = user;
		String ticker;
		int notifyID = 1;

		// The display name replaces user only for the text. The original id is kept in id for the
		// avatar lookup.
		if(dsName.containsKey(user)){
			user = dsName.get(user);
		}

		// Lines accumulate until cancelNotification clears them. Every message reuses notifyID 1,
		// so each notification replaces the last one and shows all lines.
		notificationText+= user + "  " + msg + "\n";
		String title = getTotalUnReadCount()+ " New Messages";
		ticker = user + "  " + msg;
		Intent intent1 = new Intent(this, CBContactList.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent1, 0);
		NotificationCompat.Builder mNotifyBuilder;
		mNotifyBuilder = new NotificationCompat.Builder(this);
		mNotifyBuilder.setContentIntent(pIntent)
		.setTicker(ticker)
		.setWhen(0)
		.setAutoCancel(true)
		.setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(notificationText))
		.setContentText(notificationText);
		// This is a reference comparison with the placeholder, so only real avatars become the
		// large icon.
		if(CacheData.getCachedAvatar(id) != CBApplication.emptyAvater){
			mNotifyBuilder.setLargeIcon(CacheData.getCachedAvatar(id));
		}
		mNotifyBuilder.setSmallIcon(R.drawable.notification_icon);
		if(soundEnabled){
			mNotifyBuilder.setSound(getTone());
		}
		if(vibrateEnabled){
			mNotifyBuilder.setVibrate(new long[] {1000, 1000, 1000, 1000, 1000});
		}
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(notifyID, mNotifyBuilder.build());
	}
	
	Uri getTone(){
		String alarms = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("tone", null);
		if (alarms == null) {
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}else{
			return Uri.parse(alarms);
		}
	}

	public void initConnection(XMPPConnection conn){
		chatmanager = conn.getChatManager();
		chatmanager.addChatListener(this);
	}
	
	public void setConnection(XMPPConnection conn){
		isConnected = true;
		connection = conn;
		USER =  connection.getUser().substring(0,connection.getUser().indexOf('@'));
		CacheData.addUserToLoadAvater(USER);
	
		Log.i(TAG, "User : " + connection.getUser());
	}

	@Override
	public void chatCreated(Chat c, boolean isLoc) {
		// If the participant is already tracked, the new Chat is not stored. The listener is
		// removed and re-added on the existing one, so it stays registered once.
		for(Chat ch : chats){
			if(ch.getParticipant().equals(c.getParticipant())){
				ch.removeMessageListener(this);
				ch.addMessageListener(this);
				return;
			}
		}
		Log.i(TAG, "Chat ctreted CBapp :" + c.getParticipant());
		chats.add(c);
		c.addMessageListener(this);
	}

	@Override
	public void processMessage(Chat chat, Message msg) {
		String user = chat.getParticipant();
		// Participants containing "conference" are skipped here.
		int i = user.indexOf("conference");
		if( i < 0){
			user = user.substring(0,user.indexOf('@'));
			if(msg.getBody() != null){
				String m = CacheData.getSmiledText(msg.getBody());
				// The count is raised before newChatMessage so the CBMessage and the history row
				// get the new value.
				setUnreadForUser(user);
				newChatMessage(chat, user, m,"recieved_packet");
				sendNewMessageBroadcast(user);
				Log.i(TAG, "New msg :"+ m);
			}
		}
	}
	
	public void newChatMessage(Chat chat, String from, String msg, String packetId){
		// A chat created through chatmanager is reported to chatCreated, which adds it to chats.
		if(isChatExists(chat) == false){
			chatmanager.createChat(chat.getParticipant(), null);
		}
		if(msg != null){
			CBMessage cm;
			String u = chat.getParticipant().substring(0,chat.getParticipant().indexOf('@'));
			cm = new CBMessage(msg, from, u);
			cm.setUnreadCount(getUnreadForUser( u));
			// Keys may differ by resource, so the entry with the same bare jid is removed first.
			// This keeps one entry per contact.
			removeChat(chat.getParticipant());
			conChats.put(chat.getParticipant(), cm);
			if(chat.getParticipant().indexOf("conference") < 0){
				// Sound plays only for others' messages while this chat is open or the app is in
				// front. Otherwise a notification is posted.
				if(currChat.equals(u) ||isCbinFront){
					if(from.equals(USER) == false){
						soundAndVibration();
					}
				}else{
					sendNotification(from, msg);
				}
			}else{
				if(from.equals(USER) == false){
					soundAndVibration();
				}
			}
			HistoryDS.addMessage(msg, u, from, getUnreadForUser( u) , packetId);
		}
	}
	
	void removeChat(String user){
		String userToremove = null;
		for (String str : conChats.keySet()){
			if(getJidWithoutResource(user).equals( getJidWithoutResource(str))){
				userToremove = str;
				break;
			}
		}
		if (userToremove != null){
			conChats.remove(userToremove);
		}
	}

	String getJidWithoutResource(String user){
		// This cuts at the last '/', so "a@h/r1/r2" gives "a@h/r1".
		if(user.indexOf('/') > 0){
			return user.substring(0,user.lastIndexOf('/'));
		}else
			return user;
	}
	public boolean isChatExists(Chat c1){
		for(Chat c : chats){
			if(isSameUser(c.getParticipant(), c1.getParticipant()) == true){
				return true;
			}
		}
		return false;
	}
	public boolean isChatExists(String user){
		for(Chat c : chats){
			if(isSameUser(c.getParticipant(), user) == true){
				return true;
			}
		}
		return false;
	}

	public static Chat getChat(String user){
		for(Chat c : chats){
			if(isSameUser(c.getParticipant(), user) == true){
				return c;
			}
		}
		return null;
	}

	/**
	 * Conference jids compare by the text after the last '/'. Others compare by the text before
	 * '@'.
	 */
	static String getExactUserName(String user){
		if(user.indexOf("conference") >=0){
			return user.substring(user.lastIndexOf('/')+1);
		}else{
			return user.substring(0,user.indexOf('@'));
		}
	}

	/**
	 * Names from different domains with the same local part count as the same user.
	 */
	public static boolean isSameUser(String u1, String u2){
		return getExactUserName(u1).equals(getExactUserName(u2));
	}

	public static ArrayList<CBMessage> getActiveContactChats(){
		ArrayList<CBMessage> al = new ArrayList<CBMessage>();
		for(String c : conChats.keySet()){
			if(c.indexOf("conference") < 0){
				al.add(conChats.get(c));
			}
		}
		return al;
	}
	public void setUnreadForUser(String user){
		if(msgCount.get(user) == null){
			msgCount.put(user, 1);
		}else{
			msgCount.put(user, msgCount.get(user)+ 1);
		}
	}
	/**
	 * This overwrites any count already held for the user.
	 */
	public static void initUnreadForUser(String user, int unread){
		msgCount.put(user, unread);
	}
	public static void clearMessageForUser(String user){
		msgCount.remove(user);
		HistoryDS.clearUnead(user);
	}

	public static int getUnreadForUser(String user){
	    if(msgCount.get(user) == null)
	        return 0;
	    return msgCount.get(user);
	}
	
	/**
	 * This sums every user's unread count. For example, {a:2, b:3} gives 5.
	 */
	public static int getTotalUnReadCount(){
		int count = 0;
		for(String  user : msgCount.keySet()){
		count += msgCount.get(user);
		}
		return count;
	}
	
	void sendNewMessageBroadcast(String user){
		Intent i = new Intent(NEW_MSG);
		i.putExtra(MSG_FROM, user);
		sendBroadcast(i);
		Log.i(TAG, "Msg braodcast send");
	}
}
