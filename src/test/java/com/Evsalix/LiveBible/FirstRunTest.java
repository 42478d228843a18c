/*
 * Walks a fresh install through its first launch and then a second launch on the same Host.
 * Accepting the licence dialog must lead to a ProgressDialog and set mUpdateComplete. Then come
 * three tutorial pages whose buttons read Next, Next and Finish, after which seen_tutorial is
 * stored and only the home window remains. The second launch must add no dialog.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.Evsalix.LiveBible.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The first start of a fresh install: licence agreement, update, the three tutorial pages, home;
 * a second start goes straight to home.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstStartAgreesUpdatesTeachesThenSecondStartGoesHome() throws Exception {
        Host host = new Host();
        // Uses the package's launcher intent, the one sent by a start from the home screen.
        Intent launch = host.app().getPackageManager().getLaunchIntentForPackage(host.app().getPackageName());
        FrameworkActivity activity = host.launch(FrameworkActivity.class, launch);

        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue("the licence agreement shows", eula.isShowing());
        assertEquals("Accept", ((AlertDialog) eula).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ((AlertDialog) eula).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();

        boolean progressShown = false;
        // Checks every dialog shown so far, since the progress dialog may already be closed by the
        // time of this check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressShown |= dialog instanceof android.app.ProgressDialog;
        }
        assertTrue("the update ran behind its progress dialog", progressShown && activity.mUpdateComplete);
        String[] pages = {"Next", "Next", "Finish"};
        for (String label : pages) {
            // The latest dialog is read again on each page, so the test passes whether the
            // tutorial reuses one dialog or shows a new one per page.
            Dialog help = ShadowDialog.getLatestDialog();
            assertTrue("the tutorial shows", help.isShowing());
            Button next = (Button) help.findViewById(R.id.btn_next);
            assertEquals(label, next.getText().toString());
            next.performClick();
            host.run();
        }
        assertTrue(host.app().getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE).getBoolean("seen_tutorial", false));
        // A single window means the home activity has nothing left above it.
        assertEquals("home has no dialog above it", 1, host.windows().size());
        assertTrue(activity.findViewById(R.id.btn_reader).isShown());

        host.close();
        // Counted before the second launch, so any dialog that launch shows changes the count and
        // fails the assert.
        int dialogs = ShadowDialog.getShownDialogs().size();
        FrameworkActivity second = host.launch(FrameworkActivity.class, launch);
        assertEquals("a second start shows no dialog", dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(second.findViewById(R.id.btn_reader).isShown());
        assertFalse(second.isFinishing());
    }
}
