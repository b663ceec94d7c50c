/*
 * Static checks for blank strings and masking of phone numbers.
 */
package com.mitano.btfinder.util;

public class StringUtils {

	public static boolean isEmptyOrNull(String str) {
		// A string of only whitespace counts as empty, so "  " returns true.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 隐藏手机号中间四位: 13812345678 -> 138****5678
	 */
	public static String hidePhone(String phone) {
		// Any value that is not exactly 11 characters long, including null, is returned unchanged.
		if (phone == null || phone.length() != 11) {
			return phone;
		}
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}
}
