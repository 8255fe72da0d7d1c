/*
 * Checks the helpers the screen tests build on, calling them directly: the CacheData avatar queue
 * and smiley conversion, HistoryDS limits and reload, and ChatAdapter's row kinds. The queue,
 * history and CBApplication.USER are static state, so each test sets what it needs before calling
 * in.
 */
package com.alpha.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** The rules that the jobs rest on: the avatar queue, smileys, history and chat rows. */
public class RulesTest extends AppTest {

	@Test
	public void avatarQueueHoldsBareNamesOnceAndNotLoadedOnes() throws Exception {
		// Carol already has a bitmap, so she is never queued; bob, given once with a domain and
		// once bare, is queued once under the bare name.
		CacheData.avaters.put("carol", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (String user : new String[] { "bob@localhost", "bob", "alice", "carol@localhost" }) {
			CacheData.addUserToLoadAvater(user);
		}
		assertEquals("bob", CacheData.getNextPendingJid());
		assertEquals("alice", CacheData.getNextPendingJid());
		assertNull(CacheData.getNextPendingJid());
		// Once bob has been handed out, adding him again does not queue him.
		CacheData.addUserToLoadAvater("bob@localhost");
		assertFalse(CacheData.havePendingJid());

		// Two loaders take from the queue at once: each name goes to one of them.
		for (int i = 0; i < 2000; i++) {
			CacheData.addUserToLoadAvater("user" + i + "@localhost");
		}
		List<String> taken = Collections.synchronizedList(new ArrayList<String>());
		Runnable loader = () -> {
			String jid;
			while ((jid = CacheData.getNextPendingJid()) != null) {
				taken.add(jid);
			}
		};
		Thread a = new Thread(loader);
		Thread b = new Thread(loader);
		a.start();
		b.start();
		a.join();
		b.join();
		assertEquals(2000, taken.size());
		assertEquals(2000, new HashSet<String>(taken).size());
	}

	@Test
	public void smileysBecomeEmojiAndOtherTextStays() {
		assertEquals("hi \uD83D\uDE0A \uD83D\uDE09 \uD83D\uDE03 \uD83D\uDE1B \uD83D\uDE1E \u2764",
				CacheData.getSmiledText("hi :) ;-) :D :P :( <3"));
		// Text with colons and slashes but no listed smiley is returned unchanged.
		assertEquals("see http://host/a?b=1", CacheData.getSmiledText("see http://host/a?b=1"));
	}

	@Test
	public void historyKeepsTheLast100AndOneConversationPerContact() {
		CBApplication.USER = "alice";
		// 105 messages to one contact keep the last 100 in order, so m0 to m4 are dropped and m5
		// comes first.
		for (int i = 0; i < 105; i++) {
			HistoryDS.addMessage("m" + i, "dave", "dave", 0, "p" + i);
		}
		List<CBMessage> chats = HistoryDS.getChats("dave");
		assertEquals(100, chats.size());
		assertEquals("m5", chats.get(0).getMsg());
		// The surplus rows leave the database later, so the row count is polled until it is 100.
		idleUntil("old rows deleted", () -> {
			Cursor c = new DbHelper(app).getReadableDatabase()
					.rawQuery("SELECT count(*) FROM chat_history", null);
			c.moveToFirst();
			int n = c.getInt(0);
			c.close();
			return n == 100;
		});

		HistoryDS.loadChat();
		// The conversation map holds one key, the bare address, however many messages exist;
		// removeChat with the resource-qualified address still empties it.
		assertEquals(Arrays.asList("dave@localhost"), new ArrayList<String>(CBApplication.conChats.keySet()));
		app.removeChat("dave@localhost/Smack");
		assertTrue(CBApplication.conChats.isEmpty());
	}

	@Test
	public void chatRowsTellOwnMessagesOthersAndStatusLines() {
		CBApplication.USER = "alice";
		CBMessage mine = new CBMessage("hi", "alice", "bob");
		mine.setStatus(CBMessage.STATUS_ERROR);
		// As in ChatActivity, the adapter is made on the empty list that is filled afterwards.
		ArrayList<CBMessage> list = new ArrayList<CBMessage>();
		ChatAdapter adapter = new ChatAdapter(app, list, false);
		// The rows are alice's own, bob's with a colon kept inside the text, and one with an empty
		// sender, shown as a status line.
		list.addAll(Arrays.asList(mine, new CBMessage("yo: there", "bob", "bob"),
				new CBMessage("bob joined", "", "room")));
		LinearLayout parent = new LinearLayout(app);

		View own = adapter.getView(0, null, parent);
		assertEquals(R.drawable.msg_error, shadowOf(((ImageView) own.findViewById(R.id.ivMsgStatus))
				.getDrawable()).getCreatedFromResId());
		View other = adapter.getView(1, null, parent);
		// A message from someone else has no status icon view at all.
		assertNull(other.findViewById(R.id.ivMsgStatus));
		assertEquals("yo: there", ((TextView) other.findViewById(R.id.tvChatContent)).getText().toString());
		View status = adapter.getView(2, null, parent);
		assertEquals("bob joined", ((TextView) status.findViewById(R.id.tv_msg_only)).getText().toString());
	}
}
