/*
 * Holds one call-history row, filled from a query cursor by column name or written out by
 * CallListDao.insert. Fields keep their defaults when the cursor lacks the matching column.
 */
package me.freecall.callindia.calllist;

import android.database.Cursor;

public class CallRecord {

	public int type = 1;
	public String uid = "";
	public String oppNumber = "";
	public String countryCode = "";
	public String countryName = "";
	public int state = -1;
	public int code = 0;
	public int callTime = 0;
	public long occurTimestamp = 0;

	public CallRecord() {
	}
	
	/**
	 * Columns are matched by name rather than position, so any projection order works. Unmatched
	 * columns such as createtime are skipped.
	 */
	public void readFrom(Cursor cursor) {
		for(int i = 0; i < cursor.getColumnCount(); i ++) {
			String fname = cursor.getColumnName(i);
			if(fname.equals("type")) {
				type = cursor.getInt(i);
			}
			else if(fname.equals("uid")) {
				uid = cursor.getString(i);
			}
			else if(fname.equals("oppnumber")) {
				oppNumber = cursor.getString(i);
			}
			else if (fname.equals("state")) {
				state = cursor.getInt(i);
			}
			else if(fname.equals("code")) {
				code = cursor.getInt(i);
			}
			else if(fname.equals("call_time")) {
				callTime = cursor.getInt(i);
			}
			else if(fname.equals("occur_timestamp")) {
				occurTimestamp = cursor.getLong(i);
			}
			else if(fname.equals("ccode")) {
				countryCode = cursor.getString(i);
			}
			else if(fname.equals("cname")) {
				countryName = cursor.getString(i);
			}
		}
	}
}
