/*
 * Checks the building blocks that search, notes and feeds rest on, each on input built inline.
 * SearchString.searchString is compared with String.indexOf, with and without a start offset.
 * Accent stripping must keep the text's length. NoteProperty must parse passage keys and tell user
 * notes from verse notes. RssParser must hand back the channel and every item through its
 * callbacks. Only the NoteProperty and RssParser checks use the Robolectric application, as the
 * context for reference parsing.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.Evsalix.LiveBible.nativesearch.SearchString;
import com.Evsalix.LiveBible.util.StringAccentRemover;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the search, notes and feed jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndParsingTest {

    @Test
    public void horspoolSearchFindsWhatIndexOfFinds() {
        String text = "In the beginning God created the heaven and the earth. And the earth was without form";
        // The patterns cover a hit at index 0 ("In the"), a pattern with a space, a word that
        // appears twice ("earth") and a miss ("void"), which must give -1 from both methods.
        for (String pattern : new String[] {"earth", "the heaven", "form", "void", "In the", "And"}) {
            assertEquals(pattern, text.indexOf(pattern), SearchString.searchString(text, pattern));
            // The first "earth" is at 48, so from offset 50 both must find the second one at 63,
            // and patterns that only occur before 50, such as "In the", must give -1.
            assertEquals(pattern, text.indexOf(pattern, 50), SearchString.searchString(text, pattern, 50));
        }
    }

    @Test
    public void accentsAreRemovedOneCharForOne() {
        String text = "Genèse 1:1 Au commencement, Dieu créa les cieux et la terre. Ça";
        String plain = StringAccentRemover.removeAccents(text);
        // Because the length is unchanged and each accented letter becomes one plain letter, an
        // offset found in the stripped text points at the same character in the original.
        assertEquals(text.length(), plain.length());
        assertEquals("Genese 1:1 Au commencement, Dieu crea les cieux et la terre. Ca", plain);
    }

    @Test
    public void wholeChapterNamesNoVerseAndUserNotesNoPassage() {
        Bundle out = new Bundle();
        // A chapter-only reference still parses (returns true), but it must leave "bverse" out of
        // the bundle rather than defaulting it.
        assertTrue(NoteProperty.extractPassageReference(RuntimeEnvironment.getApplication(), "1John 2", out));
        assertFalse("a whole chapter names no verse", out.containsKey("bverse"));
        NoteProperty single = new NoteProperty("GEN 3:16", "Genesis 3:16", null);
        // A single-verse key has no range, so its end verse is the verse itself, 16.
        assertEquals(16, single.getEndVerse());
        assertEquals(NoteProperty.TYPE_VERSE_NOTE, single.getType());
        NoteProperty user = new NoteProperty("user 03052024:101520", "t", "d");
        assertEquals(NoteProperty.TYPE_USER_NOTE, user.getType());
        // The string form of a user note must not parse as a passage, so reference extraction
        // returns false for it.
        assertFalse(NoteProperty.extractPassageReference(RuntimeEnvironment.getApplication(), user.toString(), new Bundle()));
    }

    @Test
    public void rssDocumentIsReadWithItemsAndEnclosure() {
        // The second item has an empty pubDate and no enclosure, so the parser must cope with a
        // blank date and a missing enclosure and still report that item.
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sermons</title>"
                + "<item><title>Grace</title><link>http://127.0.0.1/grace</link>"
                + "<pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://127.0.0.1/grace.mp3\" length=\"100\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Hope</title><link>http://127.0.0.1/hope</link><pubDate></pubDate></item></channel></rss>";
        final List<RssParser.RssItem> items = new ArrayList<>();
        // This is a one-element array so the anonymous callback can store the title, because a
        // captured local must be effectively final.
        final String[] title = new String[1];
        new RssParser().parse(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)), new RssParser.ParserCallback() {
            @Override
            public void startItem(RssParser.RssItem item) {
            }

            @Override
            public void endItem(RssParser.RssItem item) {
                items.add(item);
            }

            @Override
            public void startDoc(RssParser.RssFeed feed) {
            }

            @Override
            public void endDoc(RssParser.RssFeed feed) {
                // The channel title is read at endDoc, after the whole document has been parsed.
                title[0] = feed.title;
            }
        });
        assertEquals("Sermons", title[0]);
        // Two items means the empty pubDate did not drop or end the second item.
        assertEquals(2, items.size());
        assertEquals("Grace", items.get(0).title);
        assertEquals("http://127.0.0.1/grace.mp3", items.get(0).enclosure.url);
        assertEquals("Hope", items.get(1).title);
    }
}
