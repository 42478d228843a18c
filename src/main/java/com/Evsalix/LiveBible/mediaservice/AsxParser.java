package com.Evsalix.LiveBible.mediaservice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ASX: the href of every ref element.
 */
public class AsxParser extends PlaylistParser {

	private static final Pattern REF = Pattern.compile("<ref\\s[^>]*href\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	public AsxParser(File file) {
		super(file);
	}

	@Override
	public List<String> getUrls() throws IOException {
		List<String> urls = new ArrayList<String>();
		Matcher m = REF.matcher(readAll());
		while (m.find()) {
			urls.add(m.group(1).trim());
		}
		return urls;
	}
}
