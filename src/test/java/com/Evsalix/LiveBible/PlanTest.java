/*
 * Drives the reading plan screen opened from the drawer, and the verse-of-the-day home-screen
 * widget. setUp installs a module before each test so plan days can open in the reader, and
 * tearDown closes the host. Plan rows arrive on later turns, so waitForRows runs the host for up
 * to ten seconds before asserting the count. The plan test is one ordered scenario: choose a plan,
 * tick a day, share the report, leave and relaunch to see the tick kept, open a day, then remove
 * the plan.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Evsalix.LiveBible.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The reading plan from the drawer, and the verse-of-the-day widget.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // installed() returns the host, which lets the setup chain it.
        host = new Host().installed();
        host.installModule(0, 11, "kjv.zip");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Each call selects the drawer item again, so callers take the returned list fresh instead of
     * keeping an older one.
     */
    private ListView openPlan(FrameworkActivity home) {
        NavigationView drawer = (NavigationView) home.findViewById(R.id.left_drawer);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.studyplan_cmd));
        host.run();
        return (ListView) home.findViewById(android.R.id.list);
    }

    private void waitForRows(ListView days, int count) {
        long deadline = System.currentTimeMillis() + 10000;
        // The adapter stays null until the plan's data loads, so it is checked before counting.
        while ((days.getAdapter() == null || days.getAdapter().getCount() != count) && System.currentTimeMillis() < deadline) {
            host.run();
        }
        assertEquals(count, days.getAdapter().getCount());
    }

    @Test
    public void aPlanIsChosenTickedKeptSharedOpenedAndRemoved() throws Exception {
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        ListView days = openPlan(home);
        home.findViewById(R.id.cmdView).performClick();
        host.run();
        // The first entry of the plan chooser is picked; its three days fill the list, the first
        // covering Matthew 1-3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForRows(days, 3);
        View first = days.getAdapter().getView(0, null, days);
        assertEquals("Matthew 1-3", ((TextView) first.findViewById(R.id.labelRef)).getText().toString());

        // tick the first day
        first.findViewById(R.id.ctlCheck).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The touch on the check box followed by the row click records the tick that the relaunch
        // below looks for.
        days.performItemClick(first, 0, days.getItemIdAtPosition(0));
        host.run();

        // share the progress report: the chooser gets the provider's stream, which opens
        home.findViewById(R.id.cmdShare).performClick();
        // The chooser starts only after work on later turns, so the host keeps running until one
        // shows up or ten seconds pass.
        Intent chooser = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (chooser == null && System.currentTimeMillis() < deadline) {
            host.run();
            chooser = shadowOf(host.app()).getNextStartedActivity();
        }
        Uri report = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The report is served by the app's content provider under the study path with file
        // studyplan.htm; opening it through the content resolver proves a non-empty file is behind
        // it.
        assertEquals("content://com.evsalix.livebible.dataprovider/study?file=studyplan.htm", report.toString());
        try (android.os.ParcelFileDescriptor file = host.app().getContentResolver().openFileDescriptor(report, "r")) {
            assertTrue("the report is there", file.getStatSize() > 0);
        }

        // leave for the home screen and come back: the leaving screen saves the tick
        java.io.File progress = new java.io.File(AppStorage.getApplicationStorageDirectory(host.app()), "plan_"
                + com.Evsalix.LiveBible.util.IOUtilities.hashKeyForDisk(StubServer.BASE + "/plans/gospels.htm") + ".data");
        // The progress file's name comes from hashing the plan's address on the test server.
        // Resetting its modification time to 0 makes the next write visible, and since the loop
        // only sleeps without running the host, the save must complete on its own after the
        // navigation home.
        progress.setLastModified(0);
        NavigationView drawer = (NavigationView) home.findViewById(R.id.left_drawer);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.home_cmd));
        host.run();
        deadline = System.currentTimeMillis() + 10000;
        while (progress.lastModified() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("the leaving screen saves the tick", progress.lastModified() > 0);
        // Closing the host and launching again means the done state read below cannot come from
        // the old screen.
        host.close();
        home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        days = openPlan(home);
        waitForRows(days, 3);
        // Each row's item is a Cursor, and a positive "complete" value marks the day done.
        assertTrue("the first day stays done", ((android.database.Cursor) days.getAdapter().getItem(0)).getLong(
                ((android.database.Cursor) days.getAdapter().getItem(0)).getColumnIndex("complete")) > 0);

        // open the second day's reading
        days.performItemClick(days.getAdapter().getView(1, null, days), 1, days.getItemIdAtPosition(1));
        host.run();
        host.actionItem(R.id.open_cmd);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.Evsalix.LiveBible.ui.ReaderViewFragment);
        // Book and chapter are saved zero-based: the second day, Matthew 4, is stored as book 46
        // and chapter 3.
        assertEquals("Matthew 4", 46, host.app().getSharedPreferences("LookupPrefs", 0).getInt("book", 0));
        assertEquals(3, host.app().getSharedPreferences("LookupPrefs", 0).getInt("chapter", 0));

        // remove the plan
        days = openPlan(home);
        waitForRows(days, 3);
        home.findViewById(R.id.cmdRemove).performClick();
        host.run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        // Removing the plan clears the "studyplan" preference to empty.
        assertEquals("", host.app().getSharedPreferences("LookupPrefs", 0).getString("studyplan", ""));
    }

    @Test
    public void theWidgetShowsTheVerseOpensTheAppAndFollowsANewVerse() {
        // The stored verse is what the widget shows before anything is fetched.
        host.app().getSharedPreferences("LookupPrefs", 0).edit().putString("votd", "In the beginning").commit();
        // the widget's receiver as the manifest declares it
        host.app().registerReceiver(new DailyVerseWidgetProvider(), new android.content.IntentFilter(RSSFeedService.EVENT_UPDATE));
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app());
        // createWidgets returns the ids it made; one widget is made with the daily-verse layout.
        int id = shadowOf(widgets).createWidgets(DailyVerseWidgetProvider.class, R.layout.appwidget_dailyverse_layout, 1)[0];
        View widget = shadowOf(widgets).getViewFor(id);
        TextView quote = (TextView) widget.findViewById(R.id.ctlQuote);
        assertEquals("In the beginning", quote.getText().toString());
        quote.performClick();
        assertEquals(FrameworkActivity.class.getName(),
                shadowOf(host.app()).getNextStartedActivity().getComponent().getClassName());

        // the service fetches the day's verse
        BibleStatic.startFeedService(host.app());
        // The view is looked up by id again on each pass, since an update may replace the widget's
        // view; the loop ends once the text changes. At the end the widget must show exactly what
        // was stored under "votd".
        long deadline = System.currentTimeMillis() + 10000;
        while (quote.getText().toString().equals("In the beginning") && System.currentTimeMillis() < deadline) {
            host.run();
            quote = (TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.ctlQuote);
        }
        assertEquals(host.app().getSharedPreferences("LookupPrefs", 0).getString("votd", ""), quote.getText().toString());
        assertTrue(!quote.getText().toString().equals("In the beginning"));
    }
}
