package com.Evsalix.LiveBible.mediaservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the entry URLs of a downloaded playlist file, in file order.
 */
public abstract class PlaylistParser {

	protected final File mFile;

	protected PlaylistParser(File file) {
		mFile = file;
	}

	public abstract List<String> getUrls() throws IOException;

	/** The first group of every match of the pattern in the file, trimmed, in file order. */
	protected List<String> allMatches(Pattern pattern) throws IOException {
		List<String> urls = new ArrayList<String>();
		Matcher m = pattern.matcher(readAll());
		while (m.find()) {
			urls.add(m.group(1).trim());
		}
		return urls;
	}

	protected String readAll() throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mFile), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}
}
