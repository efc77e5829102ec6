/*
 * Every public method goes through leadingNumber, which gives null when no number can be read;
 * each caller then puts its own default in place of the null.
 */
package com.belbetra.utils;

/**
 * Reads the leading integer of a text as C's atoi does: leading spaces, an optional sign, then
 * digits; "1,0" gives 1. Text without a leading number gives 0, or the default.
 */
public class CldNumber {

	public static int parseInt(String str) {
		return parseInt(str, 0);
	}

	public static int parseInt(String str, int def) {
		Long value = leadingNumber(str);
		// intValue keeps the low 32 bits, so an out-of-range number wraps instead of giving the
		// default: "4294967297" gives 1.
		return (null == value) ? def : value.intValue();
	}

	public static long parseLong(String str) {
		Long value = leadingNumber(str);
		return (null == value) ? 0 : value;
	}

	public static short parseShort(String str, short def) {
		Long value = leadingNumber(str);
		return (null == value) ? def : value.shortValue();
	}

	private static Long leadingNumber(String str) {
		if (null == str) {
			return null;
		}
		int start = 0;
		int len = str.length();
		while (start < len && Character.isWhitespace(str.charAt(start))) {
			start++;
		}
		int end = start;
		if (end < len && (str.charAt(end) == '-' || str.charAt(end) == '+')) {
			end++;
		}
		int digits = end;
		while (end < len && str.charAt(end) >= '0' && str.charAt(end) <= '9') {
			end++;
		}
		// No digits after the optional sign, as in "-x" or "", leaves end equal to digits and
		// yields null.
		if (end == digits) {
			return null;
		}
		try {
			// The substring starts before the sign, so "-12" parses as -12. More than a long can
			// hold throws here and becomes null.
			return Long.parseLong(str.substring(start, end));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
