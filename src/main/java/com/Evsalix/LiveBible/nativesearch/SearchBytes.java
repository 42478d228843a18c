/*
 * Finds a byte pattern inside a region of a byte buffer, where count acts as an exclusive end
 * index rather than a length. isEqual tests for a match at one fixed offset, while search scans
 * forward for the first position where the whole pattern matches.
 */
package com.Evsalix.LiveBible.nativesearch;

public final class SearchBytes {
    
    public static boolean isEqual(byte[] what, byte[] buffer, int offset, int count) {
        // Because count is an exclusive end, count - offset is the room left, and a pattern longer
        // than that cannot match.
        if (what.length > count - offset) {
            return false;
        }
        for (int i = 0; i < what.length; i++) {
            if (what[i] != buffer[offset + i]) {
                return false;
            }
        }
        return true;
    }

    public static int search(byte[] what, byte[] buffer, int offset, int count) {
        int index = -1;
    	
    	// Null or empty arrays, a negative offset or a non-positive end all return -1 without
    	// scanning.
    	if (what != null && what.length != 0 && buffer != null && buffer.length != 0 &&
    		offset >= 0 && count > 0) {
    		
    		// The loop stops once index becomes non-negative, and the whole match must end before
    		// count. For example, with what = {1,2}, buffer = {0,1,2}, offset 0 and count 3, the
    		// result is 1.
    		for (int i = offset; index < 0 && i < count; i++) {
	    		if (buffer[i] == what[0]) {
	    			boolean isItThere = true;
	    			int g = 1;
	    			
	    			while (isItThere && g < what.length) {
	    				if ((i + g) < count && buffer[i + g] == what[g]) {
	    					isItThere = true;
	    				} else {
	    					isItThere = false;
	    				}
	    				
	    				g++;
	    			}
	    			
	    			if (isItThere) {
	    				index = i;
	    			}
	    		}
    		}
    	}

        return index;
    }

}
