package com.Evsalix.LiveBible.mediaservice;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * SMIL: the src of every audio, video or media element.
 */
public class SmilParser extends PlaylistParser {

	private static final Pattern MEDIA = Pattern.compile("<(?:audio|video|media)\\s[^>]*src\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	public SmilParser(File file) {
		super(file);
	}

	@Override
	public List<String> getUrls() throws IOException {
		return allMatches(MEDIA);
	}
}
