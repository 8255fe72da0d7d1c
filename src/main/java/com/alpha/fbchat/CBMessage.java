package com.alpha.fbchat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One chat message, or the last message of a conversation in the chats tab. `user` is the bare
 * name of the contact the conversation is with, `from` the bare name of the sender.
 */
public class CBMessage {
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_SENT = 1;
	public static final int STATUS_ERROR = 2;

	String msg;
	String from;
	String user;
	long time = System.currentTimeMillis();
	long id;
	int unreadCount;
	String packetId;
	int status = STATUS_WAITING;

	public CBMessage(String msg, String from, String user) {
		this.msg = msg;
		this.from = from;
		this.user = user;
	}

	public String getMsg() {
		return msg;
	}

	public String getUser() {
		return user;
	}

	/**
	 * The contact's bare jid, the key of CBApplication.conChats.
	 */
	public String getJid() {
		return user + "@" + CBApplication.SERVICE;
	}

	public String getDisplayMsg() {
		return from + ":" + msg;
	}

	/**
	 * A room's status line has no sender.
	 */
	public boolean isRoomChatStatus() {
		return from == null || from.length() == 0;
	}

	public String getDateString() {
		return new SimpleDateFormat("MMM d, HH:mm").format(new Date(time));
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatusDrawable() {
		switch (status) {
		case STATUS_SENT:
			return R.drawable.msg_send;
		case STATUS_ERROR:
			return R.drawable.msg_error;
		default:
			return R.drawable.msg_waiting;
		}
	}
}
