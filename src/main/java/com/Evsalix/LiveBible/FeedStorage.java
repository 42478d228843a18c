/*
 * Keeps the user's feed list in the UserFeeds.lbb database under app storage through RSSDbHelper,
 * and moves older feeds from the binary UserFeeds.dat file into it. Save, delete and upgrade calls
 * and both file readers take one static ReentrantLock, so they run one at a time across threads;
 * because it is reentrant, UpgradeDbFeeds can call GetFeedsFromFile, which calls GetOldFeeds,
 * while already holding it. Each database method takes a caller's open RSSDbHelper or, given null,
 * opens its own and closes only that one in finally. Write methods turn failures into IOException,
 * while the readers swallow them and return whatever list they have.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.Evsalix.LiveBible.util.IOUtilities;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public final class FeedStorage {
	private static final String LOG_TAG = "FeedStorage";

	/**
	 * Each header is the first readUTF string of a feed file: 1.1 records carry an image and a
	 * length-prefixed large data field, while 1.0 records have no image and keep data as an
	 * ordinary readUTF string.
	 */
	private static final String FEED_HDR = "Feeds 1.1\n";
	private static final String FEED_HDR1 = "Feeds 1.0\n";
	private static final ReentrantLock rlock = new ReentrantLock();
	/**
	 * With a nonzero ID, first removes content rows whose refid is that ID, ignoring any failure
	 * there, then the entry whose _id matches; with ID 0 it matches the entry by URL in ref
	 * instead, and with neither it deletes no rows. The cached feed file for the URL is then
	 * removed as well.
	 */
	public static void DeleteFeed(Context ctx, RSSDbHelper dbHelper, FeedProperty p) throws IOException {
		rlock.lock();
		boolean openDb = false;
		if (dbHelper == null) {
			String dbName = BookUtils.getAppStorage(ctx) + "UserFeeds.lbb";
			dbHelper = new RSSDbHelper(dbName, ctx);
			openDb = true;
		}
		try {
			if (openDb) {
				dbHelper.open();
			}
			String query = null;
			if (p.getID() != 0L) {
				query = "_id=" + p.getID();
				StringBuffer aQuery = new StringBuffer("refid=").append(p.getID());
				try {
					dbHelper.deleteContent(aQuery.toString(), null);
				} catch (Exception localException) {
				}
			} else if (!TextUtils.isEmpty(p.getUrl())) {
				// quotes are doubled so the url stays a single SQL literal
				query = new StringBuffer("ref='").append(p.getUrl().replace("'", "''")).append("'").toString();
			}
			if (query != null) {
				dbHelper.deleteEntry(query, null);
			}
			deleteFeedCacheFile(ctx, p.getUrl());
		} catch (Exception e) {
			// Only the message is kept; the original exception is not chained as the cause.
			throw new IOException(e.getMessage());
		} finally {
			if ((openDb) && (dbHelper != null)) {
				try {
					dbHelper.close();
				} catch (Exception localException1) {
				}
			}
			rlock.unlock();
		}
	}

	/**
	 * Removes the content rows that belong to the feed's ID while leaving the feed entry itself; a
	 * null p passes a null selection to deleteContent.
	 */
	public static void DeleteFeedEntries(Context ctx, RSSDbHelper dbHelper, FeedProperty p) throws IOException {
		rlock.lock();
		boolean openDb = false;
		if (dbHelper == null) {
			String dbName = BookUtils.getAppStorage(ctx) + "UserFeeds.lbb";
			dbHelper = new RSSDbHelper(dbName, ctx);
			openDb = true;
		}
		try {
			if (openDb) {
				dbHelper.open();
			}
			String query = null;
			if (p != null) {
				query = new StringBuffer("refid=").append(p.getID()).toString();
			}
			dbHelper.deleteContent(query, null);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {
			if ((openDb) && (dbHelper != null)) {
				try {
					dbHelper.close();
				} catch (Exception localException) {
				}
			}
			rlock.unlock();
		}
	}

	/**
	 * Returns feeds with a type above 0, limited to rows whose ref equals url unless url is null
	 * or empty. Data is copied only when loadData is set and otherwise stays the empty default,
	 * and deleteImages removes each row's cached image as it is listed. Unlike the other database
	 * methods, this one does not take rlock itself.
	 */
	public static ArrayList<FeedProperty> GetFeeds(Context ctx, RSSDbHelper dbHelper, String url, boolean loadData,
			boolean deleteImages) {
		ArrayList<FeedProperty> props = new ArrayList<>();
		boolean openDb = false;
		if (dbHelper == null) {
			String dbName = BookUtils.getAppStorage(ctx) + "UserFeeds.lbb";
			dbHelper = new RSSDbHelper(dbName, ctx);
			openDb = true;
		}
		Cursor cursor = null;
		try {
			if (openDb) {
				dbHelper.open();
			}
			String whereClause = "type > 0";
			if (!TextUtils.isEmpty(url)) {
				// quotes are doubled so the url stays a single SQL literal
				whereClause = new StringBuffer("ref='").append(url.replace("'", "''")).append("' AND (").append(whereClause)
						.append(")").toString();
			}
			cursor = dbHelper.queryEntry(null, whereClause, null);
			if (cursor.moveToFirst()) {
				// Column positions are looked up once, before the loop, and reused for every row.
				int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_id");
				int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("type");
				int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("ref");
				int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("title");
				int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("sync");
				int columnIndexOrThrow6 = cursor.getColumnIndexOrThrow("created");
				int columnIndexOrThrow7 = cursor.getColumnIndexOrThrow("updated");
				int columnIndexOrThrow8 = cursor.getColumnIndexOrThrow("summary");
				int columnIndexOrThrow9 = cursor.getColumnIndexOrThrow("image");
				int columnIndexOrThrow10 = cursor.getColumnIndexOrThrow("data");
				do {
					FeedProperty p = new FeedProperty();
					p.setID(cursor.getLong(columnIndexOrThrow));
					p.setType(cursor.getInt(columnIndexOrThrow2));
					p.setUrl(cursor.getString(columnIndexOrThrow3));
					p.setTitle(cursor.getString(columnIndexOrThrow4));
					p.setSync(cursor.getInt(columnIndexOrThrow5));
					p.setCreated(cursor.getString(columnIndexOrThrow6));
					p.setUpdated(cursor.getString(columnIndexOrThrow7));
					p.setSummary(cursor.getString(columnIndexOrThrow8));
					p.setImage(cursor.getString(columnIndexOrThrow9));
					if (loadData) {
						p.setData(cursor.getString(columnIndexOrThrow10));
					}
					if (deleteImages) {
						deleteFeedImage(ctx, p.getImage());
					}
					props.add(p);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if ((openDb) && (dbHelper != null)) {
				try {
					dbHelper.close();
				} catch (Exception localException) {
				}
			}
		}
		// Any failure, including a missing column, is swallowed, so the list can be empty or hold
		// only the rows read before it.
		return props;
	}

	/**
	 * Reads a UserFeeds.dat file: a 1.0 header hands the whole job to GetOldFeeds, while a 1.1
	 * header is followed by records of six readUTF strings (URL, title, created, updated, summary,
	 * image) and one readLargeStringUTF data field. Each record becomes a type 2 FeedProperty,
	 * kept only if its URL equals url when url is not null. Any other header gives an empty list.
	 */
	public static ArrayList<FeedProperty> GetFeedsFromFile(String filename, String url, boolean loadData) {
		ArrayList<FeedProperty> props = new ArrayList<>();
		RandomAccessFile file = null;
		try {
			rlock.lock();
			File f = new File(filename);
			file = new RandomAccessFile(f, "rw");
			String hdr = file.readUTF();
			if ("Feeds 1.0\n".equals(hdr)) {
				// Closed here so that GetOldFeeds opens the file afresh from its start.
				file.close();
				props = GetOldFeeds(filename, url, loadData);
			} else if ("Feeds 1.1\n".equals(hdr)) {
				String curl = file.readUTF();
				String title = file.readUTF();
				String created = file.readUTF();
				String updated = file.readUTF();
				String summary = file.readUTF();
				String image = file.readUTF();
				String data = readLargeStringUTF(file, loadData);
				while (true) {
					if (url != null) {
						if (url.equals(curl)) {
							props.add(new FeedProperty(2, curl, title, created, updated, summary, image, data));
						}
					} else {
						props.add(new FeedProperty(2, curl, title, created, updated, summary, image, data));
					}
					// Reading stops exactly at end of file; a truncated record throws instead, and
					// the records added so far are still returned because the catch keeps the
					// list.
					if (file.getFilePointer() == f.length()) {
						break;
					}
					curl = file.readUTF();
					title = file.readUTF();
					created = file.readUTF();
					updated = file.readUTF();
					summary = file.readUTF();
					image = file.readUTF();
					data = readLargeStringUTF(file, loadData);
				}
			}
		} catch (Exception localException1) {
		} finally {
			IOUtilities.closeStream(file);
			rlock.unlock();
		}
		return props;
	}

	/**
	 * Parses the 1.0 layout: after the header come records of six readUTF strings (URL, title,
	 * created, updated, summary, data) with no image field. The data string is always read to
	 * advance the file, but it is blanked when loadData is false.
	 */
	public static ArrayList<FeedProperty> GetOldFeeds(String filename, String url, boolean loadData) {
		ArrayList<FeedProperty> props = new ArrayList<>();
		RandomAccessFile file = null;
		rlock.lock();
		try {
			File f = new File(filename);
			file = new RandomAccessFile(f, "rw");
			String hdr = file.readUTF();
			if ("Feeds 1.0\n".equals(hdr)) {
				hdr = file.readUTF();
				String title = file.readUTF();
				String created = file.readUTF();
				String updated = file.readUTF();
				String summary = file.readUTF();
				String data = file.readUTF();
				while (true) {
					if (url != null) {
						if (url.equals(hdr)) {
							if (!loadData) {
								data = "";
							}
							props.add(new FeedProperty(2, hdr, title, created, updated, summary, "", data));
						}
					} else {
						if (!loadData) {
							data = "";
						}
						props.add(new FeedProperty(2, hdr, title, created, updated, summary, "", data));
					}
					if (file.getFilePointer() == f.length()) {
						break;
					}
					hdr = file.readUTF();
					title = file.readUTF();
					created = file.readUTF();
					updated = file.readUTF();
					summary = file.readUTF();
					data = file.readUTF();
				}
			}
		} catch (Exception localException1) {
			// Unlike GetFeedsFromFile, any parse failure discards every record already read.
			props.clear();
		} finally {
			IOUtilities.closeStream(file);
			rlock.unlock();
		}
		return props;
	}

	/**
	 * Updates the row when p already has an ID; otherwise it inserts the row and writes the new ID
	 * back into p, so saving the same object again updates it instead of inserting twice.
	 */
	public static void SaveFeed(Context ctx, RSSDbHelper dbHelper, FeedProperty p) throws IOException {
		rlock.lock();
		boolean openDb = false;
		if (dbHelper == null) {
			String dbName = BookUtils.getAppStorage(ctx) + "UserFeeds.lbb";
			dbHelper = new RSSDbHelper(dbName, ctx);
			openDb = true;
		}
		try {
			if (openDb) {
				dbHelper.open();
			}
			if (p.getID() != 0L) {
				dbHelper.updateFeed(p, null);
			} else {
				p.setID(dbHelper.insertFeed(p));
			}
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {
			if ((openDb) && (dbHelper != null)) {
				try {
					dbHelper.close();
				} catch (Exception localException) {
				}
			}
			rlock.unlock();
		}
	}

	/**
	 * Runs two passes under the lock. If UserFeeds.dat exists, its feeds are imported only when
	 * the database has no feeds with a type above 0, and the file is deleted afterwards in both
	 * cases unless an exception comes first. Then each entry of the default_feed_list resource is
	 * checked so that it exists as a type 1 feed.
	 */
	public static void UpgradeDbFeeds(Context ctx) {
		rlock.lock();
		String sFileName = BookUtils.getAppStorage(ctx) + "UserFeeds.dat";
		String dbName = BookUtils.getAppStorage(ctx) + "UserFeeds.lbb";
		File f = new File(sFileName);
		if (f.exists()) {
			RSSDbHelper dbHelper = new RSSDbHelper(dbName, ctx);
			try {
				dbHelper.open();
				ArrayList<FeedProperty> feeds = GetFeeds(ctx, dbHelper, null, false, false);
				if (feeds.size() == 0) {
					ArrayList<FeedProperty> oldFeeds = GetFeedsFromFile(sFileName, null, false);
					Iterator<FeedProperty> localIterator2 = oldFeeds.iterator();
					while (localIterator2.hasNext()) {
						FeedProperty p = localIterator2.next();
						dbHelper.insertFeed(p);
					}
				}
				f.delete();
			} catch (Exception localException1) {
			} finally {
				try {
					dbHelper.close();
				} catch (Exception localException3) {
				}
			}
		}
		String[] default_feeds = ctx.getResources().getStringArray(R.array.default_feed_list);
		if (default_feeds != null) {
			RSSDbHelper dbHelper = new RSSDbHelper(dbName, ctx);
			try {
				dbHelper.open();
				String date = BibleStatic.getAppDateFormat(Calendar.getInstance().getTime());
				for (String s : default_feeds) {
					// Each entry is split at its first bar into title and URL, e.g. "News|u" gives
					// title "News" and URL "u"; an entry without a bar makes substring throw, and
					// the catch then ends the whole loop.
					int findex = s.indexOf("|");
					String title = s.substring(0, findex);
					String url = s.substring(findex + 1);
					ArrayList<FeedProperty> dbFeeds = GetFeeds(ctx, dbHelper, url, false, false);
					// A new default is stamped with the current date as both created and updated,
					// and any cache file for its URL is removed; for an existing feed only the
					// first matching row is checked, and its type is set to 1 if it differs.
					if (dbFeeds.size() == 0) {
						FeedProperty fp = new FeedProperty(1, url, title);
						fp.setCreated(date);
						fp.setUpdated(date);
						dbHelper.insertFeed(fp);
						deleteFeedCacheFile(ctx, url);
					} else {
						FeedProperty fp = dbFeeds.get(0);
						if (fp.getType() != 1) {
							fp.setType(1);
							dbHelper.updateFeed(fp, null);
						}
					}
				}
			} catch (Exception localException4) {
			} finally {
				try {
					dbHelper.close();
				} catch (Exception localException6) {
				}
			}
		}
		rlock.unlock();
	}

	/**
	 * Deletes the cache file that BibleStatic maps to this feed URL, if it exists; the result of
	 * the delete is not checked.
	 */
	public static void deleteFeedCacheFile(Context ctx, String feedUrl) {
		File fpath = BibleStatic.getFeedCachePath(ctx, feedUrl);
		if (fpath.exists()) {
			fpath.delete();
		}
	}

	/**
	 * Uses only the part after the last slash as the cache file name, e.g. "x/img/a.png" gives
	 * "a.png"; an empty URL, one with no slash, or one whose only slash is the first character
	 * deletes nothing.
	 */
	public static void deleteFeedImage(Context ctx, String url) {
		File imgFile = null;
		if (!TextUtils.isEmpty(url)) {
			int findex = url.lastIndexOf('/');
			if (findex > 0) {
				String s = url.substring(findex + 1);
				imgFile = BibleStatic.getImageCachePath(ctx, s);
				if (imgFile.exists()) {
					imgFile.delete();
				}
			}
		}
	}

	private static final int MAX_STRING_SIZE = 1048576;

	/**
	 * Reads a 4-byte length followed by that many UTF-8 bytes. With out false the bytes are
	 * consumed in chunks of up to 1024 and dropped, e.g. a length of 2500 requests 1024, 1024 and
	 * 452 bytes, and the result is empty; with out true the bytes are decoded, but a length above
	 * 1048576 bytes (1 MiB) is refused.
	 */
	public static String readLargeStringUTF(RandomAccessFile in, boolean out) throws IOException {
		if (in == null) {
			throw new IOException("Pointer is null");
		}
		byte[] sharedBuffer = new byte[1024];
		int utflen = in.readInt();
		// A zero length returns at once in both modes, before any bytes are read.
		if (utflen == 0) {
			return "";
		}
		if (!out) {
			int cnt = 0;
			while (cnt < utflen) {
				int readCnt = Math.min(utflen - cnt, 1024);
				if (in.read(sharedBuffer, 0, readCnt) == -1) {
					throw new EOFException("End of file");
				}
				cnt += readCnt;
			}
			return "";
		}
		if (utflen > 1048576) {
			throw new UTFDataFormatException("String too big");
		}
		byte[] buffer = new byte[utflen];
		in.readFully(buffer);
		return new String(buffer, "UTF-8");
	}
}
