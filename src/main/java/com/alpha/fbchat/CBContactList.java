/*
 * Android screen for an XMPP chat client that shows two swipeable tabs: a contact roster and a
 * list of active conversations. It works through a bound CBService. onCreate sends the user to
 * LoginActivity unless both the saved preference and CBService say they are logged in; otherwise
 * it builds the pager, the tabs and the ad. Each resume binds the service and registers a
 * broadcast receiver. Once the service is bound, the roster is read from the binder's connection,
 * filtered by the search text, sorted and posted to the contacts list through the shared handler.
 * The activity also listens to the roster, so any roster or presence change schedules another
 * throttled refresh, and the chats tab is rebuilt from CBApplication's active chats sorted by
 * unread count.
 */
package com.alpha.fbchat;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Both lists, the own-profile views and the action-bar tabs report back to this one activity,
 * which tells the two lists apart by view id; the fragments reach it by casting getActivity().
 */
public class CBContactList extends FragmentActivity implements ActionBar.TabListener,
		AdapterView.OnItemClickListener, View.OnClickListener, RosterListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Request code for the settings screen; onActivityResult matches it to detect a logout.
	 */
	private static final int SETTINGS = 1015;
	private final static String TAG = "ContactList";
	AppSectionsPagerAdapter abPager;
	ViewPager mViewPager;
	ImageView myStatus;
	ImageView ownAvatar;
	boolean isContactsLoaded;
	AdView AV;
	AlertDialog alert;
	ProgressDialog dialog;
	public static final int STATUS_OFFLINE = 0;
	public static final int STATUS_AWAY = 1;
	public static final int STATUS_BUSY = 2;
	public static final int STATUS_AVAILABLE = 3;
	/**
	 * Shared across instances; setOwnStatusIcon reads it, and any value other than 1, 2 or 3 shows
	 * the offline icon.
	 */
	public static int CURR_STATUS = STATUS_AVAILABLE;
	SearchView search;
	LinearLayout reconnectContainer;
	View reconnect;

	@Override
	protected void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);
		boolean isLoggedIn = getSharedPreferences("savedValues",
				MODE_PRIVATE).getBoolean("isLoggedIn", false);
		// Both flags must be true; if either is false the login screen opens and this activity
		// finishes without building its views.
		if (!(isLoggedIn && CBService.isLoggedIn)) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();

		} else {
			app = (CBApplication) getApplication();
			// Volume keys adjust the music stream while this screen is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			dialog = new ProgressDialog(this);
			dialog.setMessage("Connecting. Please wait...");
			dialog.setCanceledOnTouchOutside(false);
			setOverFlow();
			initView();
			handler = new Handler();
			loadAd();
		}
	}

	/**
	 * Uses reflection to clear ViewConfiguration's private sHasPermanentMenuKey, so the action bar
	 * shows an overflow menu even on devices with a hardware menu key; if the field is missing,
	 * the exception is swallowed and the default stays.
	 */
	void setOverFlow() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
	}

	/**
	 * The chat list shares the contact list's click handlers; onItemClick and onItemLongClick
	 * branch on the adapter view's id.
	 */
	void setChatClickListener() {
		chat_list.setOnItemClickListener(this);
		chat_list.setOnItemLongClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the bind in onResume; clearing binder makes isConnected return false while
		// paused.
		unbindService(mServConn);
		binder = null;
		mBinded = false;
		if (roster != null) {
			// Removing the listener stops roster changes from scheduling refreshes while the
			// screen is hidden.
			roster.removeRosterListener(this);
		}
		app.isCbinFront = false;
		if (AV != null) {
			AV.pause();
		}
		// The receiver is registered in every onResume, so it is unregistered here to keep the two
		// calls balanced.
		if (cbReceiver != null) {
			unregisterReceiver(cbReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The roster is not loaded here; it loads later in onServiceConnected, once the binder
		// arrives.
		sendBindReq();
		initActiveChats();
		app.cancelNotification();
		app.isCbinFront = true;
		if (AV != null) {
			AV.resume();
		}
		// One receiver instance is reused across resumes.
		if (cbReceiver == null) {
			cbReceiver = new CbReceiver();
		}
		// Listens for connection state, new messages, newly cached avatars and network changes;
		// CbReceiver dispatches on the action.
		IntentFilter inFi = new IntentFilter("com.alpha.fbchat.CONNECTED");
		inFi.addAction("com.alpha.fbchat.NEW_MESSAGE");
		inFi.addAction("NEWAVATAR");
		inFi.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(cbReceiver, inFi);
	}

	void profilePicLoaded() {
		ownAvatar.setImageBitmap(CacheData.getCachedAvatar(CBApplication.USER));
	}

	/**
	 * One tab per pager page, each with a custom view from CacheData.renderTabView starting at a
	 * count of 0. Page swipes select the tab and tab selection sets the page, so the two stay in
	 * step.
	 */
	void initView() {
		setContentView(R.layout.contacts_main);
		abPager = new AppSectionsPagerAdapter(getSupportFragmentManager());
		final ActionBar ab = getActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(abPager);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						ab.setSelectedNavigationItem(position);
					}
				});
		for (int i = 0; i < abPager.getCount(); i++) {
			ab.addTab(ab
					.newTab()
					.setCustomView(
							CacheData.renderTabView(getBaseContext(),
									abPager.getPageTitle(i), 0))
					.setTabListener(this));
		}
		isContactsLoaded = false;
		// Inflated once; showDisconnected attaches it to reconnectContainer and showConnected
		// removes it.
		reconnect = getLayoutInflater().inflate(R.layout.reconnect, null);
		reconnectContainer = (LinearLayout) findViewById(R.id.reconnectContainer);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	/**
	 * Page 0; its view is handed to showContacts, which stores the list and header views in the
	 * activity. Any failure is swallowed, leaving those fields unset.
	 */
	public static class ConactsListFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.contactlist, container,
					false);
			try {
				((CBContactList) getActivity()).showContacts(rootView);
			} catch (Exception ex) {
			}
			return rootView;
		}

	}

	/**
	 * Page 1; stores the chat ListView in the activity, wires its listeners and fills it.
	 */
	public static class ChatListFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.chatlist, container,
					false);
			CBContactList cl = (CBContactList) getActivity();
			try {
				cl.chat_list = (ListView) rootView.findViewById(R.id.lvChats);
				cl.setChatClickListener();
				cl.initActiveChats();
			} catch (Exception ex) {
			}

			return rootView;
		}

	}

	/**
	 * The avatar and the name both route taps to onClick, which opens profile editing.
	 */
	void showContacts(View v) {
		con_list = (ListView) v.findViewById(R.id.lvContacts);
		con_list.setOnItemClickListener(this);
		con_list.setOnItemLongClickListener(this);
		ownAvatar = (ImageView) v.findViewById(R.id.ivMyAvatar);
		ownAvatar.setOnClickListener(this);
		TextView tv = (TextView) v.findViewById(R.id.tvMyName);
		tv.setOnClickListener(this);
		this.myStatus = (ImageView) v.findViewById(R.id.ivMyStatus);
	}

	/**
	 * The request marks the listed test devices and the emulator as test devices.
	 */
	void loadAd() {
		AV = (AdView) findViewById(R.id.adConlist);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("931DCEF62C780571D556CD851859F4D2")
				.addTestDevice("A3A6C5D40EE46957B50FAC42B4712471")
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		AV.loadAd(adRequest);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (AV != null) {
			AV.destroy();
		}
	}

	/**
	 * Posting defers showChats to the main-thread handler, after the current work finishes.
	 */
	void initActiveChats() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				showChats();
			}
		});

	}

	/**
	 * Row positions in chat_list index into this list, so it must be the same list the current
	 * adapter was built from.
	 */
	ArrayList<CBMessage> tabs = new ArrayList<CBMessage>();

	/**
	 * Sorts by unread count, highest first; for example, counts 0, 3, 1 become 3, 1, 0. The total
	 * unread count is shown as a badge on tab 1 (CHATS).
	 */
	void showChats() {
		tabs = CBApplication.getActiveContactChats();
		Collections.sort(tabs, new ChatComparator());
		if (this.chat_list != null) {
			chat_list.setAdapter(new ChatListAdapter(getBaseContext(), tabs));
			Log.i(TAG, "Chats refreshed ");
		}
		try {
			CacheData.updateTabBadge(getActionBar().getTabAt(1),
					CBApplication.getTotalUnReadCount());
		} catch (Exception ex) {
		}
	}

	public void checkLogIn() {
		if (!isConnected()) {
			showDisconnected();
		} else {
			showConnected();
		}
	}

	void showConnected() {
		Log.i(TAG, "connected");
		reconnectContainer.removeAllViews();
	}

	/**
	 * Clearing the container first keeps the reconnect view from being added twice; addView throws
	 * if the view already has a parent.
	 */
	void showDisconnected() {
		Log.i(TAG, "No connection");
		reconnectContainer.removeAllViews();
		reconnect.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		reconnectContainer.addView(reconnect);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_sound_onof:
			Intent i = new Intent(this, SettingActivity.class);
			startActivityForResult(i, SETTINGS);
			break;
		case R.id.menu_exit:
			askExit();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * When not connected it exits at once; otherwise a confirmation dialog asks first, and only
	 * Quit calls exit.
	 */
	void askExit() {
		if (!isConnected()) {
			exit();
		}
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					exit();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// NO action
					break;
				}
			}
		};
		new AlertDialog.Builder(this)
				.setMessage("Do you want to quit App ?")
				.setPositiveButton("Quit", dialogClickListener)
				.setNegativeButton("Cancel", dialogClickListener).show();
	}

	/**
	 * Stops the background service, then ends the whole process.
	 */
	void exit() {
		stopService(new Intent(this, CBService.class));
		System.exit(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_contactlist, menu);
		// The search field lives in the menu, so it exists only after this inflate, and
		// setupSearchView must run after it is assigned.
		this.search = (SearchView) menu.findItem(R.id.search).getActionView();
		setupSearchView();
		return true;
	}

	private void setupSearchView() {
		// Each keystroke or submit jumps to the contacts tab and schedules a roster refresh, which
		// reads the query through getSearchText. Returning false leaves SearchView's default
		// handling in place.
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				getActionBar().setSelectedNavigationItem(0);
				refreshRoster();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				getActionBar().setSelectedNavigationItem(0);
				refreshRoster();
				return false;
			}
		});
	}

	/**
	 * For "alice@host", USER is "alice" and CHATID is "alice@host/Smack". If there is no '@', or
	 * it is the first character, USER keeps the whole id and getUserIdToChat appends "@" plus
	 * CBApplication.SERVICE.
	 */
	public void showProfile(CBRoster re) {
		String user = re.getUser();
		if (user.indexOf('@') > 0) {
			user = user.substring(0, user.indexOf('@'));
		}
		Intent intent = new Intent(getBaseContext(), ProfileView.class);
		intent.putExtra("USER", user);
		intent.putExtra("STATUS", re.getStatusDrawableId());
		intent.putExtra("CHATID", getUserIdToChat(re.getUser()) + "/Smack");
		intent.putExtra("DISPLAYNAME", re.getDisplayMame());
		startActivity(intent);

	}

	void sendBindReq() {
		Intent intent = new Intent(CBContactList.this, CBService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(intent, mServConn, Context.BIND_AUTO_CREATE);

	}

	private boolean mBinded = false;

	/**
	 * On bind, stores the binder and refreshes the roster if the connection is up, then posts
	 * checkLogIn to update the reconnect banner on the main thread.
	 */
	private class CBServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder baBinder) {
			binder = (CBService.MyBinder) baBinder;
			mBinded = true;
			if (binder.isConnected()) {
				refreshRoster();
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					checkLogIn();
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			/*
			 * service disconnected
			 */
			binder = null;
			mBinded = false;
		}
	}

	/**
	 * A single instance, so unbindService in onPause gets the same connection object that
	 * bindService received.
	 */
	private final ServiceConnection mServConn = new CBServiceConnection();

	/**
	 * Fills the own-profile header; exceptions are swallowed, for example when the contacts
	 * fragment has not created its views yet.
	 */
	void showProfile() {
		try {
			ownAvatar
					.setImageBitmap(CacheData.getCachedAvatar(CBApplication.USER));
			TextView tv = (TextView) findViewById(R.id.tvMyName);
			tv.setText(CBApplication.USER);
			setOwnStatusIcon();
		} catch (Exception ex) {
		}

	}

	void setOwnStatusIcon() {
		switch (CURR_STATUS) {
		case STATUS_AWAY:
			myStatus.setImageResource(R.drawable.presence_away_small);
			break;
		case STATUS_BUSY:
			myStatus.setImageResource(R.drawable.presence_dnd_small);
			break;
		case STATUS_AVAILABLE:
			myStatus.setImageResource(R.drawable.presence_online);
			break;
		default:
			myStatus.setImageResource(R.drawable.presence_offline);
			break;
		}
	}

	/**
	 * Throttles refreshes: rosterRefesh holds a deadline, and any call before it is dropped. With
	 * calls at 0, 200 and 600 ms, the first schedules a run at 500, the second is dropped because
	 * 500 is not below 200, and the third schedules a run at 1100.
	 */
	void refreshRoster() {
		if (this.rosterRefesh < System.currentTimeMillis()) {
			this.rosterRefesh = System.currentTimeMillis() + 500l;
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					doRefreshRoster();
				}
			}, 500l);
			Log.i(TAG, "refreshRoster scheduled");
		}
	}

	/**
	 * Rebuilds contactList from scratch. It skips entries whose name is empty or "Facebook User",
	 * and keeps a filtered entry only when its lowercased display name contains the lowercased
	 * query. If binder is null, the exception is printed and the old list stays.
	 */
	void doRefreshRoster() {
		Log.i(TAG, "refreshRoster()");
		try {
			roster = binder.getConnection().getRoster();
			if (roster != null) {
				// Removing before adding keeps exactly one registration, however often this runs.
				roster.removeRosterListener(this);
				roster.addRosterListener(this);
				contactList.clear();
				String sr = getSearchText();
				for (RosterEntry re : roster.getEntries()) {
					if (!isUnknown(re.getName())) {
						CBRoster c = new CBRoster(re.getUser(), false);
						c.setDisplayMame(re.getName());
						c.setPresence(roster);
						// Avatars are queued for every named entry, including ones the search
						// filter hides.
						CacheData.addUserToLoadAvater(re.getUser());
						if (!TextUtils.isEmpty(sr)) {
							if (c.getDisplayMame().toLowerCase().contains(sr)) {
								contactList.add(c);
							}
						} else {
							contactList.add(c);
						}
						// Records the roster name keyed by the local part; for example, "bob@host"
						// is stored under "bob".
						if (re.getUser().indexOf('@') > 0
								&& !TextUtils.isEmpty(re.getName())) {
							String user = re.getUser().substring(0,
									re.getUser().indexOf('@'));
							CBApplication.dsName.remove(user);
							CBApplication.dsName.put(user, re.getName());
						}
					}
				}
				// Sorting happens after filtering, so the search results also come out in status
				// order.
				Collections.sort(contactList, new StatusComparator());
				refreshConList();
				checkAvatarLoader();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts a background avatar loader on the current connection only when CacheData still has
	 * jids waiting.
	 */
	void checkAvatarLoader() {
		if (CacheData.havePendingJid()) {
			new Thread(new AvatarLoader(this, this.binder.getConnection())).start();
		}
	}

	boolean isUnknown(String name) {
		if (TextUtils.isEmpty(name)) {
			return true;
		}
		return name.trim().equalsIgnoreCase("Facebook User");
	}

	/**
	 * Returns null when there is no search field or the query is empty; lowercasing makes the
	 * match in doRefreshRoster case-insensitive.
	 */
	String getSearchText() {
		if (this.search != null && !TextUtils.isEmpty(search.getQuery())) {
			return search.getQuery().toString().toLowerCase();
		}
		return null;
	}

	/**
	 * Orders contacts by getStatus, highest value first.
	 */
	public class StatusComparator implements Comparator<CBRoster> {
		@Override
		public int compare(CBRoster c1, CBRoster c2) {
			return Integer.valueOf(c2.getStatus()).compareTo(
					Integer.valueOf(c1.getStatus()));
		}
	}

	public class ChatComparator implements Comparator<CBMessage> {
		@Override
		public int compare(CBMessage c1, CBMessage c2) {
			return Integer.valueOf(c2.getUnreadCount()).compareTo(
					Integer.valueOf(c1.getUnreadCount()));
		}
	}

	private CBService.MyBinder binder;
	private Roster roster;
	private ArrayList<CBRoster> contactList = new ArrayList<CBRoster>();
	ListView con_list = null;
	ListView chat_list = null;

	/**
	 * Requires both a bound binder and a live connection, so this is false while paused or before
	 * binding.
	 */
	public boolean isConnected() {
		if (binder != null && binder.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Saves the list's scroll state before swapping in the new adapter and restores it afterwards,
	 * so a refresh does not jump back to the top; it also refreshes the own-profile header.
	 */
	void refreshConList() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (con_list != null) {
					Parcelable state = con_list.onSaveInstanceState();
					con_list.setAdapter(new ContactListAdapter(
							CBContactList.this, contactList));
					con_list.onRestoreInstanceState(state);
					showProfile();
				}
			}
		});

	}

	/**
	 * Redraws both lists so rows pick up avatars that were cached since the adapters were built.
	 */
	void newAvatar() {
		if (con_list != null) {
			if (con_list.getAdapter() != null) {
				((ContactListAdapter) con_list.getAdapter())
						.notifyDataSetChanged();
			}
		}
		if (chat_list != null) {
			if (chat_list.getAdapter() != null) {
				((ChatListAdapter) chat_list.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ignored when offline. A chat row opens a chat on the roster jid whose local part matches,
	 * falling back to the message's jid; a contact row opens its profile.
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long arg3) {
		if (isConnected()) {
			if (av.getId() == chat_list.getId()) {
				String id = findChatId(tabs.get(pos).getUser());
				if (id != null) {
					createNewChat(id);
				} else {
					createNewChat(tabs.get(pos).getJid());
				}
			} else if (av.getId() == con_list.getId()) {
				showProfile(contactList.get(pos));
			}
		}
	}

	/**
	 * For user "bob", the roster entry "bob@host" gives "bob@host/Smack"; returns null when no
	 * entry matches.
	 */
	String findChatId(String user) {
		for (CBRoster cr : contactList) {
			if (cr.getUser().indexOf('@') > 0) {
				if (user.equals(cr.getUser().substring(0,
						cr.getUser().indexOf('@')))) {
					return cr.getUser() + "/Smack";
				}
			}
		}
		return null;
	}

	/**
	 * Long-press menu for a contact; "Cancel" matches neither branch, so the dialog just closes.
	 */
	void contactClick(final RosterEntry c, final CBRoster cbr) {
		final CharSequence[] items = { "Start Chat", "View Profile", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose An Action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String action = (String) items[item];
				if (action.equals("Start Chat")) {
					createNewChat(getUserIdToChat(c.getUser()) + "/Smack");
				} else if (action.equals("View Profile")) {
					showProfile(cbr);
				}
			}
		});
		alert = builder.create();
		alert.show();
	}

	/**
	 * Creates a chat on the connection's ChatManager when the app has none for this id; failures
	 * are ignored and ChatActivity opens regardless.
	 */
	void createNewChat(String user) {
		if (!app.isChatExists(user)) {
			Log.i(TAG, "Chat creating");
			try {
				this.binder.getConnection().getChatManager()
						.createChat(user, null);

			} catch (Exception ex) {
			}
		}
		startChat(user);
	}

	void startChat(String user) {
		Intent intent = new Intent(getBaseContext(), ChatActivity.class);
		intent.putExtra("USER", user);
		// StringUtils.parseName takes the local part, so "bob@host/Smack" looks up the display
		// name stored under "bob".
		intent.putExtra("DISPLAYNAME",
				CBApplication.getDsName(StringUtils.parseName(user)));
		startActivity(intent);

	}

	/**
	 * An id without '@' past position 0 gets "@" plus CBApplication.SERVICE appended; for example,
	 * "bob" becomes "bob@" followed by that service.
	 */
	String getUserIdToChat(String user) {
		if (user.indexOf('@') <= 0) {
			user = user + "@" + CBApplication.SERVICE;
		}
		return user;
	}

	/**
	 * Every roster callback only calls the throttled refreshRoster, which posts the actual work to
	 * the handler.
	 */
	@Override
	public void entriesAdded(Collection<String> arg0) {
		refreshRoster();
	}

	@Override
	public void entriesDeleted(Collection<String> arg0) {
		refreshRoster();
	}

	@Override
	public void entriesUpdated(Collection<String> arg0) {
		refreshRoster();

	}

	@Override
	public void presenceChanged(Presence arg0) {
		refreshRoster();

	}

	/**
	 * Created in onCreate on the main thread; all the UI updates above are posted through it.
	 */
	private static Handler handler;

	private class CbReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.alpha.fbchat.CONNECTED")) {
				if (intent.getBooleanExtra("isConnected", false)) {
					showConnected();
					refreshRoster();
				} else {
					showDisconnected();
				}
			} else if (intent.getAction().equals("com.alpha.fbchat.NEW_MESSAGE")) {
				initActiveChats();
			} else if (intent.getAction().equals("NEWAVATAR")) {
				// A true "isProifile" extra means the user's own avatar arrived; otherwise the
				// list rows are redrawn.
				if (intent.getBooleanExtra("isProifile", false)) {
					profilePicLoaded();
				} else {
					newAvatar();
				}
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.i(TAG, "Network Changed");
				checkLogIn();
			}
		}
	}

	private CbReceiver cbReceiver;

	void editProfile(String user) {
		Intent intent = new Intent(getBaseContext(), ProfileEdit.class);
		intent.putExtra("USER", user);
		startActivity(intent);
	}

	/**
	 * Both the own avatar and the name land here; nothing happens while offline.
	 */
	@Override
	public void onClick(View v) {
		if (isConnected()) {
			editProfile(CBApplication.USER);
		}
	}

	/**
	 * Deletes the stored history, the app's chat and the message count, then rebuilds the chats
	 * tab.
	 */
	void deleteConversation(CBMessage cm) {
		HistoryDS.deleteConvrsation(cm.getUser());
		app.removeChat(cm.getJid());
		CBApplication.msgCount.remove(cm.getUser());
		showChats();
	}

	/**
	 * Runs only when the user has no unread messages; setting the count to 1 makes the sort and
	 * the badge show the chat as unread.
	 */
	void markUnread(CBMessage cm) {
		if (CBApplication.getUnreadForUser(cm.getUser()) == 0) {
			app.setUnreadForUser(cm.getUser());
			HistoryDS.setUnead(cm.getUser());
			cm.setUnreadCount(1);
			showChats();
		}
	}

	void askDeleteConversation(final CBMessage cm) {
		final CharSequence[] items = { "Delete Conversation", "Mark as Unread" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(CBApplication.getDsName(cm.getUser()));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String action = (String) items[item];
				if (action.equals("Delete Conversation")) {
					deleteConversation(cm);
				} else if (action.equals("Mark as Unread")) {
					markUnread(cm);
				}
			}
		});
		alert = builder.create();
		alert.show();
	}

	/**
	 * Ignored when offline. A contact row looks up the RosterEntry with the exact same user id
	 * before showing the menu. Returning true consumes the long press, so no normal click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long arg3) {
		if (isConnected()) {
			if (av.getId() == con_list.getId()) {
				CBRoster cr = this.contactList.get(pos);
				if (roster != null) {
					for (RosterEntry c : roster.getEntries()) {
						if (c.getUser().equals(cr.getUser())) {
							contactClick(c, cr);
							break;
						}
					}
				}
			} else if (av.getId() == chat_list.getId()) {
				askDeleteConversation(tabs.get(pos));
			}
		}
		return true;
	}

	/**
	 * Returns to login when the settings screen reports a logout.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETTINGS) {
			if (resultCode == RESULT_OK) {
				if (data.getBooleanExtra("isLogedOut", false)) {
					startActivity(new Intent(this, LoginActivity.class));
					finish();
				}
			}
		}
	}

	/**
	 * Two pages: index 0 is contacts and index 1 is chats; any other index also yields contacts,
	 * and the titles follow the same mapping.
	 */
	public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment f = null;
			switch (i) {
			case 0:
				f = new ConactsListFragment();
				break;
			case 1:
				f = new ChatListFragment();
				break;
			default:
				f = new ConactsListFragment();
				break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String m = "CHATS";
			switch (position) {
			case 0:
				m = "CONTACTS";
				break;
			default:
				m = "CHATS";
				break;
			}
			return m;
		}
	}

	CBApplication app;
	/**
	 * Deadline in milliseconds for refreshRoster; 0 lets the first call through.
	 */
	long rosterRefesh = 0l;
}
