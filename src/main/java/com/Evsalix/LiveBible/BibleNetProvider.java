/*
 * Extracts a passage from a downloaded page by taking the contents of the styletxt div and
 * wrapping them in the header and footer resources. formatContent then converts the site's span
 * and paragraph classes into sup, h3 and h4 tags and strips the rest.
 */
package com.Evsalix.LiveBible;

import android.content.Context;

import com.Evsalix.LiveBible.nativesearch.SearchString;

import java.io.IOException;
import java.util.regex.Pattern;

public class BibleNetProvider extends IBibleProvider {

    private static final Pattern SPAN_CREF = Pattern.compile("<(span class=\"reference\"[^>]*>)(.*?)(</span>)");
    private static final Pattern SPAN_ALL = Pattern.compile("<([/]*span[^>]*>)");
    private static final Pattern P_CHAPTER = Pattern.compile("<(p class=\"chapitre\"[^>]*>)(.*?)(</p>)");
    private static final Pattern P_POETIQUE = Pattern.compile("<(p class=\"poetique\"[^>]*>)(.*?)(</p>)");
    private static final Pattern P_TITLE = Pattern.compile("<(p class=\"titre[^>]*>)(.*?)(</p>)");
    private static final Pattern SC_TAG = Pattern.compile("<(sc[^>]*>)(.*?)(</sc>)");
    private static final Pattern P_ALL = Pattern.compile("(<[/]*p>)");

    final String htmlResult = "<div class=\"styletxt\">";
    final String htmlEnd = "</span></span> <br>";

    public BibleNetProvider() {
    }

    @Override
    public StringBuilder extractText(final Context ctx, LookupProperty prop) throws IOException {
        final CharSequence htmlStart = ctx.getText(R.string.html_header);
        final CharSequence htmlFooter = ctx.getText(R.string.html_footer);

        final StringBuilder content = new StringBuilder();
        content.append(htmlStart.toString());

        String url = prop.getBookUrl();
        // load page from website
        final StringBuilder html = BibleStorage.downloadHTML(url, null, false);
        int bodyIndex = SearchString.searchString(html, "<body");
        // The marker is searched only after <body and its 5 characters; openIndex is then moved
        // past the marker so the div tag itself is not copied.
        int openIndex = SearchString.searchString(html, htmlResult, bodyIndex + 5);
        if (openIndex == -1) throw new IOException("Invalid entry");

        openIndex += htmlResult.length();

        // If no closing div follows, nothing is appended and the result holds only the header and
        // footer.
        int closeIndex = SearchString.searchString(html, "</div>", openIndex);
        if (closeIndex != -1) {
            // htmlEnd is 19 characters long, so this search starts 39 characters before the
            // closing div; a match between start and end cuts that trailing markup off the
            // passage.
            int tailIndex = SearchString.searchString(html, htmlEnd, closeIndex - htmlEnd.length() - 20);
            if (tailIndex > openIndex && tailIndex < closeIndex) {
                closeIndex = tailIndex;
            }
            StringBuilder entry = new StringBuilder(html.substring(openIndex, closeIndex));
            content.append(entry);
        }

        content.append(htmlFooter.toString());

        formatContent(ctx, prop, content);

        return content;
    }

    @Override
    public void formatContent(final Context ctx, final LookupProperty prop, final StringBuilder sb) {
        if (sb == null) return;

        // Reference spans become verse superscripts before SPAN_ALL strips every other span tag.
        replaceString(sb, SPAN_CREF, "<sup>$2</sup>");
        replaceString(sb, SPAN_ALL, "");
        // Classed paragraphs are rewritten first because P_ALL only matches bare <p> and </p>,
        // which it removes last.
        replaceString(sb, P_CHAPTER, "<h3>$2</h3>");
        replaceString(sb, SC_TAG, "$2");
        replaceString(sb, P_POETIQUE, "$2");
        replaceString(sb, P_TITLE, "<h4>$2</h4>");
        replaceString(sb, P_ALL, "");
        replaceString(sb, C_NBSP, " ");
    }

}
