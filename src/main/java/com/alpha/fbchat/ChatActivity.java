/*
 * Shows one conversation and sends messages in it, with a list fed from stored history, an emoji
 * keyboard and banner ads. onCreate resolves the chat for the USER extra, loads history into the
 * chats list that the adapter shares, and closes the screen when the chat cannot be found.
 * onResume and onPause work as a pair: they register and unregister a receiver for new-message and
 * status broadcasts, bind and unbind CBService, and set app.currChat. A sent message is stored
 * first and then sent over the bound service's connection. Incoming broadcasts and status changes
 * reload the whole list from HistoryDS.
 */
package com.alpha.fbchat;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

public class ChatActivity extends FragmentActivity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener {
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	final static String TAG = "ChatActivity";
	AdView AV;
	EmojiconEditText emojiconEditText;
	/**
	 * Time in milliseconds when an interstitial was last shown, or 0 if none has been shown in
	 * this process. Because it is static, the one-hour spacing checked by canLoadInterestial
	 * covers every ChatActivity instance.
	 */
	public static long int_loaded_time = 0;
	// interstitial ad
	private InterstitialAd interstitial;

	// Service
	private CBService.MyBinder binder;
	/**
	 * Set once onServiceConnected has run. onPause unbinds whether or not it has, as onResume
	 * always binds.
	 */
	private boolean mBinded;
	private final ServiceConnection mServConn = new CBServiceConnection();
	private NewMsgReceiver msgReceiver;
	ChatAdapter adapter;
	CBApplication app;
	/**
	 * Shared by reference with ChatAdapter, which reads its size and items directly. Change this
	 * list in place, as loadMessages does, and then call refreshChats; assigning a new list would
	 * leave the adapter showing the old one.
	 */
	ArrayList<CBMessage> chats = new ArrayList<CBMessage>();
	public ListView chatList;
	public Chat chat = null;
	/**
	 * Set from the USER extra, then replaced in onCreate by the part of the chat participant
	 * before '@'. That short form is the key for HistoryDS, the FROM match in NewMsgReceiver and
	 * app.currChat.
	 */
	public String user = null;

	boolean isKeyBoardVisible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		// add back button
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		app = (CBApplication) getApplicationContext();
		Bundle extras = getIntent().getExtras();
		// A missing extras bundle, USER extra or chat each end in finish(). Calling finish() in
		// onCreate sends the activity straight to onDestroy, so onResume and onPause never run
		// with a null user or adapter.
		if (extras != null) {
			user = extras.getString("USER");
			if (user == null) {
				finish();
				return;
			}
			chat = CBApplication.getChat(user);
			if (chat == null) {
				Toast.makeText(this, "Chat Creation Failed!",
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				user = getUser(chat.getParticipant());
				if (extras.getString("DISPLAYNAME") != null) {
					setTitle(extras.getString("DISPLAYNAME"));
				}
				chatList = (ListView) findViewById(R.id.listChats);
				// The false flag marks a one-to-one chat, so the adapter shows delivery status
				// icons on the user's own messages.
				adapter = new ChatAdapter(this, chats, false);
				chatList.setAdapter(adapter);
				// long click = show popup to copy or delete the message
				chatList.setOnItemLongClickListener(this);
				// setUpEmoji later sets its own click listener on this same button. That replaces
				// this one, because a View keeps a single OnClickListener.
				Button bSmiley = (Button) findViewById(R.id.ButtonSmiley);
				bSmiley.setOnClickListener(this);
				Button b = (Button) findViewById(R.id.ButtonSend);
				b.setOnClickListener(this);
				setUpEmoji();
				loadMessages();
				refreshChats();
				loadAd();
			}
		}else{
			finish();
		}
	}

	void loadAd() {
		AV = (AdView) findViewById(R.id.adChatActivity);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("931DCEF62C780571D556CD851859F4D2")
				.addTestDevice("A3A6C5D40EE46957B50FAC42B4712471")
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		AV.loadAd(adRequest);
	}

	void setUpEmoji() {
		emojiconEditText = (EmojiconEditText) findViewById(R.id.textMsg);
		Button emojiButton = (Button) findViewById(R.id.ButtonSmiley);
		View rootView = findViewById(R.id.root_view);
		final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);
		// Will automatically set size according to the soft keyboard size
		popup.setSizeForSoftKeyboard();

