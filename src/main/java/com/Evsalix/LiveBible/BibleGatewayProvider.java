/*
 * Turns a passage page downloaded from the version's URL into the app's HTML format. extractText
 * locates the passage between a start marker and the first of several trailing div blocks, and
 * rewrites site-specific spans, anchors and verse numbers into plain tags. It then wraps the
 * result in the header and footer resources and runs formatContent over the whole string.
 * formatContent removes footnote and cross-reference markers and normalises headings,
 * words-of-Jesus markup, spaces and line breaks. The order of the regex passes matters, because
 * later catch-all patterns strip tags that earlier passes still need to match.
 */
package com.Evsalix.LiveBible;

import android.content.Context;

import com.Evsalix.LiveBible.nativesearch.SearchString;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

public class BibleGatewayProvider extends IBibleProvider {
    private static final Pattern SUP_FOOTNOTE = Pattern.compile("(<sup class='footnote'[^>]*>)(.*?)(</sup>)");
    private static final Pattern SUP_XREF1 = Pattern.compile("(<sup class='xref'[^>]*>)(.*?)(</sup>)");
    private static final Pattern SUP_XREF2 = Pattern.compile("(<sup class='crossreference'[^>]*>)(.*?)(</sup>)");
    private static final Pattern SUP_XREF3 = Pattern.compile("(<sup data-[^>]*>)(.*?)([\\s]*</sup>)");
    private static final Pattern SUP_VERSE = Pattern.compile("(<sup class=\"versenum\">)\\s*(\\d+)\\s*</sup>");
    private static final Pattern SUP_DUPL = Pattern.compile("(<sup>\\d+</sup>)(<sup>\\d+</sup>)");
    private static final Pattern FONT_WOJ = Pattern.compile("(<font class='woj'[^>]*>)");
    private static final Pattern SPAN_STYLE = Pattern.compile("(<span style=[^>]*>)(.*?)(</span>)");
    private static final Pattern SPAN_WOJ = Pattern.compile("(<span class=\"woj\"[^>]*>)(.*?)(</span>)");
    private static final Pattern HDR_ALL = Pattern.compile("(<(h[12345])[^>]*>)(.*?)(</h[12345]>)");
    private static final Pattern BR_ALL = Pattern.compile("(<br[ /\\\\]*>)");
    private static final Pattern DIV_ALL = Pattern.compile("(<[/]*div[^>]*>)");
    private static final Pattern SPAN_VERSION = Pattern.compile("(<span class=\"passage-display[^>]*>)(.*?)(</span>)");
    private static final Pattern SPAN_CHAP = Pattern.compile("(<span class=\"chapternum[^>]*>)(.*?)(</span>)");
    private static final Pattern A_ALL = Pattern.compile("(<a [^>]*>)(.*?)([\\s]*</a>)");
    private static final Pattern SPAN_ALL = Pattern.compile("(<[/]*span[^>]*>)");
    private static final Pattern P_ALL = Pattern.compile("(<[/]*p( class=[^>]*)*>)");

    final String htmlBody = "<body";
    final String htmlResult = "result-text-style-normal";
    final String htmlResult2 = "<h1 class=\"passage-display\">";

