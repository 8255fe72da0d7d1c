/*
 * Creates and opens the SQLite file that holds chat history as a single table, and exposes its
 * column names as constants for queries.
 */
package com.alpha.fbchat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	public static final String TABLE_CHAT_HISTORY = "chat_history";
	/**
	 * The create statement writes _id literally, so changing this constant alone would not rename
	 * the column.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USER_NAME = "user_name";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_UNREAD = "unread";
	public static final String COLUMN_SEND_STATUS = "send_status";
	public static final String COLUMN_FROM = "msg_from";
	public static final String COLUMN_ACCOUNT = "account";
	/**
	 * This column is declared not null, so every stored row must have a packet id.
	 */
	public static final String COLUMN_PACKET_ID = "packet_id";
	public static final String COLUMN_DATE = "msg_date";

	private static final String DATABASE_NAME = "chat_history.db";
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String TABLE_CREATE = "create table "
			+ TABLE_CHAT_HISTORY
			+ "(_id integer PRIMARY KEY autoincrement, "
			+ COLUMN_USER_NAME
			+ " text not null, "
			+ COLUMN_MESSAGE
			+ " text  not null,"
			+ COLUMN_UNREAD
			+ " integer, "
			+ COLUMN_SEND_STATUS
			+ " integer, "
			+ COLUMN_FROM
			+ " text  not null,"
			+ COLUMN_ACCOUNT
			+ " text  not null,"
			+ COLUMN_PACKET_ID
			+ " text  not null,"
			+ COLUMN_DATE
					+ " DATETIME);";

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_HISTORY);
		 onCreate(db);
	}
}
