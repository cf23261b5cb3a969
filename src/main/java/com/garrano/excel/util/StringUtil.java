package com.garrano.excel.util;

public class StringUtil {

	/**
	 * True for a set, non-blank string.
	 */
	public static boolean isStrGood(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * The int in the text, or def when the text is null or not a number.
	 */
	public static int fixStrToInt(String str, int def) {
		if (!isStrGood(str)) {
			return def;
		}
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