    @Override
    public StringBuilder extractText(final Context ctx, final LookupProperty prop) throws IOException {
        final CharSequence htmlStart = ctx.getText(R.string.html_header);
        final CharSequence htmlEnd = ctx.getText(R.string.html_footer);

        final StringBuilder content = new StringBuilder();
        content.append(htmlStart.toString());

        String url = prop.getBookUrl();
        // downloadable versions are not fetched here
        if (BookUtils.requireDownload(prop.getLanguage(), prop.getVersion())) {
            throw new FileNotFoundException("download not supported");
        }

        // load page from website
        final StringBuilder html = BibleStorage.downloadHTML(url, null, false);
        // Adding 5 skips past the literal <body so later searches start inside the body tag.
        int bodyIndex = SearchString.searchString(html, htmlBody) + 5;
        int resIndex = SearchString.searchString(html, htmlResult, bodyIndex);
        int openIndex;
        // The start falls back through markers: just after the result container's opening tag,
        // else just after the passage-display h1, else at an h3 and then an h4, whose tags are
        // kept so the heading stays in the passage.
        if (resIndex == -1) {
            // try header 1
            openIndex = SearchString.searchString(html, htmlResult2, bodyIndex);
            if (openIndex != -1) {
                openIndex += htmlResult2.length();
            } else {
                // try header 3
                openIndex = SearchString.searchString(html, "<h3", bodyIndex);
                if (openIndex == -1) {
                    // try header 4
                    openIndex = SearchString.searchString(html, "<h4", bodyIndex);
                }
            }
        } else {
            // The start is one past the first '>' after the class name, which closes the tag
            // carrying that class.
            openIndex = SearchString.searchString(html, ">", resIndex + htmlResult.length()) + 1;
        }
        if (openIndex == -1) throw new IOException("Invalid entry");

        // The end is the first trailing block found, tried in order: footnotes, crossrefs,
        // publisher, passage, then any div; an earlier kind wins even if a later kind appears
        // sooner in the page.
        int closeIndex = SearchString.searchString(html, "<div class=\"footnotes", openIndex);
        if (closeIndex == -1) closeIndex = SearchString.searchString(html, "<div class=\"crossrefs", openIndex);
        if (closeIndex == -1) closeIndex = SearchString.searchString(html, "<div class=\"publisher", openIndex);
        if (closeIndex == -1) closeIndex = SearchString.searchString(html, "<div class=\"passage", openIndex);
        if (closeIndex == -1) closeIndex = SearchString.searchString(html, "<div", openIndex);
        if (closeIndex == -1) throw new IOException("Invalid entry");

        StringBuilder entry = new StringBuilder(html.substring(openIndex, closeIndex));
        replaceString(entry, DIV_ALL, "");

        // raw content
        replaceString(entry, SPAN_VERSION, "");
        // The chapter number span becomes verse number 1, so the chapter's opening verse carries a
        // marker like the others.
        replaceString(entry, SPAN_CHAP, "<sup>1</sup>");
        replaceString(entry, SPAN_STYLE, "$2");
        replaceString(entry, A_ALL, "$2");
        // For example <sup class="versenum"> 3 </sup> becomes <sup>3</sup>, dropping the spaces
        // around the number.
        replaceString(entry, SUP_VERSE, "<sup>$2</sup>");
        // Words-of-Jesus spans are turned into font tags before SPAN_ALL runs, since that pass
        // strips every remaining span tag and would lose the styling.
        replaceString(entry, SPAN_WOJ, "<font class=\"woj\">$2</font>");
        replaceString(entry, SPAN_ALL, "");

        content.append(entry);
        content.append(htmlEnd.toString());

        // formatContent runs over the header and footer too, not only the extracted passage.
        formatContent(ctx, prop, content);

        return content;
    }

    @Override
    public void formatContent(final Context ctx, final LookupProperty prop, final StringBuilder sb) {
        if (sb == null) return;

        // Footnote and cross-reference markers are deleted together with their contents, unlike
        // other tags that keep their inner text.
        replaceString(sb, SUP_FOOTNOTE, "");
        replaceString(sb, SUP_XREF1, "");
        replaceString(sb, SUP_XREF2, "");
        replaceString(sb, SUP_XREF3, "");
        // Of two adjacent number superscripts only the first is kept, e.g.
        // <sup>1</sup><sup>2</sup> becomes <sup>1</sup>.
        replaceString(sb, SUP_DUPL, "$1");
        // Attributes are dropped from h1 to h5 while the level is kept, e.g. <h3
        // class="x">Title</h3> becomes <h3>Title</h3>.
        replaceString(sb, HDR_ALL, "<$2>$3</$2>");
        replaceString(sb, FONT_WOJ, "<font class=\"woj\">");
        replaceString(sb, C_NBSP, " ");
        // Line breaks become single spaces and all p tags are removed, so the passage flows as one
        // block of text.
        replaceString(sb, BR_ALL, " ");
        replaceString(sb, P_ALL, "");
    }

}
