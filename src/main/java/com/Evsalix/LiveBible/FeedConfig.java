/*
 * Gson model of a feed configuration: version, application, and a list of feed entries. Fields are
 * marked @Expose for Gson builders that exclude unannotated fields.
 */
package com.Evsalix.LiveBible;

import com.google.gson.annotations.Expose;

import java.util.List;

public class FeedConfig {
	public static class Entry {
		@Expose
		public String title = null;
		@Expose
		public String summary = null;
		@Expose
		public String language = null;
		@Expose
		public String url = null;
		@Expose
		public String link = null;
		
		@Expose
		public String cover = null;
	}

	@Expose
	public String version = null;
	
	@Expose
	public String application = null;
	
	@Expose
	public List<Entry> entries = null;
}
