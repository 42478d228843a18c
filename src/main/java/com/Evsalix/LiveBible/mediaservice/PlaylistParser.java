package com.Evsalix.LiveBible.mediaservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Reads the entry URLs of a downloaded playlist file, in file order.
 */
public abstract class PlaylistParser {

	protected final File mFile;

	protected PlaylistParser(File file) {
		mFile = file;
	}

	public abstract List<String> getUrls() throws IOException;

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
