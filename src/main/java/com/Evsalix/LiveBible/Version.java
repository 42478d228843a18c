/*
 * Immutable dotted numeric version. Versions compare part by part as integers, and missing
 * trailing parts count as zero, so 1.0 equals 1. hashCode drops trailing zero parts, which keeps
 * it consistent with equals.
 */
package com.Evsalix.LiveBible;

public class Version implements Comparable<Version>
{

	private String version;
	
	public Version(String version)
	{
		if (version == null)
			throw new IllegalArgumentException("Version can not be null");
        // Needs one or more digit groups separated by single dots, with no sign, spaces or empty
        // groups.
        if (!version.matches("[0-9]+(\\.[0-9]+)*"))
        	throw new IllegalArgumentException("Invalid version format");
        this.version=version;
	}
	
	public static Version from(String version)
	{
		return new Version(version);
	}
	
	@Override
	public int compareTo(Version that)
	{
        // Any version sorts above null.
        if(that == null)
            return 1;
 
        String[] thisParts = this.version.split("\\.");
        String[] thatParts = that.version.split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
 
        for(int i = 0; i < length; i++)
        {
            // For example, comparing 1.2 with 1.2.1 pads the third part to 0, so 0 < 1 gives -1. A
            // part too large for an int makes parseInt throw NumberFormatException.
            int thisPart = i < thisParts.length ?
            		Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
            		Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart)
                return -1;
            if(thisPart > thatPart)
                return 1;
        }
        return 0;
	}
	
	@Override
	public boolean equals(Object that)
	{
        if(this == that)
            return true;
        if(that == null)
            return false;
        if(Version.class != that.getClass())
            return false;
        // Equality goes through compareTo, so 2.0.0 equals 2.
        return this.compareTo((Version) that) == 0;
    }

	@Override
	public int hashCode()
	{
        String[] parts = this.version.split("\\.");
        int end = parts.length;
        while(end > 0 && Integer.parseInt(parts[end - 1]) == 0)
            end--;
        int hash = 1;
        for(int i = 0; i < end; i++)
            hash = 31 * hash + Integer.parseInt(parts[i]);
        return hash;
	}

	@Override
	public String toString()
	{
		return version;
	}
	
}
