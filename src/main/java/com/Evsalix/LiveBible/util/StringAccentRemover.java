package com.Evsalix.LiveBible.util;

import java.text.Normalizer;

/**
 * Strips diacritics one character for one character, so offsets into the stripped text match
 * the original.
 */
public class StringAccentRemover {

	public static char removeAccent(char c) {
		if (c < 0x80) {
			return c;
		}
		String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		return decomposed.charAt(0);
	}

	public static String removeAccents(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text);
		removeAccents(sb);
		return sb.toString();
	}

	public static void removeAccents(StringBuilder text) {
		for (int i = 0; i < text.length(); i++) {
			text.setCharAt(i, removeAccent(text.charAt(i)));
		}
	}
}
