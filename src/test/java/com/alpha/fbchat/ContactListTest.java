/*
 * Robolectric tests of the contacts tab against a local XMPP server. They cover roster names,
 * presence icons, ordering, search filtering, the tap and long-tap actions, the reconnect bar and
 * the exit dialog. The helpers build a row from the adapter and read its name text or the resource
 * id of its status icon.
 */
package com.alpha.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3, J4, J12 and J14: the CONTACTS tab, its menu and the connection bar. */
public class ContactListTest extends AppTest {

	static String name(ListView list, int pos) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.tvContName))
				.getText().toString();
	}

	static int statusIcon(ListView list, int pos) {
		ImageView iv = (ImageView) list.getAdapter().getView(pos, null, list).findViewById(R.id.ivStatus);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rosterShowsNamesAndPresenceSortedAndFiltered() throws Exception {
		// Carol is online as away and bob is offline, so carol sorts first with the away icon and
		// bob second with the offline one.
		peer("carol", Presence.Mode.away);
		logIn("alice");
		CBContactList list = openContactList();
		ListView lv = list.con_list;
		assertEquals(2, lv.getAdapter().getCount());
		idleUntil("carol away", () -> statusIcon(lv, 0) == R.drawable.presence_away_small);
		assertEquals("Carol White", name(lv, 0));
		assertEquals("Bob Jones", name(lv, 1));
		assertEquals(R.drawable.presence_offline, statusIcon(lv, 1));
		idleUntil("rows drawn", () -> lv.getChildCount() == 2);
		// The own-name field shows the login name.
		assertEquals("alice", ((TextView) list.findViewById(R.id.tvMyName)).getText().toString());

		// Bob comes online: the list refreshes and he moves to the top.
		peer("bob", Presence.Mode.available);
		// Bob's available presence refreshes the list and moves him above carol.
		idleUntil("bob online", () -> name(lv, 0).equals("Bob Jones"));
		assertEquals(R.drawable.presence_online, statusIcon(lv, 0));

		idleFor(600);
		// The query is set without submitting; the adapter then narrows to the single match.
		list.search.setQuery("car", false);
		idleUntil("filter", () -> lv.getAdapter().getCount() == 1);
		assertEquals("Carol White", name(lv, 0));
	}

	@Test
	public void tapOpensProfileAndLongTapOffersActions() {
		logIn("alice");
		CBContactList list = openContactList();
		ListView lv = list.con_list;
		// Row order follows presence, so bob's position is found by name.
		int bob = name(lv, 0).equals("Bob Jones") ? 0 : 1;
		lv.performItemClick(null, bob, 0);
		Intent profile = shadowOf(list).getNextStartedActivity();
		assertEquals(ProfileView.class.getName(), profile.getComponent().getClassName());
		// The profile gets the bare name; Start Chat instead passes the full jid with resource and
		// registers the chat in CBApplication.
		assertEquals("bob", profile.getStringExtra("USER"));
		assertEquals("Bob Jones", profile.getStringExtra("DISPLAYNAME"));

		list.onItemLongClick(lv, null, bob, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(dialog).getItems().length);
		assertEquals("Start Chat", shadowOf(dialog).getItems()[0].toString());
		assertEquals("View Profile", shadowOf(dialog).getItems()[1].toString());
		assertEquals("Cancel", shadowOf(dialog).getItems()[2].toString());
		shadowOf(dialog).clickOnItem(0);
		Intent chat = shadowOf(list).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob@localhost/Smack", chat.getStringExtra("USER"));
		assertTrue(CBApplication.getChat("bob@localhost/Smack") != null);
	}

	@Test
	public void reconnectBarFollowsTheConnection() throws Exception {
		logIn("alice");
		CBContactList list = openContactList();
		assertEquals(0, list.reconnectContainer.getChildCount());
		// The same account and resource logging in elsewhere makes the server close this session.
		XMPPConnection other = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222,
				"localhost"));
		other.connect();
		other.login("alice", "secret", "Smack");
		peers.add(other);
		// The closed session shows one reconnect view; connecting again through the binder removes
		// it once the login succeeds.
		idleUntil("bar shown", () -> list.reconnectContainer.getChildCount() == 1);
		binder.connect("alice", "secret");
		idleUntil("bar gone", () -> list.reconnectContainer.getChildCount() == 0);
	}

	@Test
	public void exitAsksThenStopsTheService() {
		logIn("alice");
		CBContactList list = openContactList();
		shadowOf(list).clickMenuItem(R.id.menu_exit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to quit App ?", shadowOf(dialog).getMessage().toString());
		// Cleared so that only the stop caused by the dialog is checked.
		shadowOf(app).clearStartedServices();
		// The process end (System.exit) can't run inside the test's JVM: refuse it.
		SecurityManager old = System.getSecurityManager();
		// Refuses only exit and allows every other permission, so the click runs until
		// System.exit; the old manager is restored in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(old);
		}
		assertEquals(CBService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Exactly one stop was recorded, and it was for CBService.
		assertNull(shadowOf(app).getNextStoppedService());
	}
}
