/*
 * extractText downloads the page at the property's book URL and cuts out the text between the
 * marker in htmlResult and the next closing div. It wraps that text in the app's HTML header and
 * footer, then runs formatContent over the whole result. Subclasses pass their own marker through
 * the package-private constructor and override formatContent with their own replacements.
 */
package com.Evsalix.LiveBible;

import android.content.Context;

import com.Evsalix.LiveBible.nativesearch.SearchString;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Pulls the chapter block (&lt;div class="chap"&gt;) from a downloaded Biblos page: verse
 * labels (&lt;span class="reftext"&gt;N&lt;/span&gt;) become &lt;sup&gt;N&lt;/sup&gt;, headings
 * (&lt;p class="hdg"&gt;) become &lt;h3&gt;, links and paragraphs are dropped.
 */
public class BibleBiblosProvider extends IBibleProvider {

    /**
     * The optional anchor around the number lets a linked verse label still reduce to the bare
     * number.
     */
    private static final Pattern SPAN_REFTEXT = Pattern.compile("<span class=\"reftext\"[^>]*>(?:<a[^>]*>)?(.*?)(?:</a>)?</span>");
    private static final Pattern P_HEADING = Pattern.compile("<p class=\"hdg\"[^>]*>(.*?)</p>");
    private static final Pattern A_TAG = Pattern.compile("</?a[^>]*>");
    private static final Pattern SPAN_ALL = Pattern.compile("</?span[^>]*>");
    private static final Pattern P_ALL = Pattern.compile("</?p[^>]*>");
    private static final Pattern BR_TAG = Pattern.compile("<br\\s*/?>");

    /** Where the chapter block of the page starts. */
    final String htmlResult;

    public BibleBiblosProvider() {
        this("<div class=\"chap\">");
    }

    BibleBiblosProvider(String blockStart) {
        htmlResult = blockStart;
    }

    @Override
    public StringBuilder extractText(final Context ctx, LookupProperty prop) throws IOException {
        final StringBuilder content = new StringBuilder(ctx.getText(R.string.html_header).toString());

        final StringBuilder html = BibleStorage.downloadHTML(prop.getBookUrl(), null, false);
        int bodyIndex = SearchString.searchString(html, "<body");
        // The search starts just past "<body", so a match in the head is skipped; if "<body" is
        // absent, the search starts from index 4.
        int openIndex = SearchString.searchString(html, htmlResult, bodyIndex + 5);
        if (openIndex == -1) throw new IOException("Invalid entry");
        openIndex += htmlResult.length();

        // The block ends at the first closing div after the marker, nested or not; if there is
        // none, the rest of the page is taken.
        int closeIndex = SearchString.searchString(html, "</div>", openIndex);
        if (closeIndex == -1) closeIndex = html.length();
        content.append(html.substring(openIndex, closeIndex));
        content.append(ctx.getText(R.string.html_footer).toString());

        // Formatting runs on the assembled text, header and footer included.
        formatContent(ctx, prop, content);
        return content;
    }

    @Override
    public void formatContent(final Context ctx, final LookupProperty prop, final StringBuilder sb) {
        if (sb == null) return;

        // Verse labels and headings are converted before the catch-all span and paragraph
        // removals, which would otherwise strip their tags first.
        replaceString(sb, SPAN_REFTEXT, "<sup>$1</sup>");
        replaceString(sb, P_HEADING, "<h3>$1</h3>");
        replaceString(sb, A_TAG, "");
        replaceString(sb, SPAN_ALL, "");
        replaceString(sb, P_ALL, "");
        replaceString(sb, BR_TAG, " ");
        replaceString(sb, C_NBSP, " ");
    }
}
