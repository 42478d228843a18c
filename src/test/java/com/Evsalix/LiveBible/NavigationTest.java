/*
 * Checks how the home screen, FrameworkActivity, routes the user. Drawer items, home buttons, the
 * COMMAND_VIEWER local broadcast and VIEW intents each land on a fragment in content_frame or on
 * another activity. It also covers the help, about and share dialogs, the ad banner for
 * non-supporters, the analytics opt-out and the storage permission request for data kept on the
 * card. setUp installs the app and launches home. The drawer and back helpers pump host.run, so
 * each switch has finished before the next assertion. Fragments inside home are read with content,
 * and other activities with host.front.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.Evsalix.LiveBible.host.Host;
import com.Evsalix.LiveBible.ui.DownloaderFragment;
import com.Evsalix.LiveBible.ui.FeedsListFragment;
import com.Evsalix.LiveBible.ui.NotesListFragment;
import com.Evsalix.LiveBible.ui.StudyPlanFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The drawer, the viewer broadcast and view intents, Up, help, about and share, from the home
 * screen of an installed app.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private Host host;
    /**
     * Launched in setUp. Tests that relaunch home build a separate instance instead of reusing
     * this one.
     */
    private FrameworkActivity home;

    @After
    public void tearDown() {
        host.close();
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.installed();
        home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
    }

    private void drawer(int id) {
        NavigationView drawer = (NavigationView) home.findViewById(R.id.left_drawer);
        // onNavigationItemSelected is called directly with the item looked up from the drawer's
        // menu, without opening the drawer.
        home.onNavigationItemSelected(drawer.getMenu().findItem(id));
        host.run();
    }

    private Fragment content() {
        // Returns the fragment currently in home's content_frame, or null.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void back() {
        // Back goes to the front activity, which may be home or a screen opened over it.
        host.front().onBackPressed();
        host.run();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        drawer(R.id.notes_cmd);
        assertTrue(content() instanceof NotesListFragment);
        drawer(R.id.studyplan_cmd);
        assertTrue(content() instanceof StudyPlanFragment);
        // Two backs undo the study plan and notes screens in reverse order, leaving the home
        // reader button shown.
        back();
        back();
        assertTrue("back returns home", home.findViewById(R.id.btn_reader).isShown());

        drawer(R.id.downloader_cmd);
        // The downloader opens in its own ContainerActivity, unlike notes and study plan, and back
        // returns to the same home instance.
        assertTrue(host.front() instanceof ContainerActivity);
        assertTrue(((ContainerActivity) host.front()).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof DownloaderFragment);
        back();
        assertEquals(home, host.front());

        drawer(R.id.media_cmd);
        assertTrue(host.front() instanceof SermonPlayerActivity);
        back();

        drawer(R.id.settings_cmd);
        assertTrue(host.front() instanceof SettingsActivity);
        back();

        drawer(R.id.recorder_cmd);
        // With no supporter setting the recorder is locked: the drawer shows the supporter-only
        // dialog instead, which is dismissed before the next item.
        AlertDialog locked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("the recorder stays for supporters", home.getString(R.string.message_feature_supporteronly),
                shadowOf(locked).getMessage().toString());
        locked.dismiss();
        host.run();

        drawer(R.id.help_cmd);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The help pages load into a WebView, the first child of content_webview. Its last loaded
        // HTML shows which page is current.
        android.webkit.WebView pages = (android.webkit.WebView) ((android.view.ViewGroup) help.findViewById(R.id.content_webview)).getChildAt(0);
        assertFalse("the first page has nothing before it", help.findViewById(R.id.btn_previous).isEnabled());
        help.findViewById(R.id.btn_next).performClick();
        host.run();
        assertTrue(shadowOf(pages).getLastLoadDataWithBaseURL().data.contains("Tools"));
        help.findViewById(R.id.btn_previous).performClick();
        host.run();
        assertTrue("back to the first page", shadowOf(pages).getLastLoadDataWithBaseURL().data.contains("Welcome to Live Bible"));
        help.dismiss();
        host.run();

        drawer(R.id.about_cmd);
        Dialog about = ShadowDialog.getLatestDialog();
        TextView text = (TextView) about.findViewById(R.id.ctl_eulatext);
        assertTrue(text.getText().toString().startsWith("Live Bible is provided as is"));
        about.dismiss();
        host.run();

        drawer(R.id.sharethis_cmd);
        // Share starts an ACTION_CHOOSER that wraps the send intent in EXTRA_INTENT, and that
        // intent's text must be message_share_this.
        Intent chooser = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.message_share_this), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void viewerBroadcastAndViewIntentOpenTheirScreens() {
        // The view extra picks the screen: 3 opens notes in home, 9 opens a separate container,
        // and 0 returns to the home buttons.
        LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent(Constants.COMMAND_VIEWER).putExtra("view", 3));
        host.run();
        assertTrue(content() instanceof NotesListFragment);

        LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent(Constants.COMMAND_VIEWER).putExtra("view", 9));
        host.run();
        assertTrue("the library opens in the container", host.front() instanceof ContainerActivity);
        back();

        LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent(Constants.COMMAND_VIEWER).putExtra("view", 0));
        host.run();
        assertTrue(home.findViewById(R.id.btn_reader).isShown());

        // A VIEW intent given to the running home through onNewIntent is routed by the same view
        // extra, and 5 opens the feeds list.
        home.onNewIntent(new Intent(Intent.ACTION_VIEW).putExtra("view", 5));
        host.run();
        assertTrue(content() instanceof FeedsListFragment);
    }

    @Test
    public void upFromTheContainerLeadsToTheHome() {
        drawer(R.id.downloader_cmd);
        // NavUtils reads the parent declared for the container in the manifest, which must be
        // FrameworkActivity.
        Intent up = android.support.v4.app.NavUtils.getParentActivityIntent(host.front());
        assertNotNull("the container declares its parent", up);
        assertEquals(FrameworkActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        home.findViewById(R.id.btn_reader).performClick();
        host.run();
        assertTrue("with no module installed the reader button opens the passage picker",
                host.front() instanceof BrowseActivity);
        back();

        home.findViewById(R.id.btn_podcast).performClick();
        host.run();
        assertTrue(content() instanceof FeedsListFragment);
        back();

        home.findViewById(R.id.btn_readingplan).performClick();
        host.run();
        assertTrue(content() instanceof StudyPlanFragment);
        back();

        home.findViewById(R.id.btn_media).performClick();
        host.run();
        assertTrue(host.front() instanceof SermonPlayerActivity);
    }

    @Test
    public void adsShowForNonSupportersOnlyAndTheInterstitialMessagePasses() throws Exception {
        // With no donate preference, the ad container's first child is an AdView.
        android.view.ViewGroup ads = (android.view.ViewGroup) home.findViewById(R.id.content_ads);
        assertTrue("the banner is set up", ads.getChildCount() > 0
                && ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // Message 1001 is sent to home's handler and run. The test only requires it to pass
        // without an error.
        home.getHandler().sendEmptyMessage(1001);
        host.run();
        // Home is closed so the relaunch below reads the donate preference at startup.
        host.close();

        // With donate stored as app.donation.small in LookupPrefs, the relaunched home must leave
        // its ad container empty.
        host.app().getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE).edit()
                .putString("donate", "app.donation.small").commit();
        FrameworkActivity supporter = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        assertEquals("a supporter sees no ads", 0,
                ((android.view.ViewGroup) supporter.findViewById(R.id.content_ads)).getChildCount());
    }

    @Test
    public void analyticsSendsTheStartEventAndHonoursTheOptOut() {
        // The start event is checked through the line AnalyticsUtils logs when it tracks the
        // event.
        assertTrue("the day's start event reaches the tracker", org.robolectric.shadows.ShadowLog.getLogsForTag("AnalyticsUtils")
                .stream().anyMatch(log -> log.msg.startsWith("Analytics trackEvent: Activity / Started / Main")));
        com.google.android.gms.analytics.GoogleAnalytics analytics =
                com.google.android.gms.analytics.GoogleAnalytics.getInstance(host.app());
        assertFalse(analytics.getAppOptOut());

        host.launch(SettingsActivity.class, new Intent(host.app(), SettingsActivity.class));
        host.preference("tracker_optin");
        // After host.preference acts on tracker_optin, the stored value must be false. The true
        // default in this read makes a missing key fail.
        assertFalse(host.app().getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE).getBoolean("tracker_optin", true));
        // The opt-out takes effect on the next home launch, which must set both app opt-out and
        // dry run.
        host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        assertTrue("opted out", analytics.getAppOptOut());
        assertTrue("hits are not sent", analytics.isDryRunEnabled());
    }

    @Test
    public void storageOnTheCardAsksThePermissionAndUpdatesOnceGranted() {
        // The running home is closed so the next launch sees the denied permissions and the card
        // storage setting from its start.
        host.close();
        String[] storage = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(host.app()).denyPermissions(storage);
        // an older install keeps its data on the card
        new java.io.File(android.os.Environment.getExternalStorageDirectory(), "LiveBible").mkdirs();
        // storage_dir set to sdRoot, together with an existing LiveBible folder on external
        // storage, is the case that needs the storage permissions.
        host.app().getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE).edit().putString("storage_dir", "sdRoot").commit();
        FrameworkActivity card = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(card).getLastRequestedPermission();
        // Home asks with request code 1002 and holds back its update until the answer arrives, so
        // mUpdateComplete stays false.
        assertEquals(1002, request.requestCode);
        assertFalse("the update waits for the permission", card.mUpdateComplete);

        shadowOf(host.app()).grantPermissions(storage);
        // The result is delivered by hand with both grants 0, which is PERMISSION_GRANTED. The
        // update must then run and show a ProgressDialog.
        card.onRequestPermissionsResult(1002, storage, new int[] {0, 0});
        host.run();
        assertTrue("the granted method ran the update", card.mUpdateComplete);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof android.app.ProgressDialog));
    }
}
