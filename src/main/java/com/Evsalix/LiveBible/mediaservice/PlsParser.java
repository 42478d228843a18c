/*
 * Takes each line that starts with File in any letter case and returns the trimmed text after its
 * first '='.
 */
package com.Evsalix.LiveBible.mediaservice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * PLS: the values of the FileN= keys.
 */
public class PlsParser extends PlaylistParser {

	public PlsParser(File file) {
		super(file);
	}

	@Override
	public List<String> getUrls() throws IOException {
		List<String> urls = new ArrayList<String>();
		for (String line : readAll().split("\n")) {
			line = line.trim();
			int eq = line.indexOf('=');
			// eq > 4 requires text between File and '=': "File1=x" passes with eq 5, but "File=x"
			// does not.
			if (eq > 4 && line.regionMatches(true, 0, "File", 0, 4)) {
				urls.add(line.substring(eq + 1).trim());
			}
		}
		return urls;
	}
}
