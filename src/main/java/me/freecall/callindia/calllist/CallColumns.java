/*
 * Supplies the column list that call-history queries read back.
 */
package me.freecall.callindia.calllist;

public class CallColumns {
	public static String columnNames() {
		return "type, uid, oppnumber, state, code, call_time, occur_timestamp, ccode, cname";
	}
}
