/*
 * Drives the module library screen through downloading, aborting, removing, filtering by language
 * and refusing a supporter-only module. setUp installs the app, opens ContainerActivity on the
 * library and pumps host.run until the list has rows. row finds a list position by the text of its
 * item_product view. download selects that row and then presses download_cmd. Installing finishes
 * later than the click, so the tests poll the file system or the download counter against a
 * deadline instead of checking right away.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.Evsalix.LiveBible.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The module library (ContainerActivity view 9) against the stand-in download server.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Each test gets a new Host from setUp, and tearDown closes it. Every step that needs queued
     * work to finish calls host.run on it.
     */
    private Host host;
    /**
     * The library screen and its list. theLanguageFilterListsOneLanguageAndIsKept replaces both
     * after it relaunches the screen.
     */
    private ContainerActivity library;
    private ListView rows;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.installed();
        library = host.launch(ContainerActivity.class, new Intent(host.app(), ContainerActivity.class).putExtra("view", 9));
        rows = (ListView) library.findViewById(android.R.id.list);
        // The list fills only after the catalogue loads, so host.run is pumped until the adapter
        // has a row. After five seconds the loop stops without failing, and the test then fails in
        // row on the missing entry.
        long deadline = System.currentTimeMillis() + 5000;
        while ((rows.getAdapter() == null || rows.getAdapter().getCount() == 0) && System.currentTimeMillis() < deadline) {
            host.run();
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Inflates each row with a null convertView and returns the first position whose item_product
     * text equals product exactly. When no row matches it throws an AssertionError naming the
     * product.
     */
    private int row(String product) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            android.view.View view = rows.getAdapter().getView(i, null, rows);
            if (product.equals(((android.widget.TextView) view.findViewById(R.id.item_product)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + product);
    }

    private void download(String product) {
        int position = row(product);
        // The row is clicked first so the module is selected before download_cmd is pressed. The
        // host.run between the two lets the selection reach the screen.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
        host.run();
        library.findViewById(R.id.download_cmd).performClick();
        host.run();
    }

    @Test
    public void aDownloadedModuleIsInstalledAndTheReaderOpensItOffline() {
        // The expected file comes from LookupProperty for language 0, version 11, so the test
        // checks the same path the reader uses.
        File kjv = new File(new LookupProperty(host.app(), 0, 11, 0, 0, 0).getDbFilename());
        assertFalse(kjv.exists());
        download("King James Version");
        // Extraction follows the download, so the .lbb file is polled for up to ten seconds. The
        // same deadline also bounds the wait for the counter below.
        long deadline = System.currentTimeMillis() + 10000;
        while (!kjv.exists() && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertTrue("the module is extracted to the version's path", kjv.exists());
        // The zip is looked for beside the module, with the .lbb extension swapped for .zip.
        assertFalse("the zip is removed", new File(kjv.getPath().replace(".lbb", ".zip")).exists());
        // The counter is updated after the file appears, so it is polled on its own. The extra
        // host.run after the loop lets any second increment land before the count must equal
        // exactly one.
        while (BibleStatic.getDownloadStats(host.app(), 0, 100, false) == 0 && System.currentTimeMillis() < deadline) {
            host.run();
        }
        host.run();
        assertEquals("the free download count goes up once", 1, BibleStatic.getDownloadStats(host.app(), 0, 100, false));
    }

    @Test
    public void anAbortedDownloadLeavesNothingInstalled() {
        File kjv = new File(new LookupProperty(host.app(), 0, 11, 0, 0, 0).getDbFilename());
        int position = row("King James Version");
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
        host.run();
        library.findViewById(R.id.download_cmd).performClick();
        // No host.run follows the download press, so the abort button is checked while the
        // download is still under way.
        assertTrue(library.findViewById(R.id.btn_abort).isShown());
        library.findViewById(R.id.btn_abort).performClick();
        host.run();
        assertFalse(kjv.exists());
        assertFalse(new File(kjv.getPath().replace(".lbb", ".zip")).exists());
    }

    @Test
    public void removeDeletesTheModuleAfterConfirmation() throws Exception {
        // The module is placed from kjv.zip directly, so this test does not depend on downloading.
        File kjv = host.installModule(0, 11, "kjv.zip");
        int position = row("King James Version");
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
        host.run();
        library.findViewById(R.id.remove_cmd).performClick();
        host.run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(library.getString(R.string.title_remove_data), shadowOf(dialog).getMessage().toString());
        // Checked before the positive button is pressed, to show the file stays until the user
        // confirms.
        assertTrue("asked first", kjv.exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(kjv.exists());
    }

    @Test
    public void theLanguageFilterListsOneLanguageAndIsKept() {
        // The count before filtering, used below to show that the filter narrowed the list.
        int all = rows.getAdapter().getCount();
        shadowOf(library).clickMenuItem(R.id.language_cmd);
        host.run();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // French, after "no filter" and English
        host.run();
        assertEquals("the French heading and modules", 3, rows.getAdapter().getCount());
        row("Bible du Semeur");
        assertTrue(all > 3);
        // Closing the host and relaunching the screen shows that the language choice is stored,
        // not only held by the activity.
        host.close();
        library = host.launch(ContainerActivity.class, new Intent(host.app(), ContainerActivity.class).putExtra("view", 9));
        rows = (ListView) library.findViewById(android.R.id.list);
        host.run();
        assertEquals("the filter is kept", 3, rows.getAdapter().getCount());
    }

    @Test
    public void aSupporterOnlyModuleAsksForTheUpgrade() {
        // Pressing download on this module must bring up the upgrade dialog instead of fetching
        // anything.
        download("Amplified Bible");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the upgrade dialog shows", dialog != null && dialog.isShowing());
        assertEquals(library.getString(R.string.message_feature_supporteronly), shadowOf(dialog).getMessage().toString());
        // Nothing may be installed at the path that LookupProperty gives for version 0.
        assertFalse(new File(new LookupProperty(host.app(), 0, 0, 0, 0, 0).getDbFilename()).exists());
    }
}
