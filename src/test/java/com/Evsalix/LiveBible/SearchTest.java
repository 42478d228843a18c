/*
 * Drives SearchActivity end to end through Host on the app as installed, with a Bible module
 * downloaded and extracted in setUp. Each test types a query and presses the search button, then
 * keeps running the looper, services and background work until rows appear. Tests can start
 * SearchActivity from the home screen or launch it directly. They install other modules for the
 * French scan, the narrowed Old Testament search and stopping a running search. One test covers
 * the reminder shown when there is no module and a blank query. Results are read back from the
 * list adapter as NoteProperty items.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.Evsalix.LiveBible.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;



/**
 * Bible search on the KJV module installed from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * A fresh Host is built for every test and closed after it, so no activities or dialogs carry
     * over between tests.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host().installed();
        // Installs language 0, version 11, and makes it the version read, at its first chapter, so
        // every search below runs against this module unless a test installs another.
        host.installModule(0, 11, "kjv.zip");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The search runs in the background, so this clicks search and then repeats host.run until the
     * list has an adapter with at least one row. After 10 seconds it gives up and returns the list
     * as it is, leaving the caller's assertions to report an empty or missing result.
     */
    private ListView search(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.txtSearch)).setText(text);
        search.findViewById(R.id.btnSearch).performClick();
        ListView results = (ListView) search.findViewById(android.R.id.list);
        long deadline = System.currentTimeMillis() + 10000;
        // The adapter is null until the first result is delivered, so both conditions are needed
        // to avoid a NullPointerException and to wait for actual rows.
        while (results.getAdapter() == null || results.getAdapter().getCount() == 0) {
            if (System.currentTimeMillis() > deadline) {
                break;
            }
            host.run();
        }
        return results;
    }

    @Test
    public void aFullTextSearchListsTheVersesAndAResultOpensTheReader() {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        // This posts message 3 to the home screen's handler. The assertion below checks that, once
        // the host has followed the started activity, SearchActivity is in front.
        home.getHandler().sendEmptyMessage(3);
        host.run();
        assertTrue(host.front() instanceof SearchActivity);
        SearchActivity search = (SearchActivity) host.front();

        ListView results = search(search, "light");
        assertTrue("light is found", results.getAdapter() != null && results.getAdapter().getCount() >= 1);
        // Items are NoteProperty objects: their string form is the book-code key ("GEN 1:3") and
        // getTitle is the readable name ("Genesis 1:5"), and the three hits come in Bible order.
        assertEquals("the three verses of the module that say light", 3, results.getAdapter().getCount());
        assertEquals("GEN 1:3", String.valueOf(results.getAdapter().getItem(0)));
        assertEquals("Genesis 1:5", ((NoteProperty) results.getAdapter().getItem(2)).getTitle());

        // Clicking the first row finishes SearchActivity. host.run then pops the back stack, hands
        // its result to the home activity and brings it back to the front with the reader fragment
        // in place.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        host.run();
        assertEquals("the result goes back to the reader", home, host.front());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.Evsalix.LiveBible.ui.ReaderViewFragment);
    }

    @Test
    public void aHitJustAfterTheVerseNumberIsFound() {
        SearchActivity search = host.launch(SearchActivity.class, new Intent(host.app(), SearchActivity.class));
        // The expected hits have "world" right after the verse number, so a search that skipped
        // the first word of a verse would miss them. startsWith allows further results after the
        // two.
        ListView results = search(search, "world");
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            found.append(((NoteProperty) results.getAdapter().getItem(i)).getTitle()).append(';');
        }
        assertTrue(found.toString(), found.toString().startsWith("John 3:16;John 3:17;"));
    }

    @Test
    public void aScanSearchOfAFrenchModuleIgnoresAccents() throws Exception {
        // The French module is installed as language 1, version 1, and becomes the version read.
        // "crea" only matches "créa" when accents are stripped before comparing.
        host.installModule(1, 1, "lsg.zip");
        SearchActivity search = host.launch(SearchActivity.class, new Intent(host.app(), SearchActivity.class));
        ListView results = search(search, "crea");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("GEN 1:1", String.valueOf(results.getAdapter().getItem(0)));
    }

    @Test
    public void anOldTestamentSearchStopsAtMalachiWhereTheVersionNarrowsIt() throws Exception {
        // The Bible du Semeur holds three chapters of Malachi.
        host.installModule(1, 0, "bds.zip");
        SearchActivity search = host.launch(SearchActivity.class, new Intent(host.app(), SearchActivity.class));
        ((android.widget.Spinner) search.findViewById(R.id.ctlSelection)).setSelection(1);
        ListView results = search(search, "Dieu");
        assertEquals("Genesis only, not John", 3, results.getAdapter().getCount());
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            assertTrue(String.valueOf(results.getAdapter().getItem(i)).startsWith("GEN"));
        }
    }

    @Test
    public void stopEndsARunningSearchBeforeItReachesTheNewTestament() throws Exception {
        host.installModule(1, 0, "bds.zip");
        SearchActivity search = host.launch(SearchActivity.class, new Intent(host.app(), SearchActivity.class));
        ((EditText) search.findViewById(R.id.txtSearch)).setText("Dieu");
        search.findViewById(R.id.btnSearch).performClick();
        // mSearchTask is private, so it is read by reflection to watch the background task and
        // later to see it cleared.
        java.lang.reflect.Field running = SearchActivity.class.getDeclaredField("mSearchTask");
        running.setAccessible(true);
        SearchBaseTask task = (SearchBaseTask) running.get(search);
        // Yields until the task reports a state other than STATE_DONE, so the Stop button is
        // pressed while the scan is running rather than after it.
        while (task.getState() == SearchBaseTask.STATE_DONE) {
            Thread.yield();
        }
        // The latest dialog is the search's progress dialog, and its negative button is the one
        // labelled Stop.
        android.widget.Button stop = ((android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue("the dialog shows Stop", stop.isShown() && "Stop".contentEquals(stop.getText()));
        stop.performClick();
        // Keeps running the host until the activity clears mSearchTask, which lets the stopped
        // task's completion reach the main looper.
        while (running.get(search) != null) {
            host.run();
        }
        ListView results = (ListView) search.findViewById(android.R.id.list);
        // Only the three Genesis hits are listed, so the whole-Bible scan ended before it reached
        // John.
        assertEquals("Genesis only: the whole-Bible scan stopped before John", 3, results.getAdapter().getCount());
    }

    @Test
    public void withoutTheModuleTheReminderShowsAndAnEmptyQueryListsNothing() {
        // the update run sets the reminder flag; version 0 has no module here
        host.app().getSharedPreferences("LookupPrefs", 0).edit().putBoolean("sremind", true).putInt("version", 0).commit();
        // Version 0 has no module installed here, and "sremind" is set, so launching should put
        // the limited-search reminder on screen.
        SearchActivity search = host.launch(SearchActivity.class, new Intent(host.app(), SearchActivity.class));
        android.view.View reminder = null;
        // The reminder may be in the activity or in a window above it, so every window is searched
        // and the first match is kept.
        for (android.view.View window : host.windows()) {
            reminder = reminder != null ? reminder : MediaTest.findText(window, search.getString(R.string.search_islimited));
        }
        assertTrue("the search-is-limited reminder shows", reminder != null);

        ((EditText) search.findViewById(R.id.txtSearch)).setText("  ");
        // The query is only spaces. After running, the list must be empty and no ProgressDialog
        // shown, meaning no search was started for it.
        search.findViewById(R.id.btnSearch).performClick();
        host.run();
        ListView results = (ListView) search.findViewById(android.R.id.list);
        assertEquals(0, results.getAdapter().getCount());
        assertTrue("no search runs", !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
    }
}
