package com.Evsalix.LiveBible.mediaservice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * M3U and M3U8: every line that is not empty and not a '#' comment is an entry.
 */
public class M3uParser extends PlaylistParser {

	public M3uParser(File file) {
		super(file);
	}

	@Override
	public List<String> getUrls() throws IOException {
		List<String> urls = new ArrayList<String>();
		for (String line : readAll().split("\n")) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				urls.add(line);
			}
		}
		return urls;
	}
}
