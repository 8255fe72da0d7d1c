/*
 * Stores chat messages in the SQLite table chat_history and serves them to the rest of the app
 * through static methods that share one database handle. An instance must be created and open()
 * called before any static method runs, since they all use the static db that open() assigns. Most
 * queries filter by the current account (CBApplication.USER) and by user_name. tryLoadingChat
 * fills CBApplication.conChats with one row per user name. getChats returns one user's messages
 * and removes those beyond CBApplication.MSG_LIMIT, then deletes them later on a shared Timer.
 */
package com.alpha.fbchat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryDS {
	
	/**
	 * Only the helper is created here; the static db stays unset until open() is called.
	 */
	public HistoryDS (Context context)
	{
		dbHelper = new DbHelper(context);
	}
	
	/**
	 * Reuses the shared handle while it is open, so repeated calls keep one connection; after
	 * close() the next call reopens it.
	 */
	public void open() throws SQLException {
		if (db == null || !db.isOpen())
			db = dbHelper.getWritableDatabase();
	}
	
	public void close()
	{
		// Closing through the helper closes the database it handed out, so static calls made
		// afterwards fail until open() runs again.
		dbHelper.close();
	}
	
	/**
	 * New rows start with send_status STATUS_WAITING and the current time in milliseconds.
	 * setMessageStatus later finds the row by packetID and account to change the status. Insert
	 * errors are printed and swallowed, so callers get no signal of failure.
	 */
	public static void addMessage(String msg,String user, String from, int unread,String packetID)
	{
		ContentValues values = new ContentValues();
		values.put("message", msg);
		values.put("user_name", user);
		values.put("msg_from",from);
		values.put("unread", unread);
		values.put("send_status", CBMessage.STATUS_WAITING);
		values.put("packet_id", packetID);
		values.put("msg_date", System.currentTimeMillis());
		values.put("account", CBApplication.USER);
		
		try {
			db.insert("chat_history", null, values);
		}catch (Exception e) {e.printStackTrace();}
		
		Log.i("addMessage", "message " + msg);
	}
	
	public static void deleteMessage(long id) {
		try {
		db.delete("chat_history", "_id = " + id , null);
		} catch (Exception e) {}
	}
	
	/**
	 * Removes every message with this user name for the current account only; rows of other
	 * accounts with the same user name stay.
	 */
	public static void deleteConvrsation(String user) {
		try {
			db.delete("chat_history", "user_name = ? AND account = ?",
		    		new String[] { String.valueOf(user), String.valueOf(CBApplication.USER) });
		} catch (Exception e) {}
	}
	
	// ids is a comma separated list of numeric row ids
	public static void deleteOldChats (String ids) {
		// The list is placed into the IN clause as given, e.g. "3, 7" yields DELETE FROM
		// chat_history WHERE _id IN (3, 7); any error is swallowed.
		try {
			db.execSQL(String.format("DELETE FROM chat_history WHERE _id IN (%s);", ids));
		} catch (Exception e) {}
	}
	
	static boolean isRoomExist (String room)
	{
		// Matches on user_name alone, across all accounts; a single row is enough to return true.
		Cursor cursor = db.query("chat_history", allColumnsChat, "user_name = ?", new String[] { String.valueOf(room) }, null, null, null);
		
		boolean b = (cursor != null && cursor.moveToFirst());
		
		cursor.close();
		
		return b;
	}
	
	public static void loadChat()
	{
		try {
		tryLoadingChat();
		}
		catch (Exception e) {
			Log.i("loadChat() erroe ", " error" +  e.getLocalizedMessage());
		}
	}
	
	
	public static void tryLoadingChat ()
	{
		// Clearing first means users with no rows left for this account drop out of the map.
		CBApplication.conChats.clear();
		// distinct plus groupBy on user_name yields one row per user name for the account, and
		// that row's values become the conversation's preview message, time and unread count.
		Cursor cursor = db.query(true, "chat_history", null, "account = ?",
    		new String[] { String.valueOf(CBApplication.USER) }, "user_name", null, null, null);
		
		// On an empty result the cursor is already after the last row, so the loop body never
		// runs.
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()) {
			String msg = cursor.getString(cursor.getColumnIndex("message"));
			String user = cursor.getString(cursor.getColumnIndex("user_name"));
			long time = cursor.getLong(cursor.getColumnIndex("msg_date"));
			String from = cursor.getString(cursor.getColumnIndex("msg_from"));
			long id = cursor.getInt(cursor.getColumnIndex("_id"));
			int unread =  cursor.getInt(cursor.getColumnIndex("unread"));
			
			CBMessage cm = new CBMessage(msg,from,user);
			cm.setTime(time);
			cm.setId(id);
			cm.setUnreadCount(unread);
			
			// Seeds the app's per-user unread tally from the stored flag before the message goes
			// into the map.
			CBApplication.initUnreadForUser(cm.getUser(), unread);
			
			CBApplication.conChats.put(cm.getJid(), cm);
			
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	public static void clearUnead (String user)
	{
		ContentValues values = new ContentValues();
		// Clears the flag on every row of this user for the current account, not just the newest
		// one.
		values.put("unread", 0);
		
		db.update("chat_history", values, "user_name = ? AND account = ?",
			new String[] { String.valueOf(user), String.valueOf(CBApplication.USER) });
	}
	
	public static void setUnead (String user)
	{
		ContentValues values = new ContentValues();
		// Sets the flag to 1 on every row of this user for the current account.
		values.put("unread", 1);

		db.update("chat_history", values, "user_name = ? AND account = ?",
			new String[] { String.valueOf(user), String.valueOf(CBApplication.USER) });
	}
	
	
	public static void setMessageStatus (String packetid,int status)
	{
		ContentValues values = new ContentValues();
		values.put("send_status", status);
		
		db.update("chat_history", values, "packet_id = ? AND account = ?",
			new String[] { String.valueOf(packetid), String.valueOf(CBApplication.USER) });
	}
	
	public static ArrayList<CBMessage> getChats (String user)
	{
		String selectQuery = "SELECT  * FROM chat_history WHERE "
	            + "user_name = ? AND " 
				+ "account = ?";
		
		ArrayList<CBMessage> chats = new ArrayList<CBMessage>();
		
		// No ORDER BY is given, so the list follows the order SQLite returns; the trimming below
		// removes from the front of that order.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(user), String.valueOf(CBApplication.USER) });
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()) {
			String msg = cursor.getString(cursor.getColumnIndex("message"));
			String from = cursor.getString(cursor.getColumnIndex("msg_from"));
			String packetId = cursor.getString(cursor.getColumnIndex("packet_id"));
			int send_status = cursor.getInt(cursor.getColumnIndex("send_status"));
			long time = cursor.getLong(cursor.getColumnIndex("msg_date"));
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			
			CBMessage cm = new CBMessage(msg,from,user);
			cm.setTime(time);
			cm.setId(id);
			cm.setPacketId(packetId);
			cm.setStatus(send_status);
			
			chats.add(cm);
			
			cursor.moveToNext();
		}
		cursor.close();
        
		
		// keep only the last 100 messages, the rest is deleted in the background
		if (chats.size() > CBApplication.MSG_LIMIT ) {
			ArrayList<Long> toDelete = new ArrayList<Long>();
			
			while (chats.size() > CBApplication.MSG_LIMIT)
			{
				CBMessage msg = chats.remove(0);
				
				toDelete.add(msg.getId());
			}
			
			// The delete runs 500 ms later on the Timer's own thread, using the shared static db,
			// so the caller is not blocked by it.
			timer.schedule(new deleteTask(toDelete), 500);
		}
		
		return chats;
	}
	
	/**
	 * Shared by all static methods and assigned only in open().
	 */
	private static SQLiteDatabase db;
	private static DbHelper dbHelper;
	
	/**
	 * Carries the ids collected by getChats into a Timer callback.
	 */
	public static class deleteTask extends TimerTask{

		ArrayList<Long> toDelete;
		
		public deleteTask(ArrayList<Long> toDelete)
		{
			this.toDelete = toDelete;
		}
		
		@Override
		public void run() {
			if (toDelete != null && toDelete.size()  > 0)
			{
				// Joins the ids with ", " into the IN-list form deleteOldChats expects, e.g. [12,
				// 15] becomes "12, 15".
				deleteOldChats(TextUtils.join(", ", toDelete));
				
				Log.i("DELETing", "DELETEed rows " + toDelete.size());
			}
			
		}
		
	}
	
	/**
	 * Columns read only by isRoomExist, which just needs to know whether any row exists.
	 */
	private static String[] allColumnsChat = { "_id",
		"user_name", "message","msg_date" };
	
	/**
	 * One Timer thread serves every delete, so scheduled tasks run one after another.
	 */
	private static Timer timer = new Timer();

}
