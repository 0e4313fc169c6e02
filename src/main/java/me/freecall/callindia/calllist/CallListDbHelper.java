/*
 * Creates and migrates the SQLite call table that CallListDao reads and writes. The version bump
 * to 2 drives onUpgrade, which rebuilds the table with the cname column.
 */
package me.freecall.callindia.calllist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.freecall.callindia.CallIndiaApplication;

public class CallListDbHelper extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "calllist.db";
	
	public static final String TABLE_NAME = "call";

	public CallListDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}
	
	protected void createTable(SQLiteDatabase db) {
		// createtime is filled by SQLite with the local time of insert; inserts never set it, and
		// queries sort on it.
		db.execSQL("create table " + TABLE_NAME + "(" +
				"createtime TimeStamp DEFAULT(datetime('now', 'localtime')), " +
				"type integer, " + 
				"uid varchar(16), " + 
				"oppnumber varchar(32), " + 
				"state integer, " + 
				"code integer, " +
				"call_time integer, " +
				"occur_timestamp timestamp, " +
				"ccode varchar(16), " +
				"cname varchar(128)" +
				")");
	}
	
	/**
	 * Renames the old table, recreates the current schema and copies the old rows across inside
	 * one transaction. SELECT * only lines up if the old table had every current column except
	 * cname, in the same order. The country name is then appended as a constant.
	 */
	protected void upgradeTable(SQLiteDatabase db) {
		String tmpTable = TABLE_NAME + "_temp";
		db.beginTransaction();
		db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + tmpTable);
		createTable(db);
		// old rows get a country name based on the app flavor
		db.execSQL("INSERT INTO " + TABLE_NAME + " SELECT *, \"" +
				(CallIndiaApplication.getFlavorCode() == 2 ? "Germany" : "India") +
				"\"" + " FROM " + tmpTable);
		db.execSQL("DROP TABLE " + tmpTable);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		upgradeTable(db);
	}
}
