/*
 * Robolectric tests, built on AppTest's setup, of the application's start, avatar loading and the
 * room history screen. The avatar test saves a vCard with a PNG for bob and an empty vCard for
 * carol. It logs alice in, opens the contacts, and runs the main looper until both names are
 * cached and the queue is empty.
 */
package com.alpha.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1, J13 and J15: the application's start, the avatars and the room history. */
public class AppStartTest extends AppTest {

	@Test
	public void startLoadsServiceStatusSettingsAndHistory() {
		assertEquals(CBService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(CBApplication.emptyAvater);
		assertTrue(app.getDatabasePath("chat_history.db").exists());

		// onCreate runs again after these are stored, so the asserts show that saved status 2 is
		// read as STATUS_BUSY and the vibration preference as vibrateEnabled.
		app.getSharedPreferences("savedValues", 0).edit().putInt("status", 2).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vibration", true)
				.commit();
		app.onCreate();
		assertEquals(CBContactList.STATUS_BUSY, CBContactList.CURR_STATUS);
		assertTrue(CBApplication.vibrateEnabled);
	}

	@Test
	public void avatarsLoadFromVCardsAndAreCached() throws Exception {
		XMPPConnection bob = peer("bob", Presence.Mode.available);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 32 by 32 image is enough to give bob a real avatar.
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
		VCard card = new VCard();
		card.setAvatar(png.toByteArray());
		card.save(bob);
		// Carol has no picture.
		new VCard().save(peer("carol", Presence.Mode.available));

		logIn("alice");
		openContactList();
		idleUntil("avatars", () -> CacheData.avaters.containsKey("bob")
				&& CacheData.avaters.containsKey("carol") && !CacheData.havePendingJid());
		assertNotSame(CBApplication.emptyAvater, CacheData.getCachedAvatar("bob"));
		// Carol has a cache entry, yet the lookup yields the shared empty avatar and no file is
		// written for her.
		assertSame(CBApplication.emptyAvater, CacheData.getCachedAvatar("carol"));
		assertTrue(new File(AvatarLoader.getAvatarCacheFolder(app), "bob").exists());
		assertFalse(new File(AvatarLoader.getAvatarCacheFolder(app), "carol").exists());
		// At least one NEW_AVATAR broadcast must carry isProifile false; the default of true makes
		// a missing extra fail.
		assertTrue(broadcasts().stream().anyMatch(
				i -> AvatarLoader.NEW_AVATAR.equals(i.getAction()) && !i.getBooleanExtra("isProifile", true)));
	}

	@Test
	public void roomHistoryOffersActions() {
		HistoryListAvtivity history = Robolectric.buildActivity(HistoryListAvtivity.class).setup().get();
		assertEquals("Chat Room History", history.getTitle().toString());
		// The room is added straight to the list; tapping it opens the action dialog, and the
		// first item returns the room name as the result.
		history.hist.add("room1");
		history.refreshHistList();
		shadowOf(history.getListView()).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enter Room", shadowOf(dialog).getItems()[0].toString());
		assertEquals("Delete", shadowOf(dialog).getItems()[1].toString());
		assertEquals("Cancel", shadowOf(dialog).getItems()[2].toString());
		shadowOf(dialog).clickOnItem(0);
		assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
		assertEquals("room1", shadowOf(history).getResultIntent().getStringExtra("roomname"));
	}
}
