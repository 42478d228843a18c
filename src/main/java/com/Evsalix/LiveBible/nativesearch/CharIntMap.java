package com.Evsalix.LiveBible.nativesearch;

/**
 * Shift table for the Horspool search: one int per char in [firstChar, firstChar + extent),
 * every slot starting at the default value, which is also the answer outside the range.
 */
public class CharIntMap {

	private final int[] array;
	private final char lowest;
	private final int defaultValue;

	public CharIntMap(int extent, char firstChar, int defaultValue) {
		this.array = new int[extent];
		this.lowest = firstChar;
		this.defaultValue = defaultValue;
		java.util.Arrays.fill(array, defaultValue);
	}

	public int get(char c) {
		int i = c - lowest;
		return (i >= 0 && i < array.length) ? array[i] : defaultValue;
	}

	public void set(char c, int value) {
		int i = c - lowest;
		if (i >= 0 && i < array.length) {
			array[i] = value;
		}
	}
}
