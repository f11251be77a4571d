package com.veldero.reader.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringCodec {
	/**
	 * Returns the lowercase hex MD5 digest of the UTF-8 bytes of the input.
	 * 
	 * @param input
	 *            the text to hash
	 * @return the MD5 hex string
	 */
	public static String md5(String input) {
		if (input == null) {
			throw new NullPointerException("Argument is null.");
		}

		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}

		byte[] inputBytes = null;
		try {
			inputBytes = md5.digest(input.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int val = 0;
		byte[] digestHexBytes = new byte[32];
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };

		int index = 0;
		// two hex digits per digest byte, high nibble first
		for (int i = 0; i < 16; i++) {
			byte curByte = inputBytes[i];
			// The mask maps the signed byte to 0..255; for example, byte -1 becomes 255, which is
			// written as "ff".
			val = ((int) curByte) & 0xff;
			digestHexBytes[index++] = (byte) hexDigits[val >>> 4 & 0x0f];
			digestHexBytes[index++] = (byte) hexDigits[val & 0x0f];
		}

		return new String(digestHexBytes);
	}

	
	/**
	 * Prepends the whole sPad each time, so a longer pad can overshoot: padLeft("7", 4, "00")
	 * gives "00007".
	 */
	public static String padLeft(String sMsg,int nLength,String sPad){
		String sval  = sMsg;
		while (sval.length() < nLength){
			sval = sPad + sval;
		}
		return sval;
	}

	/**
	 * The literal strings "null" and "NULL" also count as empty.
	 */
	public static boolean isNullOrEmpty(String sValue) {
		boolean blnEmpty = false;
		if (null == sValue || sValue.equals("") || sValue.equals("null")
				|| sValue.equals("NULL")) {
			blnEmpty = true;
		}
		return blnEmpty;
	}

	private static String HEX_CHARS = "0123456789ABCDEF";

	/**
	 * Turns each nine-character "%eX%XX%XX" group into one character from three UTF-8 bytes. The
	 * input is lower-cased first, so the rest of the text comes back lower-case. Null input gives
	 * the text "null".
	 */
	public static String decodeEscapes(final String s) {
		String rv = new String("");
		if (s == null || s.length() <= 0)
			return rv + s;

		String sss = s.toLowerCase();
		int i = sss.indexOf("%e");
		if (i == -1)
			return sss;

		String sInput = sss;
		while (i != -1) {
			rv += sInput.substring(0, i);
			String sEscape = sInput.substring(i, sInput.length());
			// If fewer than nine characters remain, decoding ends and that tail is dropped.
			if (sEscape == "" || sEscape.length() < 9) {
				return rv;
			}
			rv += decodeEscapedChunk(sEscape.substring(0, 9));
			sInput = sEscape.substring(9, sEscape.length());
			i = sInput.indexOf("%e");
		}
		rv += sInput;

		return rv;
	}

	public static boolean hasEscapes(final String s) {
		String sss = s.toLowerCase();
		int i = sss.indexOf("%");
		String sTest = sss;
		// Only the first % is inspected. With fewer than nine characters from it on, the whole
		// string is tested.
		if (i != -1 && sss.length() - i >= 9)
			sTest = sss.substring(i, i + 9);
		return StringCodec.isSpecialEscape(sTest);
	}

	/**
	 * A file name for what the URL points at: the MD5 of the whole URL, so URLs that end alike
	 * don't collide, plus the extension of its last segment.
	 */
	public static String toFileName(final String url) {
		String name = lastPathSegment(url);
		int dot = name.lastIndexOf('.');
		return md5(url) + (dot >= 0 ? name.substring(dot) : "");
	}

	public static String lastPathSegment(final String s) {
		String[] ss = s.split("/");
		return ss[ss.length - 1];
	}

	private static String decodeEscapedChunk(final String s) {
		String schunk = s;

		// A chunk that is not an escape is kept unchanged.
		if (isSpecialEscape(s)) {
			byte[] bPiece = new byte[3];

			// Subtracting 0x100 gives the same byte as the cast alone; for example, "e4" (228)
			// becomes -28.
			bPiece[0] = (byte) (Integer.parseInt(s.substring(1, 3), 16) - 0x100);
			bPiece[1] = (byte) (Integer.parseInt(s.substring(4, 6), 16) - 0x100);
			bPiece[2] = (byte) (Integer.parseInt(s.substring(7, 9), 16) - 0x100);

			try {
				schunk = new String(bPiece, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				schunk = null;
			}
		}

		return schunk;
	}

	/**
	 * Records the position after each %, then -1 when no more are found. "147-1" means % sits
	 * exactly at 0, 3 and 6, as in "%e4%b8%ad".
	 */
	private static boolean isSpecialEscape(final String s) {
		String indexList = "";
		if (s.startsWith("%e")) {
			int i = 0;
			while (i != -1) {
				i = s.indexOf("%", i);
				if (i != -1)
					++i;
				indexList += String.valueOf(i);
			}
		}

		return indexList.equals("147-1");
	}

}
