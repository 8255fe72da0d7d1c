/*
 * Tests how incoming chat messages reach storage, the contact list's CHATS tab, notifications and
 * settings. Each test logs alice in, opens peer connections that create chats to alice's full
 * address and send text, then waits for the messages before checking HistoryDS, the CBApplication
 * counters and the views. Unread counts, history and the soundEnabled flag are static state shared
 * across activities, so the order of steps matters. For example, the settings test unchecks sound
 * before the second message arrives, then logs out and logs in again within the same run.
 */
package com.alpha.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J5, J8 and J11: incoming messages, the CHATS tab and the settings. */
public class MessagesTest extends AppTest {

	/**
	 * Opens a peer connection as the given user with available presence and starts a chat to
	 * alice's resource-qualified address; the null listener means the peer ignores any replies.
	 */
	Chat chatToAlice(String user) throws Exception {
		XMPPConnection peer = peer(user, Presence.Mode.available);
		return peer.getChatManager().createChat("alice@localhost/Smack", null);
	}

	/**
	 * Searches the view tree depth-first and returns the first BadgeView found, or null if there
	 * is none, which is how a row without an unread badge is told apart.
	 */
	static BadgeView badge(View view) {
		if (view instanceof BadgeView) {
			return (BadgeView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				BadgeView b = badge(((ViewGroup) view).getChildAt(i));
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	public void receivedWhileAwayIsStoredCountedAndNotified() throws Exception {
		logIn("alice");
		chatToAlice("bob").sendMessage("hello :)");
		waitForMessages(1);
		// The smiley is already replaced by its emoji both in stored history and in the in-memory
		// list of the active contact's chats.
		assertEquals("hello \uD83D\uDE0A", HistoryDS.getChats("bob").get(0).getMsg());
		assertEquals("hello \uD83D\uDE0A", CBApplication.getActiveContactChats().get(0).getMsg());
		Intent broadcast = broadcasts().stream()
				.filter(i -> CBApplication.NEW_MSG.equals(i.getAction())).findFirst().get();
		assertEquals("bob", broadcast.getStringExtra(CBApplication.MSG_FROM));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's big text joins the sender and the message with two spaces.
		assertTrue(shadowOf(n).getBigText().toString().contains("bob  hello \uD83D\uDE0A"));
		// No sound is counted in this test, while the settings test counts one after opening the
		// contact list.
		assertEquals(0, soundsPlayed);
	}

	@Test
	public void chatsTabListsConversationsMostUnreadFirst() throws Exception {
		logIn("alice");
		chatToAlice("carol").sendMessage("one");
		Chat bob = chatToAlice("bob");
		bob.sendMessage("two");
		bob.sendMessage("three");
		waitForMessages(3);
		// Clearing carol's unread count leaves bob with 2 and carol with 0, so bob must sort first
		// and only his row carries a badge.
		CBApplication.clearMessageForUser("carol");
		CBContactList list = openContactList();
		ListView chats = list.chat_list;
		idleUntil("chats", () -> chats.getAdapter() != null && chats.getAdapter().getCount() == 2);
		View first = chats.getAdapter().getView(0, null, chats);
		assertEquals("Bob Jones", ((TextView) first.findViewById(R.id.uname)).getText().toString());
		assertEquals("three", ((TextView) first.findViewById(R.id.lastMsg)).getText().toString());
		assertEquals("2", badge(first).getText().toString());
		assertEquals(View.VISIBLE, badge(first).getVisibility());
		// Carol's row, at position 1, contains no BadgeView at all.
		assertEquals(null, badge(chats.getAdapter().getView(1, null, chats)));
		// The tab at index 1 shows 2, matching bob's count now that carol's count is cleared.
		TextView tabBadge = (TextView) list.getActionBar().getTabAt(1).getCustomView()
				.findViewById(R.id.tab_badge);
		assertEquals("2", tabBadge.getText().toString());

		// Called directly with a null view; position 0 is bob after sorting.
		list.onItemClick(chats, null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("bob@localhost/Smack", open.getStringExtra("USER"));

		list.onItemLongClick(chats, null, 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Conversation", shadowOf(dialog).getItems()[0].toString());
		// The second menu item sets carol's unread count back to 1 from the 0 set above.
		shadowOf(dialog).clickOnItem(1);
		assertEquals(1, CBApplication.getUnreadForUser("carol"));
		// Bob still sorts first, with 2 unread against carol's 1, so item 0, Delete Conversation,
		// at position 0 removes his row and his stored history.
		list.onItemLongClick(chats, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, chats.getAdapter().getCount());
		assertTrue(HistoryDS.getChats("bob").isEmpty());
	}

	@Test
	public void soundSettingIsSavedAndUsedAndLogoutReturnsToLogin() throws Exception {
		logIn("alice");
		CBContactList list = openContactList();
		Chat bob = chatToAlice("bob");
		bob.sendMessage("with sound");
		waitForMessages(1);
		assertEquals(1, soundsPlayed);

		// The sound menu item starts SettingActivity for a result; the same intent is used to
		// build that activity and later to hand its result back to the list.
		shadowOf(list).clickMenuItem(R.id.menu_sound_onof);
		Intent settingsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(
				SettingActivity.class, settingsIntent).setup();
		SettingActivity settings = controller.get();
		CheckBoxPreference sound = (CheckBoxPreference) settings.findPreference("sound");
		assertTrue(sound.isChecked());
		sound.performClick(settings.getPreferenceScreen());
		controller.pause();
		// The flag is checked after pause(), by which point the unchecked box must have reached
		// CBApplication.soundEnabled.
		assertFalse(CBApplication.soundEnabled);
		bob.sendMessage("silent");
		waitForMessages(2);
		// Still 1: the second message arrived without a sound.
		assertEquals(1, soundsPlayed);

		controller.resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Logout must finish the settings screen and clear CBService.isLoggedIn, and its result,
		// passed to the list by hand, must make the list start LoginActivity.
		settings.findPreference("logout").performClick(settings.getPreferenceScreen());
		assertTrue(settings.isFinishing());
		assertFalse(CBService.isLoggedIn);
		shadowOf(list).receiveResult(settingsIntent, shadowOf(settings).getResultCode(),
				shadowOf(settings).getResultIntent());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idleFor(1000);
		// After logout, a fresh login screen given a second must not log in by itself.
		assertFalse(login.isFinishing());

		// Logged in again in the same run, the app still gets bob's messages.
		shadowOf(app).clearBroadcastIntents();
		logIn("alice");
		// The count is read before sending, so the check compares against whatever the earlier
		// messages left, plus one.
		int unread = CBApplication.getUnreadForUser("bob");
		bob.sendMessage("again");
		waitForMessages(1);
		assertEquals("again", CBApplication.getActiveContactChats().get(0).getMsg());
		assertTrue(HistoryDS.getChats("bob").stream().anyMatch(m -> m.getMsg().equals("again")));
		assertEquals(unread + 1, CBApplication.getUnreadForUser("bob"));
	}
}
