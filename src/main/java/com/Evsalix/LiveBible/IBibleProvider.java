package com.Evsalix.LiveBible;

import android.content.Context;
import android.text.TextUtils;

import com.Evsalix.LiveBible.nativesearch.SearchString;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IBibleProvider {
  final public static String URL_LIVEBIBLE = "lbb://";
  final static Pattern SUP_ALL = Pattern.compile("(<sup[^>]*>)(.*?)(</sup>)");
  final static Pattern HTML_HEAD = Pattern.compile("(<head>)(.*?[\\r\\n]?)*(</head>)");
  final static Pattern ALL_TITLE = Pattern.compile("(<(h[345])[^>]*>)(.*?)(</h[345]>)");
  final static Pattern ALL_HREF = Pattern.compile("(<a[^>]*>)(.*?)(</a>)");
  final static Pattern DIV_BLOCK = Pattern.compile("</div><div>");
  final static Pattern COPYRIGHT = Pattern.compile("(<div id=\"copyr\">)(.*?)(</div>)");
  final static Pattern STRIP_HTML = Pattern.compile("\\<.*?>");

  final protected Pattern C_NBSP = Pattern.compile("&nbsp;");
  final protected Pattern C_CRLF = Pattern.compile("[\\r\\n]");

  /**
   * Trailing whitespace is trimmed and the text split on '-': "5" gives [5,5], "3-7" gives [3,7],
   * "3-5-9" gives [3,9]. A parse failure zeroes result and returns false; an empty reference
   * returns false and leaves result untouched.
   */
  public static boolean getVerseRange(String verseRef, int[] result) {
    if (TextUtils.isEmpty(verseRef) == false) {
      verseRef = verseRef.replaceFirst("\\s+$", "");
      try {
        String[] list = verseRef.split("-");

        if (list.length == 1) {
          result[1] = result[0] = Integer.parseInt(list[0]);
          return true;
        }
        result[0] = Integer.parseInt(list[0]);
        result[1] = Integer.parseInt(list[list.length - 1]);
        return true;
      } catch (Exception ex) {
        result[1] = result[0] = 0;
      }
    }

    return false;
  }

  /**
   * A single verse is found directly by its "<sup>N</sup>" marker and ends at the next <sup> or
   * </div>. Otherwise every sup is scanned. For range [3,5] with sups 1 to 6, sup 3 sets the start
   * and sup 6 cuts the text before it. Without a later sup, the text runs to the next </div>. A
   * start at position 0 counts as not found, and any exception returns what was gathered.
   */
  public static String getVerseText(CharSequence result, String verseRef,
                                    boolean textonly) {
    StringBuilder buffer = new StringBuilder("");
    try {
      StringBuilder input = new StringBuilder(result);
      int offset = -1;

      replaceString(input, HTML_HEAD, "");
      replaceString(input, ALL_TITLE, " ");
      replaceString(input, ALL_HREF, "$2");
      replaceString(input, DIV_BLOCK, "");
      replaceString(input, COPYRIGHT, "");

      // Skip the 6-character page prefix of the reference
      String scope = verseRef.substring(6).trim();

      int[] verse_range = new int[]{0, 0};
      int match;

      if (getVerseRange(scope, verse_range) == false)
        return buffer.toString();

      // Correct verse scope
      StringBuilder matchRef = new StringBuilder();
      // If this is a single verse... search start tag
      if (verse_range[0] > 0) {
        if (verse_range[0] == verse_range[1]) {
          matchRef.append("<sup>").append(scope).append("</sup>");
          offset = SearchString.searchString(input, matchRef.toString());
        }
      }
      // Extract results if an offset was found
      if (offset != -1) {
        match = SearchString.searchString(input, "<sup>", offset + matchRef.length());
        if (match == -1)
          match = SearchString.searchString(input, "</div>", offset);
        if (match != -1)
          buffer.append(input.subSequence(offset, match));
        else
          offset = -1;
      }

      // Fall-back
      if (offset == -1) {
        Matcher fallback = SUP_ALL.matcher(input);
        while (fallback.find()) {
          String Kn = fallback.group(2);
          int[] V = new int[]{0, 0};
          boolean isRange = getVerseRange(Kn, V);
          if (isRange && (V[0] >= verse_range[0]) && (V[1] <= verse_range[1])) {
            if (offset <= 0)
              offset = fallback.start();
            continue;
          }
          if (isRange && (V[1] > verse_range[1])) {
            if (offset <= 0)
              offset = fallback.start();
            else if (verse_range[0] > 0)
              buffer.append(input.subSequence(offset, fallback.start()));
            break;
          }
        }
      }

      // Check if we found a start offset, if any string was captured
      if (offset > 0 && TextUtils.isEmpty(buffer))
        if ((match = SearchString.searchString(input, "</div>", offset)) != -1)
          buffer.append(input.subSequence(offset, match));

      // Verse markers become their number plus a space, e.g. "<sup>3</sup>In" becomes "3 In".
      replaceString(buffer, SUP_ALL, "$2 ");
      if (textonly)
        replaceString(buffer, STRIP_HTML, "");
    } catch (Exception ex) {
    }
    return buffer.toString();
  }

  /**
   * Replaces every match in place and returns true; with no match the buffer is left untouched and
   * false is returned.
   */
  public static boolean replaceString(StringBuilder buffer, Pattern pattern, String value) {
    boolean success = false;
    Matcher matcher = pattern.matcher(buffer);
    if (matcher.find()) {
      buffer.replace(0, buffer.length(), matcher.replaceAll(value));
      success = true;
    }
    return success;
  }

  public abstract StringBuilder extractText(Context ctx, LookupProperty property) throws IOException;

  public abstract void formatContent(Context ctx, LookupProperty property, StringBuilder buffer);
}
