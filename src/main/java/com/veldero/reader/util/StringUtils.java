package com.veldero.reader.util;

import android.app.Activity;

import java.util.List;

public class StringUtils extends Activity {
	/**
	 * Text is trimmed, and signs are ignored only for the digit check. For example, "-42" gives
	 * -42, while "4a", "4-2", "--4", "" or null, or a number beyond int, give intDefault.
	 */
	public static Integer toInteger(String intText, Integer intDefault) {
		boolean blnInt = false;
		if (intText != null) {
			intText = intText.trim();
			String ckValue = intText
					.replace("+", "").replace("-", "");
			char[] ckValueChar = null;
			if (!StringUtils.isBlank(ckValue)) {
				ckValueChar = ckValue.replace("+", "").replace("-", "")
						.toCharArray();
				int i = 0;
				blnInt = true;

				for (i = 0; i < ckValueChar.length; i++) {
					if (!Character.isDigit(ckValueChar[i])) {
						blnInt = false;
						break;
					}
				}
			}
			if (blnInt) {
				try {
					intDefault = Integer.parseInt(intText);
				} catch (NumberFormatException e) {
				}
			}
		}
		return intDefault;
	}

	/**
	 * Checks if a String is not empty (""), not null and not whitespace only.
	 * 
	 * @param str
	 *            the String to check, may be null
	 * @return <code>true</code> if the String is not empty and not null and not
	 *         whitespace
	 */
	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * A list whose only element is null counts as empty, just like a null or empty list.
	 */
	public static boolean isNotEmpty(List values) {
		boolean blnEmpty = false;
		if (null == values || values.isEmpty()
				|| (values.size() == 1 && values.get(0) == null)) {
			blnEmpty = true;
		}
		return !blnEmpty;
	}

	/**
	 * Check if a String is whitespace, empty ("") or null.
	 * 
	 * @param str
	 *            the String to check, may be null
	 * @return <code>true</code> if the String is null, empty or whitespace
	 */
	private static boolean isBlank(String str) {
		return str == null || str.trim().equals("");
	}
}