		// On emoji clicked, add it to edittext
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				emojiconEditText.append(emojicon.getEmoji());
			}
		});

		// On backspace clicked, emulate the KEYCODE_DEL key event
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// A key-down event of KEYCODE_DEL removes one character before the cursor, like the
				// soft keyboard's delete.
				KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0,
						0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				emojiconEditText.dispatchKeyEvent(event);
			}
		});

		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});

		// To listen the open close event of the keyboard
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
			}

			@Override
			public void onKeyboardClose() {
				if (popup.isShowing())
					popup.dismiss();
			}
		});

		// On emoji clicked, add it to edittext
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				emojiconEditText.append(emojicon.getEmoji());
			}
		});

		// On backspace clicked, emulate the KEYCODE_DEL key event
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0,
						0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				emojiconEditText.dispatchKeyEvent(event);
			}
		});

		// To toggle between text keyboard and emoji keyboard keyboard(Popup)
		emojiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// If popup is not showing => emoji keyboard is not visible
				if (!popup.isShowing()) {

					// If keyboard is visible, simply show the emoji popup
					if (popup.isKeyBoardOpen()) {
						popup.showAtBottom();
					}

					// else, open the text keyboard first and immediately after
					// that show the emoji popup
					else {
						emojiconEditText.setFocusableInTouchMode(true);
						emojiconEditText.requestFocus();
						popup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(emojiconEditText,
								InputMethodManager.SHOW_IMPLICIT);
					}
				}

				// If popup is showing, simply dismiss it to show the undelying
				// text keyboard
				else {
					popup.dismiss();
				}
			}
		});

		emojiconEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View pView) {

				// If the emoji popup is showing, simply dismiss it to show the
				// undelying text keyboard
				if (popup.isShowing())
					popup.dismiss();

			}
		});
	}

	/**
	 * Returns true when no interstitial has been shown yet (int_loaded_time is 0) or when more
	 * than 3,600,000 ms (one hour) have passed since the last one. For example, a last showing 30
	 * minutes ago gives false and one 61 minutes ago gives true.
	 */
	boolean canLoadInterestial() {
		if (int_loaded_time == 0
				|| (System.currentTimeMillis() - int_loaded_time) > 1000 * 60 * 60) {
			return true;
		}
		return false;
	}

	void loadInterestitial() {
		if (canLoadInterestial()) {
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(MY_AD_UNIT_ID);

			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("338755A1B73C264E88C7709F6CF55373")
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.build();
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					interstitial.isLoaded();
				}
			});
			interstitial.loadAd(adRequest);
		}
	}

	void showInterestial() {
		if (canLoadInterestial() && interstitial != null
				&& interstitial.isLoaded()) {
			interstitial.show();
			// The time is recorded only after show(), so the one-hour wait starts from an actual
			// display, not from a load.
			int_loaded_time = System.currentTimeMillis();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_chat_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case R.id.menu_invite:
			invite();
			break;
		case android.R.id.home:
			finish();
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	/**
	 * Puts the invitation text into the message field and sends it through sendChat, so it takes
	 * the normal path. With no live connection the text stays in the field and a Connection Error
	 * toast shows.
	 */
	void invite() {
		String msg = "Hi "+getTitle()+",\n";
		msg += "I'm using FbChat for Facebook to chat with you :) \n";
		msg += "Download the free app for Android from PlayStore now, :D \n";
		msg += "https://play.google.com/store/apps/details?id="+getPackageName();
		EditText et = (EditText) findViewById(R.id.textMsg);
		et.setText(msg);
		sendChat();
		Log.i("invite() {", "invite() {");
	}

	/**
	 * Returns the text before the first '@', so an id of the form name@domain gives name. An id
	 * without '@' makes substring throw StringIndexOutOfBoundsException, because indexOf returns
	 * -1.
	 */
	public String getUser(String id) {
		return id.substring(0, id.indexOf('@'));
	}

	/**
	 * Clears and refills the list in place so the adapter keeps the same list; callers follow with
	 * refreshChats.
	 */
	void loadMessages() {
		chats.clear();
		chats.addAll(HistoryDS.getChats(user));
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("ChatActivity", "Unread Cleared");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ButtonSend:
			sendChat();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Needs a bound binder with a live connection; otherwise only a toast shows. Empty text sends
	 * nothing. If sendMessage throws, the catch skips adding the local entry and clearing the
	 * field, so the typed text is kept.
	 */
	public void sendChat() {
		if (binder != null && binder.isConnected()) {
			try {
				EditText et = (EditText) findViewById(R.id.textMsg);
				String msg = et.getText().toString();
				if (msg == null || msg.length() < 1)
					return;
				sendMessage(msg);
				// The entry is appended locally rather than reloaded from HistoryDS, so the new
				// message appears at once.
				chats.add(new CBMessage(msg, CBApplication.USER, user));
				refreshChats();
				et.setText("");
			} catch (Exception e) {
			}
		} else {
			Toast.makeText(this, "Connection Error", Toast.LENGTH_SHORT).show();
		}
	}

	public void sendMessage(String message) {
		Message m = new Message(chat.getParticipant(), Message.Type.chat);
		try {
			Log.i("ChatActivity", "Msg sending " + message);
			m.setBody(message);
			// The message is stored with its packet id before the packet is sent. A later
			// MESSAGESTATUS broadcast carrying that packetID can then refer to the stored row, and
			// the catch below can mark it as failed.
			app.newChatMessage(chat, CBApplication.USER, message,
					m.getPacketID());
			binder.getConnection().sendPacket(m);
			Log.i("ChatActivity", "Packet id = " + m.getPacketID());
		} catch (Exception ex) {
			ex.printStackTrace();
			// The stored entry shows as failed, and sendChat keeps the typed text.
			HistoryDS.setMessageStatus(m.getPacketID(), CBMessage.STATUS_ERROR);
			throw ex;
		}
	}

	public void refreshChats() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			chatList.setSelection(chatList.getCount() - 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (msgReceiver == null)
			msgReceiver = new NewMsgReceiver();
		// Both actions are needed: NEW_MESSAGE triggers a reload when this contact writes, and
		// MESSAGESTATUS triggers one when a sent message's status changes.
		IntentFilter inFi = new IntentFilter("com.alpha.fbchat.NEW_MESSAGE");
		inFi.addAction("com.alpha.fbchat.MESSAGESTATUS");
		registerReceiver(msgReceiver, inFi);
		Intent intent = new Intent(this, CBService.class);
		// Binds on every resume, and onPause holds the matching unbind. BIND_AUTO_CREATE starts
		// the service if it is not running.
		bindService(intent, mServConn, Context.BIND_AUTO_CREATE);
		app.currChat = user;
		if (AV != null) {
			AV.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (msgReceiver != null)
			unregisterReceiver(msgReceiver);
		CBApplication.clearMessageForUser(user);
		unbindService(mServConn);
		app.currChat = "";
		if (AV != null) {
			AV.pause();
		}
	}

	private class CBServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Runs after the bindService call in onResume. Until then binder is null, which makes
			// sendChat show Connection Error.
			binder = (CBService.MyBinder) service;
			// A service without a live connection closes the screen; onPause unbinds.
			if (binder.isConnected() == false) {
				finish();
			}
			mBinded = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
			mBinded = false;
		}

	}

	private class NewMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.alpha.fbchat.NEW_MESSAGE")) {
				String from = intent.getStringExtra("FROM");
				// Only broadcasts from the contact on screen trigger a reload, so FROM must be in
				// the same short form as user.
				if (from != null && from.equals(user)) {
					loadMessages();
					refreshChats();
				}
			} else if (intent.getAction().equals("com.alpha.fbchat.MESSAGESTATUS")) {
				String id = intent.getStringExtra("packetID");
				int status = intent.getIntExtra("status", 0);
				statusChanged(status, id);
			}
		}
	}

	/**
	 * Deletes by stored id and then reloads, so the list matches storage instead of being edited
	 * by position.
	 */
	private void delete(CBMessage cm) {
		HistoryDS.deleteMessage(cm.getId());
		loadMessages();
		refreshChats();
	}

	private void copy(CBMessage cm) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("text", cm.getMsg());
		clipboard.setPrimaryClip(clip);
	}

	void askLongClick(final CBMessage cm) {
		final CharSequence[] items = { "Copy", "Delete" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(CBApplication.getDsName(cm.getUser()));
		// Picks the action by the label of the tapped item, so these strings must match the items
		// array.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String res = (String) items[item];
				if (res.equals("Copy")) {
					copy(cm);
				} else if (res.equals("Delete")) {
					delete(cm);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int pos, long id) {
		// pos indexes chats directly. This works because the adapter's rows are the items of
		// chats, in order.
		if (adapterView.getId() == chatList.getId()) {
			CBMessage cm = chats.get(pos);
			askLongClick(cm);
		}
		return false;
	}

	/**
	 * Reloads the whole history instead of updating one row, so each shown status is whatever
	 * HistoryDS now holds for that message.
	 */
	void statusChanged(int status, String id) {
		loadMessages();
		refreshChats();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// AV is null when onCreate finished early without calling loadAd.
		if (AV != null) {
			AV.destroy();
		}
	}
}
