/*
 * Collects ref hrefs: it matches ref tags that have whitespace after the name and a double-quoted
 * href, in any letter case.
 */
package com.Evsalix.LiveBible.mediaservice;

import java.io.File;
import java.io.IOException;
import java.util.List;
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
		return allMatches(REF);
	}
}
