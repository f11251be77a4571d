package com.veldero.reader.util;

/**
 * Converts Chinese characters to pinyin; other characters are kept as they are.
 */
public final class PinyinUtils {
	public static String ENCODING = "GBK";
	public static String DEFAULT_ENCODING = "GBK";

	public static String toPinyin(String source) {
		String aStr = "";
		char[] srcStr = source.toCharArray();
		a.a.a.a.b defaultFormat = new a.a.a.a.b();
		defaultFormat.a(a.a.a.a.a_2.b);
		defaultFormat.a(a.a.a.a.c.b);
		defaultFormat.a(a.a.a.a.d.b);

		for (int i = 0, len = srcStr.length; i < len; i++) {
			String srcStrVal = Character.toString(srcStr[i]);
			try {
				// Only U+4E00 to U+9FA5 is converted, and only the first reading in temp is used.
				if (srcStrVal.matches("[\\u4E00-\\u9FA5]+")) { 
					String[] temp = a.a.a.c.a(srcStr[i], defaultFormat);
					aStr += temp[0];
				} else
					aStr += Character.toString(srcStr[i]);
			} catch (a.a.a.a.a.a_2 e) {
				// Conversion stops here and the text built so far is returned.
				e.printStackTrace();
				break;
			}
		}

		return aStr;
	}
}
