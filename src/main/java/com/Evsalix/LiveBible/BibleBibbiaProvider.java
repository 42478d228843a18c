package com.Evsalix.LiveBible;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * Pulls the text block (&lt;div id="testo"&gt;) from a downloaded Bibbia page, as the Biblos
 * provider does its block: verse labels (&lt;sup class="v"&gt;N&lt;/sup&gt;) become
 * &lt;sup&gt;N&lt;/sup&gt;, titles (&lt;h2 class="titolo"&gt;) become &lt;h4&gt;, other tags of the
 * block are dropped.
 */
public class BibleBibbiaProvider extends BibleBiblosProvider {

    private static final Pattern SUP_VERSE = Pattern.compile("<sup class=\"v\"[^>]*>(.*?)</sup>");
    private static final Pattern H_TITLE = Pattern.compile("<h2 class=\"titolo\"[^>]*>(.*?)</h2>");
    private static final Pattern SPAN_ALL = Pattern.compile("</?span[^>]*>");
    private static final Pattern P_ALL = Pattern.compile("</?p[^>]*>");
    private static final Pattern BR_TAG = Pattern.compile("<br\\s*/?>");

    public BibleBibbiaProvider() {
        super("<div id=\"testo\">");
    }

    @Override
    public void formatContent(final Context ctx, final LookupProperty prop, final StringBuilder sb) {
        if (sb == null) return;

        replaceString(sb, SUP_VERSE, "<sup>$1</sup>");
        replaceString(sb, H_TITLE, "<h4>$1</h4>");
        replaceString(sb, SPAN_ALL, "");
        replaceString(sb, P_ALL, "");
        replaceString(sb, BR_TAG, " ");
        replaceString(sb, C_NBSP, " ");
    }
}
