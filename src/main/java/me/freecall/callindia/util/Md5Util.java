/*
 * Returns the MD5 of a string as lowercase hex, taking the string's bytes in the platform default
 * charset, or returns "" when MD5 is unavailable.
 */
package me.freecall.callindia.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	public static String md5(String input) {
		String md5 = "";
		try {
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			digest.update(input.getBytes());
			byte messageDigest[] = digest.digest();

			// OR-ing in 0xFFFFFF00 forces eight hex digits, e.g. byte 0x0A gives "ffffff0a", and
			// substring(6) keeps "0a".
			for (int i = 0; i < messageDigest.length; i++) {
				// two hex digits per byte
				String h = Integer.toHexString(0xFF & messageDigest[i] | 0xFFFFFF00).substring(6);
				md5 += h;
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5;
	}
}
