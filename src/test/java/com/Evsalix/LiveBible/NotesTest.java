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
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        NavigationView drawer = (NavigationView) home.findViewById(R.id.left_drawer);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.notes_cmd));
        host.run();
        home.findViewById(R.id.fab_add).performClick();
        host.run();
        android.app.Dialog editor = ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.cmdSave).performClick();
        host.run();
        assertTrue("an empty note is refused", editor.isShowing());

        ((EditText) editor.findViewById(R.id.noteTitle)).setText("Prayer list");
        ((EditText) editor.findViewById(R.id.noteDesc)).setText("For the family");
        editor.findViewById(R.id.cmdSave).performClick();
        host.run();

        ListView list = (ListView) home.findViewById(android.R.id.list);
        long deadline = System.currentTimeMillis() + 5000;
        while (list.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertEquals(1, list.getChildCount());
        assertEquals("Prayer list", ((TextView) list.getChildAt(0).findViewById(R.id.refTitle)).getText().toString());
        assertEquals(1, NoteStorage.GetNotes(host.app(), null, true).size());
    }
}
