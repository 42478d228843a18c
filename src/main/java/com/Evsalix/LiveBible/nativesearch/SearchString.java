/*
 * Finds the first occurrence of a pattern in text with a Horspool search, using overloads for
 * CharSequence and char[] inputs and an end index that bounds the scan. createCharIntMap builds
 * the shift table that each search uses. Patterns of at most HORSPOOL_LEVEL characters go to
 * TextUtils.indexOf instead. The useNative flag is only stored and read back through setNative and
 * getNative, and no search in this class checks it.
 */
package com.Evsalix.LiveBible.nativesearch;

import android.text.TextUtils;

public final class SearchString {
    private final static int HORSPOOL_LEVEL = 2;
    private static boolean useNative;
    
    public static int searchString(CharSequence text, CharSequence p) {
        // Searches the whole text from index 0.
        return searchString(text, p, 0, text.length());
    }

    public static int searchString(CharSequence text, CharSequence p, int start) {
        return searchString(text, p, start, text.length());
    }

    // Horspool search; short patterns fall back to a plain index lookup
    public static int searchString(CharSequence text, CharSequence p, int start, int end) {
        int patternLength = p.length();
        
        if (patternLength <= HORSPOOL_LEVEL) {
            return TextUtils.indexOf(text, p, start, end);
        }
        CharIntMap map = createCharIntMap(p, patternLength);
        // i is the text index lined up with the last pattern character, and each window is
        // compared right to left from there.
        int i = patternLength - 1;
        while (i < end) {
            int j = i;
            int k = patternLength - 1;
            while (k >= 0 && text.charAt(j) == p.charAt(k) && j >= start) {
                k--;
                j--;
            }
            // If k reaches -1, every pattern character matched, and j sits one before the match,
            // so j + 1 is its first index.
            if (k == -1) {
                return j + 1;
            }
            // The window shifts by the table value for the text character under the pattern's last
            // slot. For the pattern "abc", 'a' maps to 2, so an 'a' there moves i by 2.
            i += map.get(text.charAt(i));
        }
        return -1;
    }

    /**
     * Runs the same Horspool loop with a char[] pattern, but without the short-pattern fallback.
     */
    public static int searchString(CharSequence text, char[] pattern, int start, int end) {
        CharIntMap map = createCharIntMap(pattern, pattern.length);
        int i = pattern.length - 1;
        while (i < end) {
            int j = i;
            int k = pattern.length - 1;
            while (k >= 0 && text.charAt(j) == pattern[k] && j >= start) {
                k--;
                j--;
            }
            if (k == -1) {
                return j + 1;
            }
            i += map.get(text.charAt(i));
        }
        return -1;
    }

    /**
     * Works like the overload above, but the text is a char array too.
     */
    public static int searchString(char[] text, char[] pattern, int start, int end) {
        CharIntMap map = createCharIntMap(pattern, pattern.length);
        int i = pattern.length - 1;
        while (i < end) {
            int j = i;
            int k = pattern.length - 1;
            while (k >= 0 && text[j] == pattern[k] && j >= start) {
                k--;
                j--;
            }
            if (k == -1) {
                return j + 1;
            }
            i += map.get(text[i]);
        }
        return -1;
    }

    public static boolean getNative() {
        return useNative;
    }

    public static void setNative(boolean useNative) {
    	SearchString.useNative = useNative;
    }

    // Builds the shift table: distance from each character's last position to the pattern end
    public static CharIntMap createCharIntMap(CharSequence buffer, int n) {
        // Finds the smallest and largest characters so the map only has to cover min..max. n is
        // passed to the map's constructor.
        char max = (char) 0;
        char min = (char) 65535;
        for (int i = 0; i < buffer.length(); i++) {
            char b = buffer.charAt(i);
            if (max <= b) {
                max = b;
            }
            if (min >= b) {
                min = b;
            }
        }
        CharIntMap result = new CharIntMap((max - min) + 1, min, n);
        // The last pattern character is skipped, and later occurrences overwrite earlier ones. For
        // "abca", 'a' gets 3, 'b' gets 2 and 'c' gets 1.
        for (int i2 = 0; i2 < buffer.length() - 1; i2++) {
            result.set(buffer.charAt(i2), (buffer.length() - i2) - 1);
        }
        return result;
    }

    /**
     * Builds the same table from a char array for the char[] pattern searches.
     */
    public static CharIntMap createCharIntMap(char[] buffer, int n) {
        char max = (char) 0;
        char min = (char) 65535;
        for (char b : buffer) {
            if (max <= b) {
                max = b;
            }
            if (min >= b) {
                min = b;
            }
        }
        CharIntMap result = new CharIntMap((max - min) + 1, min, n);
        for (int i = 0; i < buffer.length - 1; i++) {
            result.set(buffer[i], (buffer.length - i) - 1);
        }
        return result;
    }
}
