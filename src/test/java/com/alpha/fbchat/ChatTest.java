/*
 * Robolectric tests of the chat screen against a local XMPP server. They cover sending and
 * receiving, message status icons, send errors, the invite item, deleting a row, unread counts and
 * the emoji popup. openChat creates the chat on the service's connection before building
 * ChatActivity. The helpers read a row by building it from the list's adapter.
 */
package com.alpha.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J6 and J7: the chat screen. */
public class ChatTest extends AppTest {

	/** Opens the chat as CBContactList.createNewChat does. */
	ActivityController<ChatActivity> openChat(String jid) {
		// Created on the service's connection before the activity is built, with no listener of
		// its own.
		binder.getConnection().getChatManager().createChat(jid, null);
		Intent intent = new Intent(app, ChatActivity.class).putExtra("USER", jid)
				.putExtra("DISPLAYNAME", "Bob Jones");
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
				intent).setup();
		// Runs posted main-thread work, so the screen has settled before the test acts.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static View row(ChatActivity chat, int pos) {
		return chat.chatList.getAdapter().getView(pos, null, chat.chatList);
	}

	static int statusIcon(ChatActivity chat, int pos) {
		ImageView iv = (ImageView) row(chat, pos).findViewById(R.id.ivMsgStatus);
		// Compares the resource id the status drawable was built from, e.g. R.drawable.msg_send
		// once the message is sent.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.textMsg)).setText(text);
		chat.findViewById(R.id.ButtonSend).performClick();
	}

	@Test
	public void sendAndReceive() throws Exception {
		XMPPConnection bob = peer("bob", Presence.Mode.available);
		// The collector exists before alice logs in, so no chat message to bob is missed.
		PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		logIn("alice");
		ActivityController<ChatActivity> controller = openChat("bob@localhost/Smack");
		ChatActivity chat = controller.get();

		type(chat, "hello");
		assertEquals("hello", ((Message) inbox.nextResult(5000)).getBody());
		assertEquals("", ((EditText) chat.findViewById(R.id.textMsg)).getText().toString());
		idleUntil("sent icon", () -> chat.chats.size() == 1
				&& statusIcon(chat, 0) == R.drawable.msg_send);
		assertEquals("hello", ((TextView) row(chat, 0).findViewById(R.id.tvChatContent)).getText()
				.toString());
		assertEquals(1, HistoryDS.getChats("bob").size());

		// Empty text adds no row.
		type(chat, "");
		assertEquals(1, chat.chats.size());

		bob.getChatManager().createChat("alice@localhost/Smack", null).sendMessage("hi alice");
		idleUntil("incoming", () -> chat.chats.size() == 2);
		View in = row(chat, 1);
		assertEquals("hi alice", ((TextView) in.findViewById(R.id.tvChatContent)).getText().toString());
		// Incoming rows have no status icon view.
		assertTrue(in.findViewById(R.id.ivMsgStatus) == null);
		// The ad stand-in takes no room from the list: both rows are drawn.
		idleUntil("rows drawn", () -> chat.chatList.getChildCount() == 2);
		// The incoming message counts as unread while the screen is open; pausing the screen later
		// resets bob's count to zero.
		assertEquals(1, CBApplication.getUnreadForUser("bob"));

		shadowOf(chat).clickMenuItem(R.id.menu_invite);
		assertTrue(((Message) inbox.nextResult(5000)).getBody().startsWith("Hi Bob Jones,"));

		// Deleting row 0 removes 'hello'; the size stays 2 because the invite was added as a row,
		// leaving 'hi alice' first.
		chat.onItemLongClick(chat.chatList, null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Copy", shadowOf(dialog).getItems()[0].toString());
		assertEquals("Delete", shadowOf(dialog).getItems()[1].toString());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(2, chat.chats.size());
		assertEquals("hi alice", chat.chats.get(0).getMsg());

		controller.pause();
		assertEquals(0, CBApplication.getUnreadForUser("bob"));
	}

	@Test
	public void errorsShowInStatusAndToast() {
		logIn("alice");
		// nobody has no account among the test users, so the server's error reply gives the
		// message the error icon.
		ChatActivity chat = openChat("nobody@localhost/Smack").get();
		type(chat, "anyone?");
		idleUntil("error icon", () -> statusIcon(chat, 0) == R.drawable.msg_error);

		// A send that throws while the binder reports a connection is kept as typed and stored failed.
		binder.getConnection().addPacketInterceptor(packet -> {
			throw new IllegalStateException("Not connected to server.");
		}, new MessageTypeFilter(Message.Type.chat));
		type(chat, "unsent");
		assertEquals("unsent", ((EditText) chat.findViewById(R.id.textMsg)).getText().toString());
		assertEquals(1, chat.chats.size());
		assertEquals(R.drawable.msg_error, HistoryDS.getChats("nobody").get(1).getStatusDrawable());

		// With the service's connection closed, a send shows the Connection Error toast and adds
		// nothing.
		service.onDestroy();
		type(chat, "lost");
		assertEquals("Connection Error", ShadowToast.getTextOfLatestToast());
		assertEquals(1, chat.chats.size());
	}

	@Test
	public void emojiPopupAddsAndDeletes() {
		logIn("alice");
		ChatActivity chat = openChat("bob@localhost/Smack").get();
		EditText text = (EditText) chat.findViewById(R.id.textMsg);
		text.setText("ab");
		// The cursor is at the end, so the first grid item lands after 'ab'; each click on the
		// popup's second child deletes one symbol, first the whole emoji, then 'b'.
		text.setSelection(2);
		chat.findViewById(R.id.ButtonSmiley).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		LinearLayout content = (LinearLayout) popup.getContentView();
		GridView grid = (GridView) content.getChildAt(0);
		grid.performItemClick(null, 0, 0);
		assertEquals("ab\uD83D\uDE0A", text.getText().toString());
		content.getChildAt(1).performClick();
		assertEquals("ab", text.getText().toString());
		content.getChildAt(1).performClick();
		assertEquals("a", text.getText().toString());
		// A second tap on the smiley button closes the popup.
		chat.findViewById(R.id.ButtonSmiley).performClick();
		assertFalse(popup.isShowing());
	}
}
