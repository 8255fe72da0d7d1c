/*
 * Holds one roster entry's user string, its display name and a status code from CBContactList,
 * which starts as offline. setPresence reads the roster's presence for that user and maps it:
 * missing or unavailable becomes offline, dnd becomes busy, away or xa becomes away, and any other
 * available mode becomes available. getStatusDrawableId turns that code into a presence icon.
 */
package com.alpha.fbchat;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Presence;

/**
 * A contact of the roster with its display name and presence.
 */
public class CBRoster {
	String user;
	String displayName;
	int status = CBContactList.STATUS_OFFLINE;

	public CBRoster(String user, boolean isRoom) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setDisplayMame(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayMame() {
		return displayName;
	}

	public void setPresence(Roster roster) {
		Presence p = roster.getPresence(user);
		if (p == null || !p.isAvailable()) {
			status = CBContactList.STATUS_OFFLINE;
		} else if (p.getMode() == Presence.Mode.dnd) {
			status = CBContactList.STATUS_BUSY;
		} else if (p.getMode() == Presence.Mode.away || p.getMode() == Presence.Mode.xa) {
			status = CBContactList.STATUS_AWAY;
		} else {
			status = CBContactList.STATUS_AVAILABLE;
		}
	}

	public int getStatus() {
		return status;
	}

	public int getStatusDrawableId() {
		switch (status) {
		case CBContactList.STATUS_AVAILABLE:
			return R.drawable.presence_online;
		case CBContactList.STATUS_BUSY:
			return R.drawable.presence_dnd_small;
		case CBContactList.STATUS_AWAY:
			return R.drawable.presence_away_small;
		default:
			return R.drawable.presence_offline;
		}
	}
}
