/*
 * Robolectric tests that open each screen the way the app does: through drawer selections on the
 * home activity, activity results, local broadcasts and a service started by an alarm. Every test
 * starts from a fresh Host marked as installed. The helpers pump the main looper or call
 * Host.settle() so that background and posted work finishes before anything is checked. Each test
 * asserts what the user sees and also what the screen leaves behind, such as stored preferences,
 * result intents, alarms or notifications.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Evsalix.LiveBible.host.Host;
import com.Evsalix.LiveBible.ui.DailyVerseFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The screens the first commit named but did not hold, each opened the way the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Rebuilt in setUp for every test. Gives access to settle(), app() and the static view finder
     * used below.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // An installed, current app: no licence agreement, no tutorial, no upgrade restore.
        host.installed();
    }

    /**
     * setup() drives the activity through create, start and resume. settle() then runs the work
     * queued during launch, so callers can inspect fragments and dialogs at once.
     */
    private FrameworkActivity startHome() {
        FrameworkActivity activity = Robolectric.buildActivity(FrameworkActivity.class).setup().get();
        host.settle();
        return activity;
    }

    /**
     * Calls the activity's listener directly with the menu item of the given id, skipping the
     * drawer's open and tap gestures. The id must be in the drawer menu, because findItem returns
     * null for an unknown id.
     */
    private static void selectDrawerItem(FrameworkActivity activity, int id) {
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.left_drawer);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(id));
    }

    /**
     * Polls for up to 10 seconds, idling the main looper on each pass, because the dialog may
     * appear only after background work. Only the latest alert dialog is checked, so a matching
     * dialog hidden behind a newer one is not found.
     */
    private AlertDialog waitForDialog(String title) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString())) {
                return dialog;
            }
            // Fails with "no dialog <title>" once the deadline passes. Otherwise it sleeps 20 ms
            // so other threads can make progress.
            assertTrue("no dialog " + title, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * The purchase command opens a list dialog. Row 0 is the restore entry and rows 1 to 4 are the
     * store items. Buying row 1 must end in the IAP-failed error dialog with feature 1 still
     * locked.
     */
    @Test
    public void purchaseDialogListsTheStoreItemsAndAPurchaseEndsUnpaid() throws Exception {
        FrameworkActivity activity = startHome();
        selectDrawerItem(activity, R.id.purchase_cmd);
        AlertDialog dialog = waitForDialog(activity.getString(R.string.view_purchase));

        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals("the restore row and the four store items", 5, items.getCount());
        assertEquals("Restore purchases", ((com.Evsalix.LiveBible.iap.SkuDetails) items.getItem(0)).getTitle());
        assertEquals("$1.99", ((com.Evsalix.LiveBible.iap.SkuDetails) items.getItem(1)).getPrice());

        // Index 1 is the first store item (the $1.99 row), not the restore row.
        shadowOf(dialog).clickOnItem(1);
        AlertDialog failed = waitForDialog(activity.getString(R.string.view_error));
        assertEquals(activity.getString(R.string.message_error_iap_failed), shadowOf(failed).getMessage().toString());
        assertTrue("nothing is unlocked", !BibleStatic.unlockFeature(activity, 1));
    }

    @Test
    public void browseActivityReturnsThePickedPassage() {
        // Positions flow straight through to the result. Book position 49 fills the chapter grid
        // with 21 cells, and chapter position 2 finishes the activity with RESULT_OK and extras
        // book=49 and chapter=2.
        ActivityController<BrowseActivity> controller = Robolectric.buildActivity(BrowseActivity.class).setup();
        BrowseActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(R.id.mainLayout);
        ListView books = Host.find(root, ListView.class);
        GridView chapters = Host.find(root, GridView.class);
        // A null view is passed, and the position and id are both 49.
        books.performItemClick(null, 49, 49);
        // The chapter adapter update is posted to the main looper, so it is idled before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21, chapters.getAdapter().getCount());
        chapters.performItemClick(null, 2, 2);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(49, result.getIntExtra("book", -1));
        assertEquals(2, result.getIntExtra("chapter", -1));
    }

    @Test
    public void dailyVerseAsksTheServiceForTodaysVerseAndShowsABroadcastOne() throws InterruptedException {
        FrameworkActivity activity = startHome();
        Fragment verse = activity.getSupportFragmentManager().findFragmentById(R.id.frame_body);
        assertTrue(verse instanceof DailyVerseFragment);
        TextView text = (TextView) verse.getView().findViewById(R.id.ctlQuote);
        TextView reference = (TextView) verse.getView().findViewById(R.id.refTitle);
        // Waits up to 10 seconds for the reference text, settling on each pass while the verse is
        // fetched. On timeout the loop just exits, and the assertions below fail.
        long deadline = System.currentTimeMillis() + 10000;
        while (reference.getText().length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            host.settle();
        }
        // The fetched verse is stored in LookupPrefs under "ref" and "votd". The view shows ref as
        // is and votd with its HTML rendered to plain text.
        android.content.SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
        assertTrue("the server's verse of the day is fetched", prefs.getString("ref", "").length() > 0);
        assertEquals(prefs.getString("ref", ""), reference.getText().toString());
        assertEquals(android.text.Html.fromHtml(prefs.getString("votd", "")).toString(), text.getText().toString());

        // An update broadcast replaces the shown verse: EXTRA_SUBJECT becomes the reference and
        // EXTRA_TEXT becomes the quote.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(RSSFeedService.EVENT_UPDATE)
                .putExtra(Intent.EXTRA_SUBJECT, "John 3:16").putExtra(Intent.EXTRA_TEXT, "For God so loved the world"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("For God so loved the world", text.getText().toString());
        assertEquals("John 3:16", ((TextView) verse.getView().findViewById(R.id.refTitle)).getText().toString());
    }

    @Test
    public void settingsChangeAKeyAndTheHomeReloads() {
        FrameworkActivity home = startHome();
        selectDrawerItem(home, R.id.settings_cmd);
        // The drawer starts SettingsActivity for a result. The test reads the recorded intent
        // instead of letting the system launch it.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // Writing the key straight to the shared preferences stands in for the user editing it.
        // The next line expects the settings screen to have set RESULT_OK in response.
        settings.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE).edit().putString("fontsize", "18pt").commit();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // A one-element array lets the anonymous receiver set the flag. The receiver is registered
        // before the result is delivered so it catches the broadcast.
        final boolean[] notified = new boolean[1];
        LocalBroadcastManager.getInstance(home).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only an update with reason 2 counts as the settings reload.
                notified[0] = intent.getIntExtra(Constants.UPDATE_REASON, 0) == 2;
            }
        }, new android.content.IntentFilter(Constants.COMMAND_UPDATE));
        // Hands the result back to the home activity as the system would, which should make it
        // broadcast COMMAND_UPDATE.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the home screen reloads the settings", notified[0]);
    }

    /**
     * Picks spinner item 1 and unchecks the first command box. It then optionally checks the hour
     * box at hourRange, sets 07:45 in the time picker opened by the next button, and saves.
     */
    private ReminderSettingsActivity reminderAt745(int hourRange) {
        ReminderSettingsActivity activity = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        ((android.widget.Spinner) activity.findViewById(R.id.ctlSelection)).setSelection(1);
        ((CheckBox) ((android.view.ViewGroup) activity.findViewById(R.id.layout_commands)).getChildAt(0)).setChecked(false);
        // A negative hourRange leaves the default hour boxes untouched.
        if (hourRange >= 0) {
            ((CheckBox) ((android.view.ViewGroup) activity.findViewById(R.id.layout_hours)).getChildAt(hourRange)).setChecked(true);
        }
        activity.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the latest dialog is the time picker opened by the next button.
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateTime(7, 45);
        picker.getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.cmdSave).performClick();
        host.settle();
        return activity;
    }

    @Test
    public void reminderSettingsArmTheReminderAlarmOnlyInTheChosenHours() {
        ReminderSettingsActivity activity = reminderAt745(-1);
        android.content.SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
        assertEquals("1", prefs.getString("reminder", ""));
        assertEquals("1,2,3,4,5,6", prefs.getString("reminder_days", ""));
        assertEquals("the default hours, 8-20 h", "2,3,4,5,6", prefs.getString("reminder_hours", ""));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // With the default hours 2 to 6, 07:45 falls outside the allowed hours. So no alarm is
        // armed, and a toast with the not-open message is shown instead.
        assertTrue("07:45 is outside the hours", shadowOf(alarms).peekNextScheduledAlarm() == null);
        assertEquals(activity.getString(R.string.message_schedule_notopen), ((TextView) org.robolectric.shadows.ShadowToast
                .getLatestToast().getView().findViewById(R.id.ctl_message)).getText().toString());

        // Checking hour box 1 adds "1" to the stored hours, which lets 07:45 arm an alarm.
        reminderAt745(1);
        assertEquals("1,2,3,4,5,6", prefs.getString("reminder_hours", ""));
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        // The trigger time is read back in the local calendar and formatted with a fixed locale,
        // so it compares as "07:45" everywhere.
        assertEquals("07:45", String.format(java.util.Locale.ENGLISH, "%02d:%02d", at.get(java.util.Calendar.HOUR_OF_DAY), at.get(java.util.Calendar.MINUTE)));

        // the alarm goes off
        android.app.PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
        // Fires the alarm by starting the service with the pending intent's saved intent, as
        // AlarmManager would.
        host.app().startService(shadowOf(alarm).getSavedIntent());
        host.settle();
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, and its content intent must open the home
        // activity.
        assertEquals("the reminder is posted", 1, shadowOf(notifications).getAllNotifications().size());
        android.app.PendingIntent open = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        assertEquals(FrameworkActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }
}
