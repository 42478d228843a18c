package com.Evsalix.LiveBible.util;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * String utility class. This class provides helper methods in order to
 * manipulate strings.
 */
public final class StringUtils {

	/**
	 * Utility classes, which are collections of static members, are not meant
	 * to be instantiated. Even abstract utility classes, which can be extended,
	 * should not have public constructors. For this reason, we declare a
	 * private constructor.
	 */
	private StringUtils() {
		// This is a Utility Class
	}

	/**
	 * Convert a hexadecimal digits string into a buffer of bytes. For example,
	 * when using <code>fromHex("48C301E7", 0, 4)</code> the return value will
	 * be the following byte buffer: <code>$48 $C3 $01 $E7</code>
	 * 
	 * @param strHex
	 *            The buffer of hexadecimal digits where the value will be
	 *            retrieved
	 * @param iStart
	 *            The index in the string where to start parsing
	 * @param iLen
	 *            The hexadecimal digits count. If set to 0, the parameter will
	 *            be disregarded
	 * @return A byte buffer that contains the converted values
	 */
	public static ByteBuffer fromHex(final CharSequence strHex, final int iStart, final int iLen) {
		// The end index is clamped to the string length, so a too-large iLen parses only to the
		// end of the text; iLen of 0 or less means "to the end".
		final int end = Math.min(iStart + (iLen > 0 ? iLen : strHex.length()), strHex.length());
		// Capacity is half the digit count, rounded down: "48C301E" (7 digits) gives 3 bytes. When
		// iLen is 0 and iStart is past 0, the buffer is larger than the bytes written.
		final ByteBuffer res = ByteBuffer.allocate((iLen > 0 ? iLen : strHex.length()) >> 1);

		// Digits are read in pairs, so an odd count in range makes charAt(index + 1) reach one
		// past the end and throw.
		for (int index = iStart, len = 0; index < end; index += 2) {
			// Absolute put leaves the buffer position at 0, so callers read from the start. A
			// non-hex digit gives -1 from Character.digit and a wrong byte, not an exception.
			res.put(len++, (byte) ((Character.digit(strHex.charAt(index), 16) << 4) + Character.digit(
					strHex.charAt(index + 1), 16)));
		}

		return res;
	}

	/**
	 * Utility method that returns the given time as a formatted string
	 * HH:MM:SS.t (t being tenths of a second)
	 * 
	 * @param ctx
	 *            A context
	 * @param ulMilliSec
	 *            A time value in milliseconds
	 * @return A time value as a formatted string
	 */
	public static String getTimestampAsString(final Context ctx, final long ulMilliSec) {
		// Hours are not wrapped at 24: 90061500 ms formats as "25:01:01.5".
		final long h = ulMilliSec / (60 * 60000L);
		long remain = ulMilliSec % (60 * 60000L);
		final long m = remain / 60000L;

		remain = remain % 60000L;
		final long s = remain / 1000L;

		remain = remain % 1000L;
		// Tenths are truncated, not rounded: 1999 ms formats as "00:00:01.9".
		final long t = remain / 100L;

		// The English locale keeps the digits ASCII whatever the device language.
		return String.format(Locale.ENGLISH, "%02d:%02d:%02d.%01d", h, m, s, t);
	}

	/**
	 * Utility method that joins the collection of objects to a single combined
	 * string (using the specified separator)
	 * 
	 * @param pCollection
	 *            collection of objects
	 * @param strSeparator
	 *            Separator that separates the strings
	 * @return A joined string
	 */
	public static String join(final Collection<?> pCollection, final String strSeparator) {
		final StringBuilder builder = new java.lang.StringBuilder();

		// A null collection yields an empty string, not an exception.
		if (pCollection != null) {
			final Iterator<?> iterator = pCollection.iterator();
			while (iterator.hasNext()) {
				builder.append(iterator.next());
				// Breaking after the last element keeps a trailing separator out: [a, b] with ","
				// gives "a,b".
				if (!iterator.hasNext()) {
					break;
				}
				builder.append(strSeparator);
			}
		}

		return builder.toString();
	}

	/**
	 * Utility method to create a list of string objects from a string using
	 * regex
	 * 
	 * @param strExpression
	 *            The string to split
	 * @param strSeparator
	 *            A regular expression used as separator
	 * @return A list of string objects
	 */
	public static List<String> split(final String strExpression, final String strSeparator) {

		final List<String> strList = new ArrayList<String>();
		// The separator is a regular expression, so "." or "|" must be escaped. Trailing empty
		// strings are dropped by String.split.
		final String[] strArray = strExpression.split(strSeparator);

		for (final String str : strArray) {
			strList.add(str);
		}
		return strList;
	}

	/**
	 * Convert a buffer of bytes into an array of hexadecimal digits string
	 * 
	 * @param buffer
	 *            The buffer of bytes where the value will be retrieved
	 * @param iStart
	 *            The index in the buffer where to start retrieving
	 * @param iLen
	 *            The bytes count to convert. If set to 0, the parameter will be
	 *            disregarded
	 * @return An array that contains the converted values
	 */
	public static StringBuffer toHex(final byte[] buffer, final int iStart, final int iLen) {
		String strTemp;
		final StringBuffer strHexa = new StringBuffer();
		// As in fromHex, the end index is clamped to the buffer and iLen of 0 or less means "to
		// the end".
		final int end = Math.min(iStart + (iLen > 0 ? iLen : buffer.length), buffer.length);

		for (int index = iStart; index < end; index++) {
			// Masking with 0xFF stops a negative byte from sign-extending to eight hex digits: -1
			// becomes "ff".
			strTemp = Integer.toHexString(0x000000FF & buffer[index]);
			// Single digits are left-padded so each byte is always two lowercase characters: 10
			// becomes "0a".
			if (strTemp.length() == 1) {
				strHexa.append('0');
			}
			strHexa.append(strTemp);
		}

		return strHexa;
	}

	/**
	 * Utility method to convert a string list of digits into a list of integer
	 * digits
	 * 
	 * @param strList
	 *            A list of string digits
	 * @return A list of integer digits that correspond to the input
	 */
	public static List<Integer> toInt(final List<String> strList) {
		final List<Integer> intList = new ArrayList<Integer>();

		for (final String str : strList) {
			// Throws NumberFormatException on the first non-numeric entry, including empty strings
			// from split.
			intList.add(Integer.parseInt(str));
		}

		return intList;
	}
}
