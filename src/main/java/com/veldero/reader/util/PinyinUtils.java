/*
 * Turns each character in the range U+4E00 to U+9FA5 into its first pinyin reading from pinyin4j,
 * in lowercase, without tones, with ü written as "v". Every other char is copied unchanged, so
 * mixed text keeps its punctuation, Latin letters and digits.
 */
package com.veldero.reader.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Converts Chinese characters to pinyin; other characters are kept as they are.
 */
public final class PinyinUtils {
	public static String ENCODING = "GBK";
	public static String DEFAULT_ENCODING = "GBK";

	public static String toPinyin(String source) {
		String aStr = "";
		char[] srcStr = source.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);

		for (int i = 0, len = srcStr.length; i < len; i++) {
			String srcStrVal = Character.toString(srcStr[i]);
			try {
				// Characters are tested one char at a time. A surrogate pair becomes two chars
				// outside the range and passes through unchanged.
				if (srcStrVal.matches("[\\u4E00-\\u9FA5]+")) { 
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(srcStr[i], defaultFormat);
					// For a character with several readings, only the first string that pinyin4j
					// returns is used.
					aStr += temp[0];
				} else
					aStr += Character.toString(srcStr[i]);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
				// On a format error, conversion stops and the text converted so far is returned.
				break;
			}
		}

		return aStr;
	}
}
