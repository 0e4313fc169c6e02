/*
 * Stores, lists and deletes call-history rows through one shared helper; each method opens the
 * database itself and closes it before returning. CallRecord carries a row in both directions:
 * insert copies its fields into columns, and queryByUid fills new records from a cursor.
 */
package me.freecall.callindia.calllist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CallListDao {
	protected CallListDbHelper helper;
	protected static CallListDao instance;

	/**
	 * Created on first call and reused after that; the Context passed on later calls is ignored.
	 */
	public static CallListDao getInstance(Context context) {
		if(instance == null) {
			instance = new CallListDao(context);
		}
		return instance;
	}

	/**
	 * Returns null until getInstance has run once.
	 */
	public static CallListDao getExisting() {
		return instance;
	}

	public CallListDao(Context context) {
		helper = new CallListDbHelper(context);
	}

	public void insert(CallRecord record) {
		SQLiteDatabase database = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("type", record.type);
		values.put("uid", record.uid);
		values.put("oppnumber", record.oppNumber);
		values.put("state", record.state);
		values.put("code", record.code);
		values.put("call_time", record.callTime);
		values.put("occur_timestamp", record.occurTimestamp);
		values.put("ccode", record.countryCode);
		values.put("cname", record.countryName);

		database.insert(CallListDbHelper.TABLE_NAME, null, values);
		database.close();
	}

	/**
	 * An empty uid returns null rather than an empty list. Otherwise the result holds at most 1000
	 * rows, newest first by the table's createtime default, which is never itself read into a
	 * record.
	 */
	public List<CallRecord> queryByUid(String uid) {
		if(uid.length() == 0) {
			return null;
		}
		SQLiteDatabase database = helper.getWritableDatabase();
		List<CallRecord> result = new ArrayList<CallRecord>();

		// The whole comma-joined column string is passed as one projection entry, so it lands
		// verbatim in the SELECT list.
		Cursor cursor = database.query(CallListDbHelper.TABLE_NAME, new String[] {CallColumns.columnNames()},
				"uid = ?", new String[] {uid},
				null, null, "createtime desc", "1000");
		while (cursor.moveToNext()) {
			CallRecord record = new CallRecord();
			record.readFrom(cursor);
			result.add(record);
		}
		cursor.close();
		database.close();
		return result;
	}

	public void deleteByNumber(String number, String countryCode) {
		SQLiteDatabase database = helper.getWritableDatabase();
		// With no country code, every row for that number is deleted, across all countries.
		if(countryCode == null || countryCode.length() == 0) {
			database.delete(CallListDbHelper.TABLE_NAME, "oppnumber=?", new String[]{number});
		}
		else {
			database.delete(CallListDbHelper.TABLE_NAME, "oppnumber=?" + " and ccode=?",
					new String[]{number, countryCode});
		}
		database.close();
	}
}
