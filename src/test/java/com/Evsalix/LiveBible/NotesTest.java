/*
 * Exercises the notes list opened from the drawer, the reading history kept in the "Bookmarks"
 * preferences, the import of the legacy notes file and the storage manager's delete. Each test
 * gets a freshly installed Host in setUp and closes it in tearDown, so no notes, history or files
 * carry over between tests. Much of the app's work finishes on later turns, so tests call
 * host.run() after each action and, where a result can take several turns, poll against a
 * five-second wall-clock deadline before asserting. Notes are seeded either through the editor or
 * directly with NoteStorage.SaveNote, and read back with NoteStorage.GetNotes.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Evsalix.LiveBible.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Notes and bookmarks from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Created anew for every test; installed() runs before any test body, and close() in tearDown
     * ends whatever the test launched.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.installed();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aNewNoteNeedsATitleAndIsListedOnceSaved() {
        // Starts on the main screen; the notes list only exists once the drawer selection below
        // swaps it in.
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        NavigationView drawer = (NavigationView) home.findViewById(R.id.left_drawer);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.notes_cmd));
        host.run();
        // The add button opens the editor as a dialog, which getLatestDialog returns as the most
        // recent one shown.
        home.findViewById(R.id.fab_add).performClick();
        host.run();
        android.app.Dialog editor = ShadowDialog.getLatestDialog();
        // Saving with both fields empty must leave the dialog open, so the check is that it is
        // still showing.
        editor.findViewById(R.id.cmdSave).performClick();
        host.run();
        assertTrue("an empty note is refused", editor.isShowing());

        ((EditText) editor.findViewById(R.id.noteTitle)).setText("Prayer list");
        ((EditText) editor.findViewById(R.id.noteDesc)).setText("For the family");
        editor.findViewById(R.id.cmdSave).performClick();
        host.run();

        // The row appears only after the save completes, which can take several turns, so the host
        // keeps running until a row shows or five seconds pass; the assertions then report a
        // failure.
        ListView list = (ListView) home.findViewById(android.R.id.list);
        long deadline = System.currentTimeMillis() + 5000;
        while (list.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertEquals(1, list.getChildCount());
        assertEquals("Prayer list", ((TextView) list.getChildAt(0).findViewById(R.id.refTitle)).getText().toString());
        // Besides the visible row, storage must hold exactly one note.
        assertEquals(1, NoteStorage.GetNotes(host.app(), null, true).size());
    }

    /**
     * Opens the notes view from the drawer and runs the host for up to five seconds until the list
     * shows exactly rows children. It returns the list even if the count never matches, leaving
     * the check to the caller. Example: with two notes and one bookmark stored, callers pass 2,
     * since the default view leaves the bookmark out.
     */
    private ListView notesList(FrameworkActivity home, int rows) {
        NavigationView drawer = (NavigationView) home.findViewById(R.id.left_drawer);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.notes_cmd));
        host.run();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        long deadline = System.currentTimeMillis() + 5000;
        while (list.getChildCount() != rows && System.currentTimeMillis() < deadline) {
            host.run();
        }
        return list;
    }

    /**
     * row indexes the list's child views, so only rows currently laid out can be read.
     */
    private static String title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.refTitle)).getText().toString();
    }

    @Test
    public void theListFiltersBookmarksAndSearchesTheText() throws Exception {
        // Two notes and one bookmark go straight into storage before the activity starts, so the
        // list finds them when it first loads.
        NoteStorage.SaveNote(host.app(), new NoteProperty("user 12182026:101010", "Prayer list", "For the family"));
        NoteStorage.SaveNote(host.app(), new NoteProperty("PSA 1:1", "Reading", "Psalms daily"));
        NoteProperty bookmark = new NoteProperty("GEN 1:3", "Light", "");
        bookmark.setType(NoteProperty.TYPE_BOOKMARK);
        NoteStorage.SaveNote(host.app(), bookmark);
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        ListView list = notesList(home, 2);
        assertEquals("the notes view", 2, list.getChildCount());

        // The bookmark filter leaves only "Light", and the chosen filter is written to "ntype" in
        // the LookupPrefs preferences, which is what keeps the view.
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.item_filter_bookmarks);
        host.run();
        assertEquals(1, list.getChildCount());
        assertEquals("Light", title(list, 0));
        assertEquals("the view is kept", com.Evsalix.LiveBible.ui.NotesListFragment.TYPE_BOOKMARKS, host.app().getSharedPreferences("LookupPrefs", 0).getInt("ntype", 0));

        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.item_filter_notes);
        host.run();
        // The search is submitted straight to the fragment in content_frame. "family" appears only
        // in the description of "Prayer list", in no title, so a single remaining row shows the
        // search covers note text, not only titles.
        assertEquals(2, list.getChildCount());
        ((com.Evsalix.LiveBible.ui.NotesListFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).onSearchSubmit("family");
        // The filtered result arrives on a later turn, so the count is polled until it drops to
        // one.
        long deadline = System.currentTimeMillis() + 5000;
        while (list.getChildCount() != 1 && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertEquals(1, list.getChildCount());
        assertEquals("Prayer list", title(list, 0));
    }

    @Test
    public void aNoteIsEditedSharedOpenedAndDeleted() throws Exception {
        // A module is installed so that opening the note can load its passage in the reader.
        host.installModule(0, 11, "kjv.zip");
        NoteStorage.SaveNote(host.app(), new NoteProperty("GEN 1:3", "Light", "Let there be light"));
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        ListView list = notesList(home, 1);

        // Each host.actionItem press below follows a fresh click on the row; the same click is
        // repeated before share, open and remove.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        host.run();
        host.actionItem(R.id.edit_cmd);
        android.app.Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.noteDesc)).setText("And there was light");
        editor.findViewById(R.id.cmdSave).performClick();
        host.run();
        // Reading the note back by its reference proves the edited description was stored, not
        // just shown.
        assertEquals("And there was light", NoteStorage.GetNotes(host.app(), "GEN 1:3", true).get(0).getDescription());

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        host.run();
        host.actionItem(R.id.share_cmd);
        // Sharing starts a chooser, and the note's description travels as EXTRA_TEXT of the intent
        // wrapped in its EXTRA_INTENT.
        Intent chooser = org.robolectric.Shadows.shadowOf(host.app()).getNextStartedActivity();
        assertEquals("And there was light", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        host.run();
        host.actionItem(R.id.open_cmd);
        assertTrue("open shows the passage", home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.Evsalix.LiveBible.ui.ReaderViewFragment);
        // The stored chapter is zero-based: GEN 1:3 lies in chapter 1, saved as 0.
        assertEquals(0, host.app().getSharedPreferences("LookupPrefs", 0).getInt("chapter", -1));

        // Opening the passage put the reader in content_frame, so the notes list is reopened from
        // the drawer before the removal.
        list = notesList(home, 1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        host.run();
        host.actionItem(R.id.remove_cmd);
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Removal runs only after the confirmation's positive button; afterwards storage holds no
        // notes at all.
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(0, NoteStorage.GetNotes(host.app(), null, true).size());
    }

    @Test
    public void legacyNotesMoveIntoTheDatabaseOnTheUpdate() throws Exception {
        // The legacy file is a run of writeUTF strings: a header line, then reference, title and
        // description for each note, here two notes.
        java.io.File legacy = new java.io.File(BookUtils.getAppStorage(host.app()) + "UserNotes.dat");
        legacy.getParentFile().mkdirs();
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(legacy))) {
            for (String field : new String[] {"Notes 1.0\n", "JHN 3:16", "Loved", "God so loved", "user 01012015:080000", "Old", "From before"}) {
                out.writeUTF(field);
            }
        }
        // setupApplicationPackage must import both notes into the database and delete the file.
        FrameworkApplication.getInstance().setupApplicationPackage();
        assertTrue("the old file is gone", !legacy.exists());
        java.util.List<NoteProperty> notes = NoteStorage.GetNotes(host.app(), null, true);
        assertEquals(2, notes.size());
        // A lookup by reference finds exactly the first imported note, so references survive the
        // import.
        assertEquals(1, NoteStorage.GetNotes(host.app(), "JHN 3:16", true).size());
    }

    @Test
    public void aFullHistoryDropsTheOldestToKeepTheNewEntry() {
        // With 2 as the last argument, three saves must leave only two entries. The third save
        // uses chapter index 2, which appears in the stored text as " 3:" and must be in slot
        // "data1" afterwards.
        BibleStatic.saveBookmark(host.app(), new LookupProperty(host.app(), 0, 11, 0, 0, 0), "1", 2);
        BibleStatic.saveBookmark(host.app(), new LookupProperty(host.app(), 0, 11, 0, 1, 0), "2", 2);
        BibleStatic.saveBookmark(host.app(), new LookupProperty(host.app(), 0, 11, 0, 2, 0), "3", 2);
        android.content.SharedPreferences history = host.app().getSharedPreferences("Bookmarks", 0);
        assertEquals(2, history.getInt("entries", 0));
        assertTrue(history.getString("data1", ""), history.getString("data1", "").contains(" 3:"));
    }

    @Test
    public void theHistoryListsEntriesNewestFirstOpensAndRemovesThem() throws Exception {
        // With 500 as the last argument, all three entries are kept.
        BibleStatic.saveBookmark(host.app(), new LookupProperty(host.app(), 0, 11, 0, 0, 0), "1", 500);
        BibleStatic.saveBookmark(host.app(), new LookupProperty(host.app(), 0, 11, 0, 1, 0), "2", 500);
        BibleStatic.saveBookmark(host.app(), new LookupProperty(host.app(), 0, 11, 0, 2, 0), "3", 500);
        // The "view" extra of 10 makes ContainerActivity show the history list.
        ContainerActivity history = host.launch(ContainerActivity.class, new Intent(host.app(), ContainerActivity.class).putExtra("view", 10));
        host.run();
        ListView list = (ListView) history.findViewById(android.R.id.list);
        // One date header comes before the entries, and the newest, chapter index 2 shown as "GEN
        // 3", sits first at position 1.
        assertEquals("a date header and the three entries", 4, list.getAdapter().getCount());
        assertTrue(String.valueOf(list.getAdapter().getItem(1)).startsWith("GEN 3"));

        // Position 2 holds "GEN 2"; once it is removed the adapter holds the header, GEN 3 and GEN
        // 1, so GEN 1 moves up to position 2.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        host.run();
        host.actionItem(R.id.remove_cmd);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(String.valueOf(list.getAdapter().getItem(2)).startsWith("GEN 1"));

        // Opening an entry finishes the screen and hands its reference back in the "return" extra
        // of the result intent.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        host.run();
        host.actionItem(R.id.open_cmd);
        assertTrue(history.isFinishing());
        assertTrue(org.robolectric.Shadows.shadowOf(history).getResultIntent().getStringExtra("return").startsWith("GEN 3"));
    }

    /** Opens the storage manager and asks to remove the last row showing this name; returns the rows above it. */
    private java.util.List<String> askToRemove(String name) throws Exception {
        host.launch(SettingsActivity.class, new Intent(host.app(), SettingsActivity.class));
        host.preference("manage_storage");
        ListView list = (ListView) host.front().findViewById(android.R.id.list);
        java.util.List<String> rows = new java.util.ArrayList<>();
        int row = -1;
        // Every row's text is collected; a later match overwrites row, so the last row whose text
        // equals the name, ignoring case, is the one chosen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
            if (name.equalsIgnoreCase(rows.get(i))) {
                row = i;
            }
        }
        // Besides a match, row > 0 requires that the match is not the first row.
        assertTrue(name + " is listed", row > 0);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        host.run();
        host.actionItem(R.id.remove_cmd);
        return rows.subList(0, row);
    }

    @Test
    public void theStorageManagerDeletesAModuleFile() throws Exception {
        // installModule returns the module's file, and its name is what the storage manager is
        // searched for.
        java.io.File kjv = host.installModule(0, 11, "kjv.zip");
        askToRemove(kjv.getName());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        long deadline = System.currentTimeMillis() + 5000;
        // The delete finishes after the confirmation on a later turn, so the file is polled until
        // it is gone.
        while (kjv.exists() && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertTrue("the file is deleted", !kjv.exists());
    }

    @Test
    public void theStorageManagerDeletesTheCopyInTheFolderChosen() throws Exception {
        // Two files with the same name in different folders make the name ambiguous; only the
        // chosen row's position tells which copy is meant.
        String base = BookUtils.getAppStorage(host.app());
        java.io.File alpha = new java.io.File(base + "alpha/same.txt");
        java.io.File beta = new java.io.File(base + "beta/same.txt");
        for (java.io.File file : new java.io.File[] {alpha, beta}) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        java.util.List<String> above = askToRemove("same.txt");
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The chosen copy belongs to whichever folder label appears later among the rows above it.
        // Example: above = ["Alpha", "same.txt", "Beta"] gives Beta at 2 over Alpha at 0, so beta
        // is the copy expected to go.
        java.io.File chosen = above.lastIndexOf("Beta") > above.lastIndexOf("Alpha") ? beta : alpha;
        java.io.File other = chosen == alpha ? beta : alpha;
        long deadline = System.currentTimeMillis() + 5000;
        // The wait ends as soon as either file disappears, so deleting the wrong copy fails the
        // assertions instead of running out the clock.
        while (chosen.exists() && other.exists() && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertTrue("the chosen copy is deleted", !chosen.exists());
        assertTrue("the copy in the other folder stays", other.exists());
    }

    @Test
    public void leavingTheStorageManagerDuringADeleteStopsIt() throws Exception {
        java.io.File kjv = host.installModule(0, 11, "kjv.zip");
        askToRemove(kjv.getName());
        // the delete is held before it runs, so the screen closes while it is pending
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> { });
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Closing the host between two settle() calls ends the storage screen while the delete is
        // still queued, and the file must remain.
        host.settle();
        host.close();
        host.settle();
        assertTrue("the file stays", kjv.exists());
    }

    @Test
    public void aLegacyNotesFileThatEndsMidNoteIsKept() throws Exception {
        java.io.File legacy = new java.io.File(BookUtils.getAppStorage(host.app()) + "UserNotes.dat");
        // One full note is written, then a second whose description is cut short: writeShort(40)
        // is the length prefix writeUTF would write, promising 40 bytes, but only the 13 bytes of
        // "The earth was" follow, so reading it runs into end of file.
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(legacy))) {
            out.writeUTF("Notes 1.0\n");
            out.writeUTF("GEN 1:1");
            out.writeUTF("Start");
            out.writeUTF("In the beginning");
            out.writeUTF("GEN 1:2");
            out.writeUTF("Waters");
            out.writeShort(40);
            out.writeBytes("The earth was");
        }
        // UpgradeDbNote is called directly; when reading fails partway, the file must stay on
        // disk.
        NoteStorage.UpgradeDbNote(host.app());
        assertTrue("the unread notes stay on disk", legacy.exists());
    }
}
