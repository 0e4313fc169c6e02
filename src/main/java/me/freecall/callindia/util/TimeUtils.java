/*
 * Turns timestamps and durations into short display strings and compares calendar days, all in the
 * device's default time zone. The am/pm and duration unit labels come from string resources, while
 * month names and ordinal suffixes are fixed English text.
 */
package me.freecall.callindia.util;

import android.content.Context;

import java.util.Calendar;

import net.whatscall.shadowcall.R;

public class TimeUtils {
	public static String formatTimestamp(long timestamp, Context context) {
		Calendar sourceTime = Calendar.getInstance();
		sourceTime.setTimeInMillis(timestamp);
		Calendar nowTime = Calendar.getInstance();
		String timeString = "";
		// A timestamp from today shows its time; any other day, including one in another year,
		// shows the month and the ordinal day without the year.
		if (sourceTime.get(Calendar.YEAR) == nowTime.get(Calendar.YEAR)
				&& sourceTime.get(Calendar.MONTH) == nowTime.get(Calendar.MONTH)
				&& sourceTime.get(Calendar.DAY_OF_MONTH) == nowTime
						.get(Calendar.DAY_OF_MONTH)) {
			int hour = sourceTime.get(Calendar.HOUR_OF_DAY);
			// Hours 13 to 23 are shifted down by 12, e.g. 15:30 becomes the pm string then "3:30";
			// hours 12 and below use the am string with the hour unchanged.
			if (hour > 12) {
				timeString = context.getString(R.string.time_pm) + " " + (hour - 12) + ":"
						+ sourceTime.get(Calendar.MINUTE);
			} else {
				timeString = context.getString(R.string.time_am) + " " + hour + ":"
						+ sourceTime.get(Calendar.MINUTE);
			}
		} else {
			timeString = monthName(sourceTime.get(Calendar.MONTH) + 1) + " "
					+ ordinalSuffix(sourceTime.get(Calendar.DAY_OF_MONTH));
		}
		return timeString;
	}

	public static String monthName(int month) {
		String monthString = "";
		// The month must be 1-based; a value outside 1–12 returns an empty string.
		switch (month) {
		case 1:
			monthString = "Jan";
			break;
		case 2:
			monthString = "Feb";
			break;
		case 3:
			monthString = "Mar";
			break;
		case 4:
			monthString = "Apr";
			break;
		case 5:
			monthString = "May";
			break;
		case 6:
			monthString = "Jun";
			break;
		case 7:
			monthString = "Jul";
			break;
		case 8:
			monthString = "Aug";
			break;
		case 9:
			monthString = "Sep";
			break;
		case 10:
			monthString = "Oct";
			break;
		case 11:
			monthString = "Nov";
			break;
		case 12:
			monthString = "Dec";
			break;
		}
		return monthString;
	}

	public static String ordinalSuffix(int day) {
		String result = "";
		// Days outside 1–31 give an empty string.
		if(day == 1 || day == 21 || day == 31) {
			result = day + "st";
		} else if(day == 2 || day == 22) {
			result = day + "nd";
		} else if(day == 3 || day == 23) {
			result = day + "rd";
		} else if((day >= 4 && day <= 20) || (day >= 24 && day <= 30)) {
			result = day + "th";
		}
		return result;
	}
	
	public static String formatDuration(int durationSecond, Context context) {
		String relShort = "";
		// For 3725 seconds, hour 1, minute 2 and second 5 are each followed by their short
		// resource label; under a minute only seconds show, and under an hour a zero second part
		// is left out.
		int hour = durationSecond / 3600;
		int minute = (durationSecond % 3600) / 60;
		int second = durationSecond % 60;
		if (durationSecond < 60) {
			relShort = second + " " + context.getString(R.string.time_second);
		} else if (durationSecond < 3600) {
			relShort = minute + " " + context.getString(R.string.time_minute);
			if (second != 0) {
				relShort += " " + second + " " + context.getString(R.string.time_second);
			}
		} else {
			relShort = hour + context.getString(R.string.time_hour_short) + " " + minute
					+ context.getString(R.string.time_minute_short) + " " + second
					+ context.getString(R.string.time_second_short);
		}
		return relShort;
	}
	
	public static String getTodayDateKey() {
		Calendar calendar = Calendar.getInstance();
		// The month is made 1-based, and no part is zero-padded.
		return calendar.get(Calendar.YEAR) + "_" + (calendar.get(Calendar.MONTH) + 1) + "_"
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	public static String formatElapsed(long elapsedMillis, boolean showHourOnZero) {
        // For 3,725,000 ms: hours 1, remainder 125,000, minutes 2, seconds 5, giving "01:02:05";
        // with zero hours and showHourOnZero false the result is only minutes and seconds. Seconds
        // are truncated, not rounded.
        int hours = (int)(elapsedMillis / 3600000L);
        long remainder = elapsedMillis % 3600000L;
        int minutes = (int)(remainder / 60000L);
        int seconds = (int)(remainder % 60000L / 1000L);
        if (hours == 0 && !showHourOnZero) {
            return String.format("%02d:%02d", minutes, seconds);
        }
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	public static String formatElapsed(long elapsedMillis) {
		return formatElapsed(elapsedMillis, false);
	}

	public static int getCurrentHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	public static boolean isSameDay(long time1, long time2) {
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTimeInMillis(time1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeInMillis(time2);
		int year1 = calendar1.get(Calendar.YEAR);
		int day1 = calendar1.get(Calendar.DAY_OF_YEAR);
		int year2 = calendar2.get(Calendar.YEAR);
		int day2 = calendar2.get(Calendar.DAY_OF_YEAR);
		// Compares the year and the day of the year, so two instants match only within the same
		// local calendar day.
		return year1 == year2 && day1 == day2;
	}

}
