/*
 * Parses an RSS or Atom XML document into an RssFeed and its RssItems using a SAX handler, and can
 * also build a feed from a plain list of URLs. The parser receives start-tag, text and end-tag
 * events: startElement creates the feed or item and reads attribute-borne values, characters
 * gathers text into a shared buffer, and endElement stores the trimmed text into whichever of the
 * current item, the image block or the feed is active, then empties the buffer. Which object a tag
 * writes to depends on the shared fields rssFeed, item, rssEnclosure, imgStatus and fmtAtom. An
 * optional ParserCallback is told when the document and each item begin and end. Every parse call
 * starts with reset, and all exceptions are swallowed, so getFeed may return null or a partly
 * filled feed.
 */
package com.Evsalix.LiveBible;

import com.Evsalix.LiveBible.util.IOUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An RSS feed parser.
 */
public final class RssParser extends DefaultHandler
	{
	/**
	 * Receives progress events: startDoc when a channel or feed element opens, startItem when an
	 * item or entry opens and before any of its fields are filled, endItem once its closing tag
	 * has been handled, and endDoc when the channel or feed closes.
	 */
	public static interface ParserCallback
		{
		public void startItem(RssItem item);

		public void endItem(RssItem item);

		public void startDoc(RssFeed feed);

		public void endDoc(RssFeed feed);
		}

	/**
	 * One feed entry; empty strings are the defaults from the no-argument constructor, and the SAX
	 * handler overwrites them as the matching end tags arrive.
	 */
	public static class RssItem
		{
		public String title; // Title: item/title
		public String description; // Description: item/description
		public String link; // Link: item/link
		public String guid; // Guid: item/guid
		public String pubDate; // PubDate: item/pubDate
		public RssEnclosure enclosure; // Enclosure: item/Enclosure
		/**
		 * Item time in epoch milliseconds, taken from getItemDate; stays 0 when no date element or
		 * fallback sets it.
		 */
		public long longDate;

		public RssItem()
			{
			title = "";
			description = "";
			link = "";
			guid = "";
			pubDate = "";
			enclosure = null;
			}

		public RssItem(String title, String description, String link, String guid, String pubDate,
			RssEnclosure enclosure)
			{
			this.title = title;
			this.description = description;
			this.link = link;
			this.guid = guid;
			this.pubDate = pubDate;
			this.enclosure = enclosure;
			}

		@Override
		public String toString()
			{
			return String.format("[%s][Title:%s]\r\n%s", link, title, description);
			}
		}

	/**
	 * Media attached to an item; values come from the url, type and length attributes, and SAX
	 * returns null for any attribute that is absent.
	 */
	public static class RssEnclosure
		{
		public String type; // type: item/Enclosure/@Type
		public String length; // length: item/Enclosure/@Length
		public String url; // URL: item/Enclosure/@URL

		public RssEnclosure()
			{
			type = "";
			length = "";
			url = "";
			}

		public RssEnclosure(String url, String length, String type)
			{
			this.url = url;
			this.length = length;
			this.type = type;
			}
		}

	/**
	 * Inner (non-static) class, so instances exist only through a parser object; parsed items are
	 * stored in lists keyed by category name.
	 */
	public final class RssFeed
		{
		public String ttl;
		public String link;
		public String title;
		public String webMaster;
		public String pubDate;
		public String copyright;
		public String generator;
		public String language;
		public String description;
		public String imageLink;
		public String imageTitle;
		public String imageUrl;
		public HashMap<String, ArrayList<RssItem>> category;

		public RssFeed()
			{
			ttl = "";
			link = "";
			title = "";
			webMaster = "";
			pubDate = "";
			copyright = "";
			generator = "";
			language = "";
			description = "";
			imageLink = "";
			imageTitle = "";
			imageUrl = "";
			category = new HashMap<String, ArrayList<RssItem>>();
			}

		/**
		 * Creates the list for a category the first time it is used, so items added under the same
		 * name accumulate in order of arrival.
		 */
		public void addItem(String cat, RssItem item)
			{
			if (!category.containsKey(cat))
				{
				ArrayList<RssItem> list = new ArrayList<RssItem>();
				category.put(cat, list);
				}
			ArrayList<RssItem> list = category.get(cat);
			list.add(item);
			}

		/**
		 * Returns null until the first item has been stored under CAT_NONE, and stays null when
		 * the item limit is 0.
		 */
		public ArrayList<RssItem> defaultItems()
			{
			return category.get(CAT_NONE);
			}
		}

	/**
	 * Starting capacity of the text buffer; the buffer grows past it if needed.
	 */
	public static final int RSS_BUFFER_SIZE = 4096;
	/**
	 * Key under which every parsed or playlist item is stored, since category elements are not
	 * collected.
	 */
	public static final String CAT_NONE = "_none_";
	public static final String RSS_CHANNEL = "channel";
	public static final String RSS_ITEM = "item";
	public static final String RSS_TTL = "ttl";
	public static final String RSS_LINK = "link";
	public static final String RSS_TITLE = "title";
	public static final String RSS_WEBMASTER = "webMaster";
	public static final String RSS_PUBDATE = "pubDate";
	public static final String RSS_DESCR = "description";
	public static final String RSS_LANGUAGE = "language";
	public static final String RSS_COPYRIGHT = "copyright";
	public static final String RSS_GENERATOR = "generator";
	public static final String RSS_URL = "url";
	public static final String RSS_IMAGE = "image";
	public static final String RSS_GUID = "guid";
	public static final String RSS_ENCLOSURE = "enclosure";
	public static final String RSS_CATEGORY = "category";
	public static final String RSS_LENGTH = "length";
	public static final String RSS_TYPE = "type";
	public static final String RSS_ENCLOSURE2 = "origEnclosureLink";
	public static final String RSS_LINK2 = "origLink";
	public static final String RSS_RIGHTS = "rights";
	public static final String RSS_FEED = "feed";
	public static final String RSS_ENTRY = "entry";
	public static final String RSS_UPDATED = "updated";
	public static final String RSS_DATE = "date";
	public static final String RSS_CONTENT = "content";
	public static final String RSS_THUMBNAIL = "thumbnail";
	public static final String ATOM_HREF = "href";
	/**
	 * Limit value that stops items from being stored at all, although startItem is still called
	 * for each.
	 */
	public static final int RSS_ITEM_NONE = 0;
	/**
	 * Limit value meaning every item is stored; setMaxItems maps any negative number to it.
	 */
	public static final int RSS_ITEM_NOLIMIT = -1;

	/**
	 * Pattern for RSS dates of the form "Tue, 10 Jun ... 09:58:42 GMT"; getItemDate pads times
	 * that have no seconds before using it.
	 */
	private static final String RFC822_TIME_FMT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	/**
	 * Pattern for Atom timestamps, used when character 10 of the date string is 'T'; a trailing
	 * "Z" is first rewritten as "+0000" to fit the Z zone pattern.
	 */
	private static final String RFC8601_TIME_FMT = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String EMPTY = "";
	/**
	 * Fallback ttl written into a new feed and used whenever a ttl element's text is not an
	 * integer.
	 */
	private static final int DAILY = 1440;
	/**
	 * Both formats are static and therefore shared by every parser instance.
	 */
	private static SimpleDateFormat dfRFC8601_TIME_FMT = new SimpleDateFormat(RFC8601_TIME_FMT, Locale.US);
	private static SimpleDateFormat dfRFC822_TIME_FMT = new SimpleDateFormat(RFC822_TIME_FMT, Locale.US);

	/**
	 * Captured once when the parser is created, so every default date and every failed date parse
	 * yields this same instant rather than the current clock.
	 */
	private Calendar mNow = Calendar.getInstance();

	/**
	 * True once a feed element opens and false once a channel element opens; it selects which
	 * link, date, description and item rules apply.
	 */
	private boolean fmtAtom = false;
	/**
	 * True between the start and end of an image element, which sends title, link and url text
	 * into the feed's image fields; reset does not clear it.
	 */
	private boolean imgStatus;
	/**
	 * Kept across parses, since reset does not touch it.
	 */
	private int maxItems = RSS_ITEM_NOLIMIT;
	/**
	 * Collects all text since the previous end tag; endElement empties it each time, so it holds
	 * an element's own text plus surrounding whitespace, which is why values are trimmed.
	 */
	private StringBuilder text;
	private ParserCallback callback = null;
	private RssFeed rssFeed;
	private RssItem item;
	private RssEnclosure rssEnclosure;

	/** Set the system proxy host and port */
	public static void initializeProxy() throws IOException
		{
		// Writes proxyHost and proxyPort into the JVM-wide system properties, so the change
		// affects every later connection in the process, not just this parser.
		Properties System_Properties = System.getProperties();
		// Assign proxy server IP Address and port no
		System_Properties.put("proxyHost", "<Proxy IP Address>");
		System_Properties.put("proxyPort", "<Proxy Port Number>");
		// Assign above properties to system
		System.setProperties(System_Properties);
		} // public static void initializeProxy()

	/**
	 * Called first by every parse overload so that a feed, item or enclosure left over from
	 * earlier input cannot receive new data.
	 */
	private void reset()
		{
		fmtAtom = false;
		rssFeed = null;
		item = null;
		rssEnclosure = null;
		text = new StringBuilder(RSS_BUFFER_SIZE);
		} // private void reset()

	/** Keep the parser from resolving external entities */
	private static void disableExternalEntities(SAXParserFactory factory)
		{
		// Turns off loading of external general and parameter entities; if the factory rejects
		// either feature, the exception is ignored and parsing goes on with the factory's
		// defaults.
		try
			{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
		catch (Exception ex)
			{
			/* Feature not supported by this parser */}
		} // private static void disableExternalEntities(SAXParserFactory factory)

	/** Create a playlist from a list of URLs */
	public void addPlaylist(List<String> urls, ParserCallback cb)
		{
		// With a callback, one RssItem is reused for every URL and only handed to startItem and
		// endItem, so nothing is stored in the feed; without one, a fresh item per URL is stored
		// under CAT_NONE. Exceptions end the loop silently.
		try
			{
			callback = cb;
			long longNow = mNow.getTimeInMillis();

			// Reuses the feed from an earlier parse when one exists, so playlist entries are
			// appended to it; otherwise a feed dated now with the daily ttl is created.
			if (rssFeed == null)
				{
				rssFeed = new RssFeed();
				rssFeed.pubDate = dfRFC822_TIME_FMT.format(mNow.getTime());
				rssFeed.ttl = String.valueOf(DAILY);
				}
			item = new RssItem();
			item.longDate = longNow;
			item.enclosure = new RssEnclosure();

			if (callback != null)
				callback.startDoc(rssFeed);

			for (String url : urls)
				{
				if (callback != null)
					callback.startItem(item);

				RssEnclosure enclosure;
				if (callback != null)
					{
					item.link = url;
					enclosure = item.enclosure;
					}
				else
					{
					item = new RssItem();
					item.longDate = longNow;
					item.link = url;
					item.enclosure = new RssEnclosure();
					enclosure = item.enclosure;
					rssFeed.addItem(CAT_NONE, item);
					} // !if.. else..
				// The URL doubles as the item link and its enclosure URL, so the item can be
				// handled like a parsed feed entry that has media.
				enclosure.url = url;

				if (callback != null)
					callback.endItem(item);
				} // for...

			if (callback != null)
				callback.endDoc(rssFeed);
			}
		catch (Exception ex)
			{
			/* Ignore */}
		finally
			{
			// Cleared so that a later parse without a callback cannot send events to this one.
			callback = null;
			}
		} // public void addPlaylist(List<String> urls, ParserCallback cb)

	@Override
	public void characters(char[] ch, int start, int length)
		{
		// SAX may split one text node across several calls, so text is appended rather than
		// replaced.
		text.append(ch, start, length);
		} // public void characters(char[] ch, int start, int length)

	@Override
	public void endElement(String uri, String localName, String qName)
		{
		Date date;
		// Ignores end tags that arrive before any channel or feed element has created the feed.
		if (rssFeed == null)
			return;

		if (localName.equalsIgnoreCase(RSS_CHANNEL))
			{
			if (callback != null)
				callback.endDoc(rssFeed);
			}
		else if (localName.equalsIgnoreCase(RSS_FEED))
			{
			if (callback != null)
				callback.endDoc(rssFeed);
			}
		else if (localName.equalsIgnoreCase(RSS_ITEM))
			{
			// An item with no date of its own gets the feed's pubDate, which defaults to the
			// parser's creation time, and its longDate is parsed from that.
			if (isNullOrEmpty(item.pubDate))
				{
				item.pubDate = rssFeed.pubDate;
				date = getItemDate(item.pubDate);
				item.longDate = date.getTime();
				} // if (isNullOrEmpty(item.pubDate))

			if (callback != null)
				callback.endItem(item);
			// Clearing the item makes later title, link and description tags write to the feed
			// instead.
			item = null;
			rssEnclosure = null;
			}
		else if (localName.equalsIgnoreCase(RSS_ENTRY))
			{
			if (isNullOrEmpty(item.pubDate))
				{
				item.pubDate = rssFeed.pubDate;
				date = getItemDate(item.pubDate);
				item.longDate = date.getTime();
				} // if (isNullOrEmpty(item.pubDate))

			if (callback != null)
				callback.endItem(item);
			item = null;
			rssEnclosure = null;
			}
		else if (localName.equalsIgnoreCase(RSS_ENCLOSURE))
			{
			}
		else if (localName.equalsIgnoreCase(RSS_ENCLOSURE2))
			{
			// Text form of the original enclosure link; it replaces the enclosure URL, with any
			// query string removed, only when an enclosure was opened earlier in the same item.
			String url = text.toString().trim();
			if (rssEnclosure != null)
				{
				if (!isNullOrEmpty(url))
					rssEnclosure.url = getTrimUrl(url);
				} // if (rssEnclosure != null)
			}
		else if (localName.equalsIgnoreCase(RSS_IMAGE))
			{
			imgStatus = false;
			}
		else if (localName.equalsIgnoreCase(RSS_TITLE))
			{
			// Priority is item first, then image block, then feed, so a title inside an item's
			// image still goes to the item.
			if (item != null)
				item.title = text.toString().trim();
			else if (imgStatus)
				rssFeed.imageTitle = text.toString().trim();
			else
				rssFeed.title = text.toString().trim();
			}
		else if (localName.equalsIgnoreCase(RSS_TTL))
			{
			if (rssFeed != null)
				{
				rssFeed.ttl = text.toString().trim();
				int ttl;
				try
					{
					ttl = Integer.parseInt(rssFeed.ttl);
					}
				catch (NumberFormatException ex)
					{
					// For example, text "sixty" fails to parse and is stored as "1440"; " 60 " is
					// trimmed first and stored as "60".
					ttl = DAILY;
					}
				rssFeed.ttl = String.valueOf(ttl);
				} // if (rssFeed != null)
			}
		else if (localName.equalsIgnoreCase(RSS_LINK))
			{
			// Atom links are read from the href attribute in startElement, so their text content
			// is ignored here.
			if (!fmtAtom)
				{
				String url = text.toString().trim();
				if (item != null)
					item.link = url;
				else if (imgStatus)
					rssFeed.imageLink = url;
				else
					rssFeed.link = url;
				} // if (!fmtAtom)
			}
		else if (localName.equalsIgnoreCase(RSS_LINK2))
			{
			if (!fmtAtom)
				{
				if (item != null)
					item.link = text.toString().trim();
				else if (imgStatus)
					rssFeed.imageLink = text.toString().trim();
				else
					rssFeed.link = text.toString().trim();
				} // if (!fmtAtom)
			}
		else if (localName.equalsIgnoreCase(RSS_GUID))
			{
			if (!fmtAtom)
				{
				String guid = text.toString().trim();
				if (item != null)
					item.guid = guid;
				} // if (!fmtAtom)
			}
		else if (localName.equalsIgnoreCase(RSS_DESCR))
			{
			if (!fmtAtom)
				{
				if (item == null)
					rssFeed.description = text.toString().trim();
				else
					item.description = text.toString().trim();
				}
			}
		else if (localName.equalsIgnoreCase(RSS_CONTENT))
			{
			// Atom entries carry their body in content rather than description.
			if (fmtAtom)
				{
				if (item == null)
					rssFeed.description = text.toString().trim();
				else
					item.description = text.toString().trim();
				}
			}
		else if (localName.equalsIgnoreCase(RSS_URL))
			{
			if (imgStatus)
				{
				if (!fmtAtom)
					{
					// Not trimmed here because getTrimUrl trims it and also drops any query
					// string.
					String url = text.toString();
					if (!isNullOrEmpty(url))
						rssFeed.imageUrl = getTrimUrl(url);
					} // if (!fmtAtom)
				}
			}
		else if (localName.equalsIgnoreCase(RSS_LANGUAGE))
			{
			rssFeed.language = text.toString().trim();
			}
		else if (localName.equalsIgnoreCase(RSS_GENERATOR))
			{
			rssFeed.generator = text.toString().trim();
			}
		else if (localName.equalsIgnoreCase(RSS_WEBMASTER))
			{
			rssFeed.webMaster = text.toString().trim();
			}
		else if (localName.equalsIgnoreCase(RSS_COPYRIGHT) || localName.equalsIgnoreCase(RSS_RIGHTS))
			{
			rssFeed.copyright = text.toString().trim();
			}
		else if (localName.equalsIgnoreCase(RSS_PUBDATE))
			{
			// RSS pubDate inside an item sets that item's date and, when the feed has none yet,
			// the feed's too; outside an item it sets the feed date.
			if (rssFeed != null)
				{
				if (!fmtAtom)
					{
					if (item != null)
						{
						item.pubDate = text.toString().trim();
						if (isNullOrEmpty(rssFeed.pubDate))
							rssFeed.pubDate = item.pubDate;
						date = getItemDate(item.pubDate);
						item.longDate = date.getTime();
						}
					else
						rssFeed.pubDate = text.toString().trim();
					}
				}
			}
		else if (localName.equalsIgnoreCase(RSS_DATE))
			{
			// Matches any element whose local name is "date" under namespace-aware parsing, but
			// only inside an item.
			if (item != null)
				{
				if (!fmtAtom)
					{
					if (item != null)
						{
						item.pubDate = text.toString().trim();
						if (isNullOrEmpty(rssFeed.pubDate))
							rssFeed.pubDate = item.pubDate;
						date = getItemDate(item.pubDate);
						item.longDate = date.getTime();
						}
					else
						rssFeed.pubDate = text.toString().trim();
					}
				}
			}
		else if (localName.equalsIgnoreCase(RSS_UPDATED))
			{
			if (rssFeed != null)
				{
				// Atom timestamps come from updated; here the feed date is not copied from the
				// item.
				if (fmtAtom)
					{
					if (item != null)
						{
						item.pubDate = text.toString().trim();
						date = getItemDate(item.pubDate);
						item.longDate = date.getTime();
						}
					else
						rssFeed.pubDate = text.toString().trim();
					}
				}
			}
		else if (localName.equalsIgnoreCase(RSS_CATEGORY))
			{
			// Categories are not collected
			}
		// Emptying the buffer after every end tag keeps one element's text from leaking into the
		// next.
		text.setLength(0);
		} // public void endElement(String uri, String localName, String qName)

	public RssFeed getFeed()
		{
		return rssFeed;
		} // public RssFeed getFeed()

	/**
	 * Returns the parsed date, or the parser's creation time when the text does not match the
	 * chosen pattern. For "…T09:58:42Z", the last "Z" becomes "+0000" and the Atom pattern
	 * applies; for "…09:58 GMT", the character 6 places before " GMT" is not a colon, so the tail
	 * becomes ":00 GMT" and the RSS pattern parses "…09:58:00 GMT".
	 */
	public Date getItemDate(String sDate)
		{
		SimpleDateFormat dateFmt;
		StringBuffer sbDate;
		int nPos;

		Date date = mNow.getTime();
		try
			{
			sbDate = new StringBuffer(sDate);
			// Everything from the last "Z", or failing that the last "UT", to the end is replaced,
			// and only when it is not at position 0.
			nPos = sbDate.lastIndexOf("Z");
			if (nPos == -1)
				nPos = sbDate.lastIndexOf("UT");
			if (nPos > 0)
				sbDate.replace(nPos, sbDate.length(), "+0000");

			// The 'T' test reads the unmodified string, while the parsed text is the rewritten
			// buffer.
			if (sDate.length() > 10 && sDate.charAt(10) == 'T')
				{
				dateFmt = dfRFC8601_TIME_FMT;
				sDate = sbDate.toString();
				}
			else
				{
				// Check if time is "09:58:42" or "09:58"
				nPos = sbDate.indexOf(" GMT");
				if (nPos >= 6)
					{
					// Both colons present means hours, minutes and seconds are already there and
					// the string is left as it is.
					if (sbDate.charAt(nPos - 3) != ':' || sbDate.charAt(nPos - 6) != ':')
						sbDate.replace(nPos, sbDate.length(), ":00 GMT");
					} // if (nPos >= 6)
				dateFmt = dfRFC822_TIME_FMT;
				sDate = sbDate.toString();
				} // if (sDate.charAt(10) == 'T')

			date = dateFmt.parse(sDate);
			}
		catch (ParseException e)
			{
			}
		return date;
		} // public Date getItemDate(String sDate)

	/**
	 * Trims the URL and cuts it at the last '?', e.g. " a/b.mp3?x=1" becomes "a/b.mp3"; a '?' at
	 * position 0 is kept, and null or empty input is returned as given.
	 */
	public String getTrimUrl(String url)
		{
		if (!isNullOrEmpty(url))
			{
			url = url.trim();

			// Remove url parameters
			int nPos = url.lastIndexOf('?');
			if (nPos > 0)
				url = url.substring(0, nPos);
			} // if (!isNullOrEmpty(url))
		return url;
		} // public String getTrimUrl(String url)

	public boolean isNullOrEmpty(String text)
		{
		if (text == null || text.length() == 0)
			return true;
		return false;
		} // public boolean isNullOrEmpty(String text)

	/** Parse the RSS feed from a local file */
	public void parse(File file, ParserCallback cb)
		{
		reset();
		try
			{
			callback = cb;
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes localName the unprefixed part, so a prefixed tag such as
			// x:origLink still matches the plain constants.
			factory.setNamespaceAware(true);
			if (factory != null)
				{
				disableExternalEntities(factory);
				SAXParser parser = factory.newSAXParser();
				// This object receives the SAX events; on a parse error the partly built feed
				// stays available through getFeed.
				parser.parse(file, this);
				} // if (factory != null)
			}
		catch (Exception ex)
			{
			/* Ignore */}
		finally
			{
			callback = null;
			}
		} // public void parse(File file, ParserCallback cb)

	/** Parse the RSS feed from an input stream */
	public void parse(InputStream stream, ParserCallback cb)
		{
		reset();
		try
			{
			callback = cb;
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			if (factory != null)
				{
				disableExternalEntities(factory);
				SAXParser parser = factory.newSAXParser();
				parser.parse(stream, this);
				} // if (factory != null)
			}
		catch (Exception ex)
			{
			/* Ignore */}
		finally
			{
			callback = null;
			}
		} // public void parse(InputStream stream, ParserCallback cb)

	/** Parse the RSS feed from a URL */
	public void parse(String url, ParserCallback cb)
		{
		reset();
		InputStream stream = null;
		try
			{
			// Opens the connection, delegates to the stream overload, and always closes the stream
			// afterwards, even when parsing fails.
			URL tmpUrl = new URL(url);
			URLConnection conn = tmpUrl.openConnection();
			stream = conn.getInputStream();

			parse(stream, cb);
			}
		catch (Exception ex)
			{
			/* Ignore */}
		finally
			{
			IOUtilities.closeStream(stream);
			}
		} // public void parse(String url, ParserCallback cb)

	/** Set limit on how many items to download. */
	public void setMaxItems(int num)
		{
		// Negative values collapse to RSS_ITEM_NOLIMIT; 0 stores no items and a positive value
		// caps how many are stored.
		maxItems = num < 0 ? RSS_ITEM_NOLIMIT : num;
		} // public void setMaxItems(int num)

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
		{
		// A channel starts an RSS feed, dated now with the daily ttl; any feed object from earlier
		// in the same document is replaced.
		if (localName.equalsIgnoreCase(RSS_CHANNEL))
			{
			rssFeed = new RssFeed();
			rssFeed.pubDate = dfRFC822_TIME_FMT.format(mNow.getTime());
			rssFeed.ttl = String.valueOf(DAILY);
			fmtAtom = false;
			if (callback != null)
				callback.startDoc(rssFeed);
			} // if (localName.equalsIgnoreCase(RSS_CHANNEL))
		else if (localName.equalsIgnoreCase(RSS_FEED))
			{
			rssFeed = new RssFeed();
			rssFeed.pubDate = dfRFC822_TIME_FMT.format(mNow.getTime());
			rssFeed.ttl = String.valueOf(DAILY);
			fmtAtom = true;
			if (callback != null)
				callback.startDoc(rssFeed);
			} // else if (localName.equalsIgnoreCase(RSS_FEED))
		else if (!fmtAtom && rssFeed != null && localName.equalsIgnoreCase(RSS_ITEM))
			{
			item = new RssItem();
			if (callback != null)
				callback.startItem(item);
			// startItem has already been called even though the item will not be stored; its
			// fields still fill in and endItem is still called.
			if (maxItems == RSS_ITEM_NONE)
				return;
			if (maxItems != RSS_ITEM_NOLIMIT)
				{
				ArrayList<RssItem> items = rssFeed.defaultItems();
				if (items != null)
					{
					int nSize = items.size();
					// Worked limit of 3: the first item creates the list through addItem; the
					// second and third see sizes 1 and 2, are appended directly, and return; from
					// the fourth on the size is 3, so nothing is added. With a limit of 1, the
					// second item returns because maxItems > 1 fails.
					if ((nSize > 0) && (maxItems > 1) && (items.size() < maxItems))
						items.add(item);
					if (maxItems >= nSize)
						return;
					} // if (items != null)
				} // if (maxItems != RSS_ITEM_NOLIMIT)
			// Reached when there is no limit, or when the limit is positive but no list exists
			// yet.
			rssFeed.addItem(CAT_NONE, item);
			} // if (!fmtAtom && rssFeed != null && localName.equalsIgnoreCase(RSS_ITEM))
		else if (fmtAtom && rssFeed != null && localName.equalsIgnoreCase(RSS_ENTRY))
			{
			item = new RssItem();
			if (callback != null)
				callback.startItem(item);
			if (maxItems == RSS_ITEM_NONE)
				return;
			if (maxItems != RSS_ITEM_NOLIMIT)
				{
				ArrayList<RssItem> items = rssFeed.defaultItems();
				if (items != null)
					{
					int nSize = items.size();
					if ((nSize > 0) && (maxItems > 1) && (items.size() < maxItems))
						items.add(item);
					if (maxItems >= nSize)
						return;
					} // if (items != null)
				} // if (maxItems != RSS_ITEM_NOLIMIT)
			rssFeed.addItem(CAT_NONE, item);
			} // else if (fmtAtom && rssFeed != null && localName.equalsIgnoreCase(RSS_ENTRY))	
		else if (!fmtAtom && item != null && localName.equalsIgnoreCase(RSS_ENCLOSURE))
			{
			// Each enclosure tag replaces the item's enclosure, so the last one in an item wins.
			rssEnclosure = new RssEnclosure();
			item.enclosure = rssEnclosure;
			rssEnclosure.url = attrs.getValue(RSS_URL);
			rssEnclosure.type = attrs.getValue(RSS_TYPE);
			rssEnclosure.length = attrs.getValue(RSS_LENGTH);
			} // if (!fmtAtom && item != null && localName.equalsIgnoreCase(RSS_ENCLOSURE))
		else if (!fmtAtom && item != null && localName.equalsIgnoreCase(RSS_ENCLOSURE2))
			{
			if (rssEnclosure != null)
				{
				String url = attrs.getValue(RSS_URL);
				if (!isNullOrEmpty(url))
					rssEnclosure.url = getTrimUrl(url);
				} // if (rssEnclosure != null)
			} // if (!fmtAtom && item != null && localName.equalsIgnoreCase(RSS_ENCLOSURE2))
		else if (fmtAtom && localName.equalsIgnoreCase(RSS_LINK))
			{
			// Outside an entry the href becomes the feed link; inside, only the first link with an
			// href sets the item link.
			if (item == null)
				rssFeed.link = attrs.getValue(ATOM_HREF);
			else if (isNullOrEmpty(item.link))
				item.link = attrs.getValue(ATOM_HREF);
			} // if (fmtAtom && localName.equalsIgnoreCase(RSS_LINK))
		else if (fmtAtom && localName.equalsIgnoreCase(RSS_LINK2))
			{
			// An Atom origLink with an href overrides any link already set on the entry.
			String url = attrs.getValue(ATOM_HREF);
			if (isNullOrEmpty(url) || item == null)
				return;
			item.link = url;
			} // if (fmtAtom && localName.equalsIgnoreCase(RSS_LINK2))
		else if (rssFeed != null && localName.equalsIgnoreCase(RSS_IMAGE))
			{
			// Marks the image block even when the URL is already known, so nested title, link and
			// url text still goes to the image fields.
			imgStatus = true;
			if (!isNullOrEmpty(rssFeed.imageUrl))
				return;

			String url = attrs.getValue(ATOM_HREF);
			if (isNullOrEmpty(url))
				return;

			rssFeed.imageUrl = getTrimUrl(url);
			} // if (rssFeed != null && localName.equalsIgnoreCase(RSS_IMAGE))
		else if (rssFeed != null && localName.equalsIgnoreCase(RSS_THUMBNAIL))
			{
			// A thumbnail url attribute is used only when no image URL has been found, so an
			// earlier image element takes precedence.
			if (!isNullOrEmpty(rssFeed.imageUrl))
				return;
			String url = attrs.getValue(RSS_URL);
			if (isNullOrEmpty(url))
				return;
			rssFeed.imageUrl = getTrimUrl(url);
			} // if (rssFeed != null && localName.equalsIgnoreCase(RSS_THUMBNAIL))
		} // public void startElement(String uri, String localName, String qName, Attributes attrs)
	} // public final class RssParser extends DefaultHandler
