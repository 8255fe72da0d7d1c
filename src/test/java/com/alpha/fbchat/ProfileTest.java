/*
 * Covers the contact profile screen and the user's own profile editor, both with alice logged in.
 * ProfileView is built from an intent carrying the user, status drawable, chat id and display
 * name, and its avatar comes from the static CacheData.avaters map. Its fetch of the larger
 * network picture is made to fail through a refusing proxy. ProfileEdit is driven through the
 * status picker and through the pick, crop and upload chain, where each step's result intent is
 * fed back by hand with receiveResult. The uploaded picture is then read back through bob's
 * connection as alice's VCard.
 */
package com.alpha.fbchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J9 and J10: a contact's profile and the user's own. */
public class ProfileTest extends AppTest {

	/**
	 * Unwraps the bitmap an ImageView shows; it throws ClassCastException if the drawable is not a
	 * BitmapDrawable.
	 */
	static Bitmap shown(ImageView iv) {
		return ((BitmapDrawable) iv.getDrawable()).getBitmap();
	}

	@Test
	public void profileViewShowsContactPictureAndOpensChat() {
		logIn("alice");
		Bitmap cached = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		// The bitmap is cached before the screen is built, so assertSame below proves the screen
		// shows this very object.
		CacheData.avaters.put("bob", cached);
		Intent intent = new Intent(app, ProfileView.class).putExtra("USER", "bob")
				.putExtra("STATUS", R.drawable.presence_online)
				.putExtra("CHATID", "bob@localhost/Smack").putExtra("DISPLAYNAME", "Bob Jones");
		ProfileView profile = Robolectric.buildActivity(ProfileView.class, intent).setup().get();
		assertEquals("Bob Jones", ((TextView) profile.findViewById(R.id.tvUserName)).getText());
		assertEquals(R.drawable.presence_online, shadowOf(((ImageView) profile
				.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId());
		assertSame(cached, shown(profile.avatar));

		// The network picture can't be reached (a proxy that refuses): the cached one stays.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		try {
			profile.findViewById(R.id.llPhoto).performClick();
			ProfileView.AvatarDialog big = (ProfileView.AvatarDialog) ShadowDialog.getLatestDialog();
			assertTrue(big.isShowing());
			// The progress bar turning INVISIBLE marks the end of the fetch; after the failure the
			// dialog still shows the cached bitmap.
			idleUntil("picture", () -> big.pb.getVisibility() == View.INVISIBLE);
			assertSame(cached, shown(big.iv));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}

		profile.findViewById(R.id.butChat).performClick();
		Intent chat = shadowOf(profile).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob@localhost/Smack", chat.getStringExtra("USER"));
		// Opening the chat also registers a chat under the full address in CBApplication.
		assertTrue(CBApplication.getChat("bob@localhost/Smack") != null);
	}

	@Test
	public void profileEditChangesStatusAndUploadsCroppedPhoto() throws Exception {
		// Bob connects before alice logs in, and he is used later to watch alice's presence and to
		// read her VCard.
		XMPPConnection bob = peer("bob", Presence.Mode.available);
		logIn("alice");
		Intent intent = new Intent(app, ProfileEdit.class).putExtra("USER", "alice");
		ProfileEdit edit = Robolectric.buildActivity(ProfileEdit.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		edit.findViewById(R.id.llStatus).performClick();
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Change Status", shadowOf(status).getTitle().toString());
		// Item 1 is away: it sets CURR_STATUS to STATUS_AWAY and stores 1 under status, where 3 is
		// only the default read when nothing is stored.
		shadowOf(status).clickOnItem(1);
		assertEquals(CBContactList.STATUS_AWAY, CBContactList.CURR_STATUS);
		assertEquals(1, app.getSharedPreferences("savedValues", 0).getInt("status", 3));
		assertEquals(R.drawable.presence_away_small,
				shadowOf(edit.myStatus.getDrawable()).getCreatedFromResId());
		// The presence change must travel to bob through the server, so the test polls instead of
		// checking at once.
		idleUntil("away for bob", () -> bob.getRoster().getPresence("alice@localhost")
				.getMode() == Presence.Mode.away);

		// The picked image: a 100x60 picture that the media provider hands over.
		File picture = new File(app.getCacheDir(), "picked.png");
		ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "png", picture);
		Uri uri = Uri.parse("content://picker.test/images/7");
		// The resolver serves both a stream and a cursor for the same URI; the cursor returns
		// index 0 for any column and the file's path for any string, so any column the code
		// queries yields the file location.
		shadowOf(edit.getContentResolver()).registerInputStream(uri, new FileInputStream(picture));
		shadowOf(edit.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return 0;
			}

			public String getString(int column) {
				return picture.getPath();
			}

			public void close() {
			}
		});
		edit.findViewById(R.id.llPhoto).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result is handed back as a gallery would return it; the activity then starts
		// the crop screen for a result.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

		Intent cropIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		// The crop stub finishes inside setup(), so its result is ready at once.
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Bitmap cropped = BitmapFactory.decodeFile(cropIntent.getStringExtra("image-path"));
		// The 100x60 picture comes back as 64x64: in the stub a 1:1 aspect first tries a 100-pixel
		// height, falls back to 60x60 centred at x 20, and scales that to a 64x64 output.
		assertEquals(64, cropped.getWidth());
		assertEquals(64, cropped.getHeight());
		shadowOf(edit).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		// The upload is finished when the edit screen's progress dialog closes.
		idleUntil("upload", () -> !edit.dialog.isShowing());

		Bitmap mine = CacheData.avaters.get("alice");
		assertSame(mine, shown(edit.avatar));
		VCard card = new VCard();
		card.load(bob, "alice@localhost");
		// The avatar in bob's copy of alice's VCard must equal the bytes readImageBytes makes from
		// the cached bitmap.
		assertArrayEquals(edit.readImageBytes(mine), card.getAvatar());

		edit.avatar.performClick();
		Dialog big = ShadowDialog.getLatestDialog();
		assertTrue(big instanceof ProfileEdit.AvatarDialog && big.isShowing());
	}
}
