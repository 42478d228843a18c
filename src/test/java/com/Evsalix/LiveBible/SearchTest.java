package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.Evsalix.LiveBible.host.Host;
import com.Evsalix.LiveBible.util.IOUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.StubServer;

/**
 * Bible search on the KJV module installed from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private Host host;

    private void install(int language, int version, String zipName) throws Exception {
        Context app = host.app();
        String module = new LookupProperty(app, language, version, 0, 0, 0).getDbFilename();
        File zip = new File(module.replace(".lbb", ".zip"));
        zip.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(zip)) {
            IOUtilities.downloadFile(StubServer.BASE + "/modules/" + zipName, 0, 0, out, null);
        }
        assertTrue(IOUtilities.extractFileAs(zip.getPath(), module, app.getString(R.string.kword)));
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Context app = host.app();
        install(0, 11, "kjv.zip");
        app.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE).edit()
                .putInt("licver", Constants.SOFTWARE_VERSION).putInt("config", 1).putBoolean("seen_tutorial", true)
                .putInt("language", 0).putInt("version", 11).putInt("book", 0).putInt("chapter", 0).commit();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private ListView search(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.txtSearch)).setText(text);
        search.findViewById(R.id.btnSearch).performClick();
        ListView results = (ListView) search.findViewById(android.R.id.list);
        long deadline = System.currentTimeMillis() + 10000;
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
        home.getHandler().sendEmptyMessage(3);
        host.run();
        assertTrue(host.front() instanceof SearchActivity);
        SearchActivity search = (SearchActivity) host.front();

        ListView results = search(search, "light");
        assertTrue("light is found", results.getAdapter() != null && results.getAdapter().getCount() >= 1);
        assertEquals("the three verses of the module that say light", 3, results.getAdapter().getCount());
        assertEquals("GEN 1:3", String.valueOf(results.getAdapter().getItem(0)));
        assertEquals("Genesis 1:5", ((NoteProperty) results.getAdapter().getItem(2)).getTitle());

        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        host.run();
        assertEquals("the result goes back to the reader", home, host.front());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.Evsalix.LiveBible.ui.ReaderViewFragment);
    }

    @Test
    public void aScanSearchOfAFrenchModuleIgnoresAccents() throws Exception {
        install(1, 1, "lsg.zip");
        host.app().getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE).edit()
                .putInt("language", 1).putInt("version", 1).commit();
        SearchActivity search = host.launch(SearchActivity.class, new Intent(host.app(), SearchActivity.class));
        ListView results = search(search, "crea");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("GEN 1:1", String.valueOf(results.getAdapter().getItem(0)));
    }
}
