/*
 * Drives the Bible reader in FrameworkActivity, with a module installed in setUp and the host
 * closed in tearDown. Pages are checked through the HTML last given to the WebView's
 * loadDataWithBaseURL, and the passage through the text of action_reference. Calls that the page
 * script makes from the WebView's thread are run on a new thread that is joined before the host
 * runs, so main-thread work they post then takes its turn. Wherever a page, a database row or
 * speech comes later, tests poll host.run() against wall-clock deadlines.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.Evsalix.LiveBible.host.Host;
import com.Evsalix.LiveBible.ui.ReaderViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;


/**
 * The reader, with the KJV module installed from the stand-in server as the library installs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host().installed();
        host.installModule(0, 11, "kjv.zip");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Host.find looks under content_webview for the WebView, and the data of its last
     * loadDataWithBaseURL call is returned.
     */
    private String page(FrameworkActivity activity) {
        WebView web = Host.find(activity.findViewById(R.id.content_webview), WebView.class);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theReaderShowsTheSavedChapterAndAMissingOneAsNotFound() {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        // btn_reader must put a ReaderViewFragment into content_frame.
        home.findViewById(R.id.btn_reader).performClick();
        host.run();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ReaderViewFragment);
        String html = page(home);
        assertTrue(html, html.contains("id=\"verse1\"") && html.contains("In the beginning, God created"));
        assertTrue(html, html.contains("id=\"verse5\""));
        android.widget.TextView reference = (android.widget.TextView) home.findViewById(R.id.action_reference);
        assertTrue("the title names the passage", "Gen. 1 - KJV".contentEquals(reference.getText()));
        // The keep-screen-on flag is set while reading and must be cleared once the main looper
        // has idled through 60000 ms, so the stored timeout can be no longer than that.
        int keepOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue("the screen stays on while reading", (home.getWindow().getAttributes().flags & keepOn) != 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60000));
        assertTrue("until the stored timeout", (home.getWindow().getAttributes().flags & keepOn) == 0);

        // Genesis 3 is not in the module.
        android.support.v4.content.LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent(Constants.COMMAND_VIEWER).putExtra("view", 1).putExtra("book", 0).putExtra("chapter", 2));
        // The chapter extra is zero-based, so 2 asks for the third chapter, and the reader must
        // still show a page, carrying the not-found text.
        host.run();
        html = page(home);
        assertTrue(html, html.contains("Chapter not found"));
    }

    @Test
    public void theTextSizeEntryGivesThePageTheFontSizeOrScalesIt() {
        host.launch(SettingsActivity.class, new Intent(host.app(), SettingsActivity.class));
        // Settings choices are dialog items picked by position; per the assertions, item 5 of
        // textsize makes the page use the font size, and item 3 of fontsize gives 18pt.
        host.preference("textsize");
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        host.preference("fontsize");
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        home.findViewById(R.id.btn_reader).performClick();
        host.run();
        assertTrue("Custom uses the font size", page(home).contains("font-size:18pt"));

        // Item 3 of textsize keeps the page at 1em and scales the text through WebSettings
        // instead.
        host.launch(SettingsActivity.class, new Intent(host.app(), SettingsActivity.class));
        host.preference("textsize");
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        home.findViewById(R.id.btn_reader).performClick();
        host.run();
        assertTrue(page(home).contains("font-size:1em"));
        WebView web = Host.find(home.findViewById(R.id.content_webview), WebView.class);
        assertEquals("Large scales the text", android.webkit.WebSettings.TextSize.LARGER, web.getSettings().getTextSize());
    }

    /**
     * Builds one event at the view's centre with down time 0, dispatches it to the view directly
     * and then recycles it.
     */
    private static void touch(android.view.View view, int action) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(),
                action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Popups such as the arrow bar can be in windows of their own, so every window is searched;
     * the first match that is shown wins, and null means none.
     */
    private android.view.View findInWindows(int id) {
        for (android.view.View window : host.windows()) {
            android.view.View view = window.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void theArrowBarMovesToTheNextChapter() {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        home.findViewById(R.id.btn_reader).performClick();
        host.run();
        WebView web = Host.find(home.findViewById(R.id.content_webview), WebView.class);
        touch(web, android.view.MotionEvent.ACTION_DOWN);
        touch(web, android.view.MotionEvent.ACTION_UP);
        // Idling lets the posted work of the touch run before the arrow bar is searched for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View next = findInWindows(R.id.cmdNext);
        assertTrue("touching the page shows the arrow bar", next != null);
        touch(next, android.view.MotionEvent.ACTION_DOWN);
        // The idle between down and up lets handlers posted on touch-down run, as in a real press.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        touch(next, android.view.MotionEvent.ACTION_UP);
        // After the arrow press, cmdReader is clicked, and the title must then name chapter 2.
        findInWindows(R.id.cmdReader).performClick();
        host.run();
        assertTrue("Gen. 2 - KJV".contentEquals(((android.widget.TextView) home.findViewById(R.id.action_reference)).getText()));
        String html = page(home);
        assertTrue(html, html.contains("The heavens, the earth, and all their vast array were finished."));
    }

    @Test
    public void aVerseSelectedOnThePageIsBookmarkedFromTheActionBar() throws Exception {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        home.findViewById(R.id.btn_reader).performClick();
        host.run();
        ReaderViewFragment reader = (ReaderViewFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        String verse = "God said, \"Let there be light,\" and there was light.";
        // The page script reports the selected verse from the WebView's thread.
        Thread page = new Thread(() -> reader.saveSelection("lbb://3", verse));
        // Joining before host.run() makes sure the call has returned before the main-thread work
        // it posted is run.
        page.start();
        page.join();
        host.run();
        android.view.View bookmark = findInWindows(R.id.item_toggle_hlight);
        assertTrue("the action bar offers the verse actions", bookmark != null);
        bookmark.performClick();
        // The app asks the page for the selection again; the page answers the same way.
        page = new Thread(() -> reader.saveSelection("lbb://3", verse));
        page.start();
        page.join();
        host.run();

        // GetNotes with false must return exactly one entry for GEN 1:3 of TYPE_BOOKMARK, and the
        // page must be told to mark "#verse3" through setBookmark.
        java.util.List<NoteProperty> marks = NoteStorage.GetNotes(host.app(), "GEN 1:3", false);
        assertTrue("the bookmark is stored", marks.size() == 1 && marks.get(0).getType() == NoteProperty.TYPE_BOOKMARK);
        WebView web = Host.find(home.findViewById(R.id.content_webview), WebView.class);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("setBookmark('#verse3')"));
    }

    @Test
    public void aVersionWithoutModuleIsFetchedLiveAndStored() {
        // Version 13 with book 49 and chapter 2, John 3 when zero-based, makes the reader start on
        // a version whose module file does not exist.
        host.app().getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE).edit()
                .putInt("version", 13).putInt("book", 49).putInt("chapter", 2).commit();
        LookupProperty nasb = new LookupProperty(host.app(), 0, 13, 49, 2, 0);
        assertTrue("no NASB module", !new File(nasb.getDbFilename()).exists());
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        // With no module the reader button opens the passage picker; John 3 is picked there.
        home.findViewById(R.id.btn_reader).performClick();
        host.run();
        assertTrue(host.front() instanceof BrowseActivity);
        android.widget.GridView chapters = Host.find(host.front().findViewById(R.id.mainLayout), android.widget.GridView.class);
        // Grid position 2 picks John 3, after which the picker hands control back to home.
        chapters.performItemClick(null, 2, 2);
        host.run();
        assertTrue(host.front() == home);
        long deadline = System.currentTimeMillis() + 10000;
        String html = page(home);
        // html can still be null before the fetched page loads; the loop polls until the verse
        // shows, failing at the deadline with the last html as the message.
        while (html == null || !html.contains("For God so loved the world")) {
            assertTrue(html, System.currentTimeMillis() < deadline);
            host.run();
            html = page(home);
        }
        assertTrue("the gateway page is shown as verses", html.contains("id=\"verse16\""));
        assertTrue("John 3 - NASB".contentEquals(((android.widget.TextView) home.findViewById(R.id.action_reference)).getText()));
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                nasb.getDbFilename(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        // Stored rows count from one: book 49 and chapter 2 are read back as c0bookid 50 and
        // c1chapter 3. rawQuery binds arguments as strings, so CAST makes the comparison numeric.
        try (android.database.Cursor row = db.rawQuery(
                "SELECT c2entry FROM BookText_content WHERE c0bookid = CAST(? AS INTEGER) AND c1chapter = CAST(? AS INTEGER)", new String[] {"50", "3"})) {
            assertTrue("the fetched chapter is stored in the version's module",
                    row.moveToFirst() && row.getString(0).contains("For God so loved the world"));
        } finally {
            db.close();
        }
    }

    /**
     * The fragment is cast without a check, so the reader button must lead to ReaderViewFragment.
     */
    private ReaderViewFragment openReader(FrameworkActivity home) {
        home.findViewById(R.id.btn_reader).performClick();
        host.run();
        return (ReaderViewFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The page script's calls come from the WebView's thread. */
    private void fromPage(Runnable script) throws InterruptedException {
        Thread page = new Thread(script);
        page.start();
        page.join();
        host.run();
    }

    @Test
    public void aLongPressedVerseIsCopiedSharedAndAddedToTheHistory() throws Exception {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        ReaderViewFragment reader = openReader(home);
        // The history count is read first and compared afterwards, since entries can exist before
        // the test acts.
        int read = host.app().getSharedPreferences("Bookmarks", 0).getInt("entries", 0);
        // Each action gets its own round: the verse is clicked from the page, the context menu
        // opened, one item chosen through onContextItemSelected, and the menu dismissed so the
        // next round starts clean.
        for (int id : new int[] {R.id.item_copy_text, R.id.item_send_history, R.id.item_share}) {
            fromPage(() -> reader.clickJSEvent("lbb://3"));
            // Robolectric's WebView ignores the long click the page asks for; it opens the menu as a device does
            home.openContextMenu(Host.find(home.findViewById(R.id.content_webview), WebView.class));
            host.run();
            android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // ProgressDialog is excluded so a loading dialog is not taken for the menu.
            assertTrue("the verse's context menu shows", menu != null && menu.isShowing() && !(menu instanceof android.app.ProgressDialog));
            assertTrue(reader.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(id)));
            menu.dismiss();
            host.run();
        }
        // Afterwards the clipboard holds the verse, the history has exactly one more entry, and
        // the share chooser carries both the verse text and "Genesis 1:3".
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(String.valueOf(clipboard.getText()), String.valueOf(clipboard.getText()).contains("Let there be light"));
        assertEquals("a history entry", read + 1, host.app().getSharedPreferences("Bookmarks", 0).getInt("entries", 0));
        Intent share = shadowOf(host.app()).getNextStartedActivity();
        String text = String.valueOf(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(text, text.contains("Let there be light") && text.contains("Genesis 1:3"));
    }

    @Test
    public void aNoteIsWrittenForTheSelectedVerse() throws Exception {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        ReaderViewFragment reader = openReader(home);
        String verse = "God said, \"Let there be light,\" and there was light.";
        // The selection is saved before the menu item is pressed, and the second call answers the
        // app's renewed request for it.
        fromPage(() -> reader.saveSelection("lbb://3", verse));
        host.actionItem(R.id.item_create_note);
        fromPage(() -> reader.saveSelection("lbb://3", verse));
        // For a verse, the note editor is a separate ContainerActivity, not the dialog the notes
        // list uses.
        assertTrue("the note editor opens", host.front() instanceof ContainerActivity);
        ((android.widget.EditText) host.front().findViewById(R.id.noteTitle)).setText("Light");
        ((android.widget.EditText) host.front().findViewById(R.id.noteDesc)).setText("The first day");
        host.front().findViewById(R.id.cmdSave).performClick();
        host.run();
        // Saving must finish the editor and return to the reader, with exactly one note holding
        // the typed description stored for GEN 1:3.
        assertEquals("back in the reader", home, host.front());
        java.util.List<NoteProperty> notes = NoteStorage.GetNotes(host.app(), "GEN 1:3", true);
        assertEquals(1, notes.size());
        assertEquals("The first day", notes.get(0).getDescription());
    }

    @Test
    public void thePickerAndTheHistoryTakeTheReaderToTheirPassage() throws Exception {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        openReader(home);
        shadowOf(home).clickMenuItem(R.id.action_reference);
        host.run();
        assertTrue(host.front() instanceof BrowseActivity);
        android.widget.GridView chapters = Host.find(host.front().findViewById(R.id.mainLayout), android.widget.GridView.class);
        // Grid position 1 is chapter 2 of the current book.
        chapters.performItemClick(null, 1, 1);
        host.run();
        assertEquals(home, host.front());
        assertTrue("Gen. 2 - KJV".contentEquals(((android.widget.TextView) home.findViewById(R.id.action_reference)).getText()));

        // the history holds Genesis 1 and 2; the older entry is reopened
        BibleStatic.saveBookmark(host.app(), new LookupProperty(host.app(), 0, 11, 0, 1, 0), "1", 500);
        shadowOf(home).clickMenuItem(R.id.item_history);
        host.run();
        assertTrue(host.front() instanceof ContainerActivity);
        android.widget.ListView entries = (android.widget.ListView) host.front().findViewById(android.R.id.list);
        // (the verse of the day the home screen fetched is in the history too)
        int last = entries.getAdapter().getCount() - 1;
        // The list runs newest first, so scanning back from the last item reaches the oldest GEN 1
        // entry; the scan stops at 0, and the assertion checks it found one.
        while (last > 0 && !String.valueOf(entries.getAdapter().getItem(last)).startsWith("GEN 1")) {
            last--;
        }
        assertTrue(String.valueOf(entries.getAdapter().getItem(last)).startsWith("GEN 1"));
        entries.performItemClick(entries.getChildAt(last), last, entries.getItemIdAtPosition(last));
        host.run();
        host.actionItem(R.id.open_cmd);
        assertEquals(home, host.front());
        assertTrue("Gen. 1 - KJV".contentEquals(((android.widget.TextView) home.findViewById(R.id.action_reference)).getText()));
    }

    /**
     * Polls for up to ten seconds until the side pane's WebView has loaded data, returning null on
     * timeout so callers fail on their own assertion.
     */
    private String splitPage(FrameworkActivity home) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            host.run();
            WebView web = Host.find(home.findViewById(R.id.split_second), WebView.class);
            if (web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                return shadowOf(web).getLastLoadDataWithBaseURL().data;
            }
        }
        return null;
    }

    /** Opens the split view and has its version label pick this chapter position of the same version. */
    private String splitChapter(FrameworkActivity home, int position) {
        shadowOf(home).clickMenuItem(R.id.item_splitview);
        host.run();
        home.findViewById(R.id.version_cmd).performClick();
        host.run();
        android.widget.GridView chapters = null;
        for (android.view.View window : host.windows()) {
            // Keeps the first GridView found; later windows are still searched but never replace
            // it.
            chapters = chapters != null ? chapters : Host.find(window, android.widget.GridView.class);
        }
        chapters.performItemClick(null, position, position);
        return splitPage(home);
    }

    @Test
    public void theSplitViewShowsTheChapterBesideAndFollowsTheReaderOnSync() {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        openReader(home);
        // the version label of the side pane picks what it shows: here Genesis 1 of the same version
        String beside = splitChapter(home, 0);
        assertTrue(beside, beside != null && beside.contains("In the beginning, God created"));

        android.support.v4.content.LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent(Constants.COMMAND_VIEWER).putExtra("view", 1).putExtra("book", 0).putExtra("chapter", 1));
        // The broadcast moves the main reader to zero-based chapter 1, Genesis 2; syncview_cmd
        // must then make the side pane load the same chapter, polled until its text appears.
        host.run();
        home.findViewById(R.id.syncview_cmd).performClick();
        host.run();
        WebView web = Host.find(home.findViewById(R.id.split_second), WebView.class);
        long deadline = System.currentTimeMillis() + 10000;
        while (!shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The heavens, the earth") && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertTrue("the side shows Genesis 2 too", shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The heavens, the earth"));
    }

    @Test
    public void theSplitViewMarksTheNotesOfTheChapterItShows() throws Exception {
        // The note sits on GEN 1:1, so the reader's Genesis 1 page must mark it while the side
        // pane's Genesis 2, picked at position 1, must not.
        NoteStorage.SaveNote(host.app(), new NoteProperty("GEN 1:1", "Start", "In the beginning"));
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        openReader(home);
        assertTrue("the reader marks the note", page(home).contains("class=\"note\""));
        String beside = splitChapter(home, 1);
        assertTrue(beside, beside != null && beside.contains("The heavens, the earth") && !beside.contains("class=\"note\""));
    }

    @Test
    public void readAloudSpeaksTheChapterMarksTheVerseReadAndStops() {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        openReader(home);
        WebView web = Host.find(home.findViewById(R.id.content_webview), WebView.class);
        touch(web, android.view.MotionEvent.ACTION_DOWN);
        touch(web, android.view.MotionEvent.ACTION_UP);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Collects the "inqueue" extra of each status broadcast whose status is 4; the test waits
        // for "2" to show up there.
        java.util.List<String> queued = new java.util.ArrayList<>();
        android.support.v4.content.LocalBroadcastManager.getInstance(home).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("status", 0) == 4) {
                    queued.add(intent.getStringExtra("inqueue"));
                }
            }
        }, new android.content.IntentFilter(SpeechService.EVENT_STATUS));
        // cmdSpeaker sits in the arrow bar the touches above brought up. The loop polls the latest
        // TextToSpeech instance until it has spoken text; the same deadline also bounds the wait
        // for "2" below.
        findInWindows(R.id.cmdSpeaker).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        android.speech.tts.TextToSpeech engine = null;
        while ((engine == null || shadowOf(engine).getLastSpokenText() == null) && System.currentTimeMillis() < deadline) {
            host.run();
            engine = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        }
        assertTrue(String.valueOf(shadowOf(engine).getSpokenTextList()),
                shadowOf(engine).getSpokenTextList().get(0).toLowerCase().contains("in the beginning"));

        // as the engine finishes each verse, the next one is marked on the page
        while (!queued.contains("2") && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertTrue(String.valueOf(queued), queued.contains("2"));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("Selection('#verse"));

        // Pressing the speaker again must end the reading; either a stop or a shutdown of the
        // engine passes.
        findInWindows(R.id.cmdSpeaker).performClick();
        host.run();
        assertTrue("stop ends the reading", shadowOf(engine).isStopped() || shadowOf(engine).isShutdown());
    }

    @Test
    public void aBookIsDownloadedWholeInBatchMode() {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        openReader(home);
        // Haggai (two chapters) in the NASB, which has no module: the picker's "Download the book"
        // fetches the whole book.
        shadowOf(home).clickMenuItem(R.id.action_reference);
        host.run();
        // The picker's first child holds the version spinner at 0 and the mode spinner at 1;
        // version position 13 is the same number the nasb lookup below uses as its version.
        android.view.ViewGroup picker = (android.view.ViewGroup) ((android.view.ViewGroup) host.front().findViewById(R.id.mainLayout)).getChildAt(0);
        ((android.widget.Spinner) picker.getChildAt(0)).setSelection(13);
        android.widget.Spinner modes = (android.widget.Spinner) picker.getChildAt(1);
        assertEquals("Download the book", modes.getAdapter().getItem(1).toString());
        modes.setSelection(1);
        host.run();
        // List position 43 is Haggai, stored below as c0bookid 44; with the batch mode chosen,
        // grid position 0 starts the whole-book download.
        Host.find(picker, android.widget.ListView.class).performItemClick(null, 43, 43);
        host.run();
        Host.find(picker, android.widget.GridView.class).performItemClick(null, 0, 0);
        LookupProperty nasb = new LookupProperty(host.app(), 0, 13, 43, 0, 0);
        long deadline = System.currentTimeMillis() + 20000;
        int stored = 0;
        // The module file appears only once the download writes it, so existence is checked before
        // each open; the count for book 44 is re-read until both chapters are in or twenty seconds
        // pass.
        while (stored < 2 && System.currentTimeMillis() < deadline) {
            host.run();
            if (new File(nasb.getDbFilename()).exists()) {
                android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                        nasb.getDbFilename(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
                try (android.database.Cursor rows = db.rawQuery(
                        "SELECT count(*) FROM BookText_content WHERE c0bookid = CAST(? AS INTEGER)", new String[] {"44"})) {
                    stored = rows.moveToFirst() ? rows.getInt(0) : 0;
                } finally {
                    db.close();
                }
            }
        }
        assertEquals("both chapters of Haggai are stored", 2, stored);
    }
}
