/*
 * Small string helpers for empty checks, email and phone validation, and number and file-size
 * formatting.
 */
package me.freecall.callindia.util;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	public static boolean isEmpty(String text) {
		return (text == null || text.length() == 0);
	}
	public static boolean isValidEmail(String email) {
		if (email == null || email.length() <= 2) return false;
		String pattern = "\\w+@\\w+((\\.\\w+)+)$";
	    Pattern p = Pattern.compile(pattern);
	    Matcher m = p.matcher(email);
	    return m.matches();
	}

	public static boolean isValidPhone(String phone) {
		if (phone == null || phone.length() <= 7) return false;
		String pattern = "^[0-9]{8}$";
	    Pattern p = Pattern.compile(pattern);
	    Matcher m = p.matcher(phone);
	    return m.matches();
	}
	
	public static String formatCount(int count) {
		// Groups thousands with the default locale's separator, e.g. 1234567 becomes "1,234,567"
		// in English locales.
		DecimalFormat df = new DecimalFormat("#,###");
		return df.format(count);
	}
	
	public static String formatFileSize(double fileSize) {
		// Each step divides by 1024 to choose the unit, e.g. 1536 gives "1.50 KB" and 500 gives
		// "500 Byte".
		double calculateFileSize = fileSize / 1024;
		if (calculateFileSize < 1) {
			return new DecimalFormat("0").format(fileSize) + " Byte";
		}
		calculateFileSize = calculateFileSize / 1024;
		if (calculateFileSize < 1) {
			return new DecimalFormat("0.00").format(fileSize / 1024) + " KB";
		}
		calculateFileSize = calculateFileSize / 1024;
		if (calculateFileSize < 1) {
			return new DecimalFormat("0.00").format(fileSize / (1024 * 1024))
					+ " MB";
		}
		return new DecimalFormat("0.00").format(fileSize / (1024 * 1024 * 1024))
				+ " GB";
	}
}
