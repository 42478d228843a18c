/*
 * Drives the app by hand from the start command rather than as a test. start builds a Host,
 * launches FrameworkActivity with the manifest's launch intent, and prints the screen. It then
 * runs each step from the "steps" property, re-reading the front activity from the host after
 * every step, because a step can start or finish activities. Text and id lookups go through
 * roots(), which orders windows from the topmost down, so a dialog is searched before the activity
 * under it. show prints every visible window's view tree and any new toast, then draws all windows
 * into one numbered PNG.
 */
package com.Evsalix.LiveBible.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.Evsalix.LiveBible.FrameworkActivity;
import com.Evsalix.LiveBible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the launcher activity the manifest names, lets it run its first start, prints the
 * screen (every window's view tree with its texts) and writes a PNG; then runs the steps of the
 * "steps" property, separated by ';', printing the screen after each:
 * <ul>
 * <li>{@code click:<text>}: clicks the visible view (button, list row, menu entry) showing that text
 * or described by it;</li>
 * <li>{@code tap:<id>}: clicks the view with that resource id name;</li>
 * <li>{@code drawer:<id>}: selects that drawer item;</li>
 * <li>{@code type:<id>=<text>}: types text into the view with that id;</li>
 * <li>{@code back}: presses Back;</li>
 * <li>{@code restart}: finishes the activity and starts the app again.</li>
 * </ul>
 * Steps act on the topmost window first (a dialog or popup above the activity).
 * Not a test of its own: its name matches no test pattern, so only the start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    /**
     * The host is built inside the test method, once the Robolectric application exists.
     */
    private Host host;
    private Activity activity;
    /**
     * Counts the screenshots written, so each screen gets the next file number.
     */
    private int shot;
    /**
     * Remembers the toast already printed, so the same toast is not printed again on later
     * screens.
     */
    private android.widget.Toast lastToast;

    @Test
    public void start() throws Exception {
        host = new Host();
        launch();
        // With no steps the default is the empty string, which splits into one empty step that the
        // trim check skips.
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                run(step.trim());
                // A step can open another activity or close the current one, so the field is
                // refreshed from the host before the screen is printed.
                activity = host.front();
                show("after " + step.trim());
            }
        }
    }

    private void launch() {
        // The launch intent comes from the package manager, but the activity class passed to the
        // host is FrameworkActivity.
        Intent launch = host.app().getPackageManager().getLaunchIntentForPackage(host.app().getPackageName());
        activity = host.launch(FrameworkActivity.class, launch);
        show("started " + activity.getClass().getSimpleName());
    }

    private void run(String step) {
        // Only the first colon separates the verb, so "type:txtSearch=a:b" gives verb "type" and
        // argument "txtSearch=a:b". A step with no colon, such as "back", gets an empty argument.
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "click": {
                View view = null;
                // Windows are tried topmost first, and the first window holding a matching view
                // wins.
                for (View root : roots()) {
                    view = findByText(root, arg);
                    if (view != null) {
                        break;
                    }
                }
                // No shown view carries the text, so the entries of shown lists and spinners are
                // searched by their items' string form instead.
                if (view == null) {
                    // An entry of a list or spinner that is not on screen: choose it there.
                    for (View root : roots()) {
                        if (choose(root, arg)) {
                            // This runs the host and returns here, so that host.run is not called
                            // a second time at the end of the method.
                            host.run();
                            return;
                        }
                    }
                    throw new IllegalArgumentException("nothing shows the text " + arg);
                }
                // click climbs from the matched view to a clickable ancestor or a list row.
                click(view);
                break;
            }
            case "tap": {
                View view = findById(arg);
                click(view);
                break;
            }
            case "drawer": {
                // The drawer item is selected by calling the activity's listener directly with the
                // menu item found by id, not by tapping the drawer.
                NavigationView drawer = (NavigationView) activity.findViewById(R.id.left_drawer);
                ((FrameworkActivity) activity).onNavigationItemSelected(drawer.getMenu().findItem(id(arg)));
                break;
            }
            case "type": {
                // The id is what comes before the first '=', so the text typed may itself contain
                // '='.
                int eq = arg.indexOf('=');
                ((TextView) findById(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                break;
            }
            case "back": {
                // Back goes to the topmost window: a shown dialog takes it before the activity.
                View top = roots().get(0);
                // A full key press is a down event followed by an up event.
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "restart":
                host.close();
                Intent launch = host.app().getPackageManager().getLaunchIntentForPackage(host.app().getPackageName());
                activity = host.launch(FrameworkActivity.class, launch);
                // This returns without calling host.run, because host.launch has already run the
                // new activity.
                return;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        host.run();
    }

    /**
     * A matched TextView is often a label inside a button or list row. This walks up to the first
     * clickable ancestor or, inside a list, to the row itself. A row is clicked through the
     * AdapterView at the row's position, so the list's item listener fires.
     */
    private void click(View view) {
        View item = view;
        // The climb stops at the child of an AdapterView, so the row, not the list, is what gets
        // clicked.
        while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
            if (item.isClickable()) {
                break;
            }
            item = (View) item.getParent();
        }
        if (item.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            item.performClick();
        }
    }

    /**
     * Looks through every shown AdapterView in the tree for an item whose string form, trimmed,
     * equals the text, ignoring case. A Spinner has its selection set; any other list gets an item
     * click with a null view. Hidden subtrees are skipped, and the first match ends the search.
     */
    private static boolean choose(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (text.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)).trim())) {
                    if (list instanceof android.widget.Spinner) {
                        list.setSelection(i);
                    } else {
                        list.performItemClick(null, i, list.getItemIdAtPosition(i));
                    }
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (choose(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The app's own ids are tried first and then the platform's, so names such as "list" resolve
     * to android.R.id.list. getIdentifier returns 0 when nothing matches.
     */
    private int id(String name) {
        int id = host.app().getResources().getIdentifier(name, "id", host.app().getPackageName());
        if (id == 0) {
            id = host.app().getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /**
     * The first shown view with that id wins, searching windows from the topmost down. A view that
     * has the id but is hidden is passed over.
     */
    private View findById(String name) {
        int id = id(name);
        for (View root : roots()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new IllegalArgumentException("no visible view " + name);
    }

    /**
     * Matches a shown TextView's text, with newlines turned into spaces and trimmed, ignoring
     * case, so a label that wraps onto two lines is matched by its words joined by a space. Any
     * view also matches by its content description. Hidden subtrees are skipped, and the search is
     * depth-first.
     */
    private static View findByText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().replace('\n', ' ').trim())) {
            return view;
        }
        if (view.getContentDescription() != null && text.equalsIgnoreCase(view.getContentDescription().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The windows, topmost first: a dialog or popup above the activity is searched first. */
    private List<View> roots() {
        // host.windows lists the activity's window first, so reversing it puts the topmost window
        // first.
        List<View> roots = new java.util.ArrayList<>(host.windows());
        java.util.Collections.reverse(roots);
        return roots;
    }

    private void show(String title) {
        System.out.println();
        if (activity == null) {
            System.out.println("=== " + title + ": the app has closed");
            return;
        }
        System.out.println("=== " + title + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        // Printed in host order, from the activity up, so the text output reads from the bottom
        // window to the top one.
        List<View> roots = host.windows();
        for (View root : roots) {
            System.out.println("--- window");
            print(root, "");
        }
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // getLatestToast keeps returning the last toast shown, so it is only printed when it
        // differs from the one printed before.
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("--- toast");
            if (toast.getView() != null) {
                print(toast.getView(), "");
            } else {
                System.out.println("\"" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\"");
            }
        }
        View decor = activity.getWindow().getDecorView();
        // Before the first layout the decor can measure 0, and Bitmap.createBitmap rejects a zero
        // size, so the bitmap is at least 1×1.
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Each window is drawn at its position on screen, with the activity first and dialogs or
        // popups over it, so the PNG shows the stack as seen.
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        // Files go to the directory in the "start.screens" property, by default target/screens,
        // and are named screen-00.png, screen-01.png and so on.
        File file = new File(System.getProperty("start.screens", "target/screens"), String.format("screen-%02d.png", shot++));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** A WebView draws nothing here: the text of the page it was given stands for it. */
    private static String pageText(android.webkit.WebView view) {
        // Takes the HTML from the last loadDataWithBaseURL, else from the last loadData, else
        // returns the loaded URL itself. The head is removed, tags become spaces and whitespace is
        // collapsed, so "<head><title>T</title></head><p>Hi</p>" gives "Hi".
        org.robolectric.shadows.ShadowWebView web = shadowOf(view);
        String html = null;
        if (web.getLastLoadDataWithBaseURL() != null) {
            html = web.getLastLoadDataWithBaseURL().data;
        } else if (web.getLastLoadData() != null) {
            html = web.getLastLoadData().data;
        } else if (web.getLastLoadedUrl() != null) {
            return web.getLastLoadedUrl();
        }
        return html == null ? "" : html.replaceAll("(?s)<head>.*?</head>", " ").replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ").trim();
    }

    private void print(View view, String indent) {
        // A view that is not VISIBLE is left out together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                // An id the resources cannot name throws, and the view is then printed without an
                // id.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // a generated id
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                String shown = text.toString().replace('\n', ' ');
                // Texts over 120 characters are cut to 117 plus "...", so every printed text stays
                // within 120 characters.
                line.append(" \"").append(shown.length() > 120 ? shown.substring(0, 117) + "..." : shown).append('"');
            }
        }
        if (view instanceof android.widget.Checkable && ((android.widget.Checkable) view).isChecked()) {
            line.append(" [checked]");
        }
        if (view instanceof android.webkit.WebView) {
            String page = pageText((android.webkit.WebView) view);
            if (!page.isEmpty()) {
                line.append(" page \"").append(page.length() > 120 ? page.substring(0, 117) + "..." : page).append('"');
            }
        }
        // A TextView already shows its text, so only other views print their content description.
        if (!(view instanceof TextView) && view.getContentDescription() != null) {
            line.append(" (").append(view.getContentDescription()).append(')');
        }
        // Only views that carry text, an id, a description, a list or a page are printed. Plain
        // layout wrappers are left out, and their children stay at the same indent, which keeps
        // the tree short.
        boolean meaningful = view instanceof TextView || view.getId() > 0 || view.getContentDescription() != null
                || view instanceof AdapterView
                || view instanceof android.webkit.WebView;
        String childIndent = indent;
        if (meaningful) {
            System.out.println(line);
            childIndent = indent + "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), childIndent);
            }
        }
    }
}
