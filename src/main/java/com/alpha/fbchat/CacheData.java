/*
 * Keeps process-wide caches. Avatar bitmaps are stored by the part of a user id before '@'. A
 * queue holds the names whose avatars still need loading, and each name is queued at most once.
 * The class also turns typed smileys into emoji, inflates and updates the count badges of action
 * bar tabs, and fetches a bitmap over HTTP, returning null on any failure.
 */
package com.alpha.fbchat;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Avatars by bare user name, the queue of avatars still to load, smiley conversion and the tab
 * views of the contact list.
 */
public class CacheData {
	public static Map<String, Bitmap> avaters = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * Its own lock also guards queued, so the check and the add stay together.
	 */
	static final LinkedList<String> pending = new LinkedList<String>();
	/** Every name ever queued, so that each avatar is asked for once. */
	static final Set<String> queued = new HashSet<String>();

	/** Typed smileys and the emoji they become; longer ones first. */
	private static final String[][] SMILEYS = {
			{ ":-)", "\uD83D\uDE0A" }, { ":)", "\uD83D\uDE0A" },
			{ ":-(", "\uD83D\uDE1E" }, { ":'(", "\uD83D\uDE22" }, { ":(", "\uD83D\uDE1E" },
			{ ";-)", "\uD83D\uDE09" }, { ";)", "\uD83D\uDE09" },
			{ ":-D", "\uD83D\uDE03" }, { ":D", "\uD83D\uDE03" },
			{ ":-P", "\uD83D\uDE1B" }, { ":P", "\uD83D\uDE1B" }, { ":p", "\uD83D\uDE1B" },
			{ ":-O", "\uD83D\uDE2E" }, { ":O", "\uD83D\uDE2E" }, { ":o", "\uD83D\uDE2E" },
			{ ":-*", "\uD83D\uDE18" }, { ":*", "\uD83D\uDE18" },
			{ "<3", "\u2764" } };

	/**
	 * 'bob@localhost/Smack' gives 'bob'; a string with no '@', or one starting with '@', is
	 * returned unchanged.
	 */
	static String bareName(String user) {
		return user.indexOf('@') > 0 ? user.substring(0, user.indexOf('@')) : user;
	}

	public static Bitmap getCachedAvatar(String user) {
		Bitmap bmp = avaters.get(bareName(user));
		// Users with no loaded bitmap fall back to the shared empty avatar.
		return bmp == null ? CBApplication.emptyAvater : bmp;
	}

	public static void addUserToLoadAvater(String user) {
		String name = bareName(user);
		synchronized (pending) {
			// A name that is already cached, or was ever queued, is skipped, so once polled it is
			// not queued again even if its load gave nothing.
			if (!avaters.containsKey(name) && queued.add(name)) {
				pending.add(name);
			}
		}
	}

	public static boolean havePendingJid() {
		synchronized (pending) {
			return !pending.isEmpty();
		}
	}

	public static String getNextPendingJid() {
		synchronized (pending) {
			return pending.poll();
		}
	}

	/**
	 * Replaces in table order, so ':-)' is converted before ':)' could match its tail; matches
	 * inside words are replaced too, e.g. 'a:)b' becomes 'a', the emoji, then 'b'.
	 */
	public static String getSmiledText(String body) {
		for (String[] smiley : SMILEYS) {
			body = body.replace(smiley[0], smiley[1]);
		}
		return body;
	}

	public static View renderTabView(Context context, CharSequence title, int count) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_badge, null);
		((TextView) view.findViewById(R.id.tab_text)).setText(title);
		updateBadge(view, count);
		return view;
	}

	public static void updateTabBadge(ActionBar.Tab tab, int count) {
		updateBadge(tab.getCustomView(), count);
	}

	static void updateBadge(View tabView, int count) {
		TextView badge = (TextView) tabView.findViewById(R.id.tab_badge);
		badge.setText(String.valueOf(count));
		// A count of zero or less hides the badge, though its text is still set.
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public static Bitmap readBitmapFromNetwork(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Ten-second limits on connecting and on reading; a timeout throws and ends in the
			// null return.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
