/*
 * Holds one feed record as plain mutable fields: a database ID, type, URL, title, sync flag,
 * created and updated stamps, summary, image URL and a data payload. FeedStorage fills it from
 * database rows or old feed files and saves it back, treating an ID of 0 as a record not yet
 * inserted.
 */
package com.Evsalix.LiveBible;

public class FeedProperty {
	/**
	 * GetFeeds only returns rows with a type above 0, so TYPE_SYSTEM rows never come back from it;
	 * feeds parsed from old files get 2 and default feeds get 1.
	 */
	public static final int TYPE_SYSTEM = 0;
	public static final int TYPE_DEFAULT = 1;
	public static final int TYPE_USER = 2;
	
	public static final int SYNC_FALSE = 0;
	public static final int SYNC_TRUE = 1;

	private long mID = 0L;

	private int mType = TYPE_USER;

	private String mUrl = "";

	private String mTitle = "";
	
	private int mSync = SYNC_FALSE; // Auto Sync

	private String mCreated = "";
	
	private String mUpdated = "";
	
	private String mSummary = "";
	
	private String mImage = "";
	
	private String mData = "";

	public FeedProperty() {
	}

	public FeedProperty(int type, String url, String title) {
		mType = type;
		mUrl = url;
		mTitle = title;
	}

	public FeedProperty(int type, String url, String title, String created, String updated, String summary, String image, String data) {
		mType = type;
		mUrl = url;
		mTitle = title;
		mCreated = created;
		mUpdated = updated;
		mSummary = summary;
		mImage = image;
		mData = data;
	}
	
	/**
	 * Only the exact value SYNC_TRUE counts; any other stored number reads as false.
	 */
	public boolean autoSync() {
		return mSync == SYNC_TRUE;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FeedProperty)) {
			return false;
		}
		FeedProperty that = (FeedProperty) o;
		// A stored record with a nonzero ID matches by ID alone; an unsaved one matches on URL
		// plus title, so two unsaved entries with the same URL but different titles are unequal.
		if (mID != 0L) {
			return mID == that.mID;
		} else {
			return mUrl.equals(that.mUrl) && mTitle.equals(that.mTitle);
		}
	}

	public String getCreated() {
		return mCreated;
	}
	
	public String getData() {
		return mData;
	}

	public long getID() {
		return mID;
	}
	
	public String getImage() {
		return mImage;
	}

	public String getSummary() {
		return mSummary;
	}

	public int getSync() {
		return mSync;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getType() {
		return mType;
	}

	public String getUpdated() {
		return mUpdated;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isSameUrl(String url) {
		return mUrl.equals(url);
	}

	public void setCreated(String created) {
		mCreated = created;
	}

	public void setData(String data) {
		mData = data;
	}

	public void setID(long id) {
		mID = id;
	}

	public void setImage(String image) {
		mImage = image;
	}

	public void setSummary(String summary) {
		mSummary = summary;
	}

	public void setSync(int sync) {
		mSync = sync;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setUpdated(String updated) {
		mUpdated = updated;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * Gives text like "[5] [u] [News]" for ID 5, URL "u" and title "News"; a null URL or title,
	 * which a cursor read can set, gives an empty string.
	 */
	public String toString() {
		if ((mUrl == null) || (mTitle == null)) {
			return "";
		}
		return String.format("[%d] [%s] [%s]", new Object[] { Long.valueOf(this.mID), this.mUrl, this.mTitle });
	}
}
