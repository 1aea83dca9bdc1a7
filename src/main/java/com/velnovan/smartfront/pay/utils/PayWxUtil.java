/*
 * Produces random strings of lowercase ASCII letters and digits from one shared SecureRandom.
 */
package com.velnovan.smartfront.pay.utils;

import java.security.SecureRandom;

public class PayWxUtil {

	private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String getRandomStringByLength(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Each character is picked uniformly from 36; a length of 0 or less gives "".
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
