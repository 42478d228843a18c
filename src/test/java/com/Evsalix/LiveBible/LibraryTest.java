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

    private Host host;
    private ContainerActivity library;
    private ListView rows;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.installed();
        library = host.launch(ContainerActivity.class, new Intent(host.app(), ContainerActivity.class).putExtra("view", 9));
        rows = (ListView) library.findViewById(android.R.id.list);
        long deadline = System.currentTimeMillis() + 5000;
        while ((rows.getAdapter() == null || rows.getAdapter().getCount() == 0) && System.currentTimeMillis() < deadline) {
            host.run();
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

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
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
        host.run();
        library.findViewById(R.id.download_cmd).performClick();
        host.run();
    }

    @Test
    public void aDownloadedModuleIsInstalledAndTheReaderOpensItOffline() {
        File kjv = new File(new LookupProperty(host.app(), 0, 11, 0, 0, 0).getDbFilename());
        assertFalse(kjv.exists());
        download("King James Version");
        long deadline = System.currentTimeMillis() + 10000;
        while (!kjv.exists() && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertTrue("the module is extracted to the version's path", kjv.exists());
        assertFalse("the zip is removed", new File(kjv.getPath().replace(".lbb", ".zip")).exists());
    }

    @Test
    public void aSupporterOnlyModuleAsksForTheUpgrade() {
        download("Amplified Bible");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the upgrade dialog shows", dialog != null && dialog.isShowing());
        assertEquals(library.getString(R.string.message_feature_supporteronly), shadowOf(dialog).getMessage().toString());
        assertFalse(new File(new LookupProperty(host.app(), 0, 0, 0, 0, 0).getDbFilename()).exists());
    }
}
