/*
 * Home screen fragment that wires the reader, podcast, reading plan and media buttons and embeds a
 * DailyVerseFragment in its frame_body container. One shared click listener switches on the view
 * id, passing numeric view codes to UINavigationUtils or starting activities directly. The reader
 * opens only when the saved lookup settings point to a database file that exists. Otherwise, and
 * on any long press of the reader button, BrowseActivity is started for a result with a warning
 * flag. The search filter contract is implemented without any filtering.
 */
package com.Evsalix.LiveBible.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Evsalix.LiveBible.BookUtils;
import com.Evsalix.LiveBible.BrowseActivity;
import com.Evsalix.LiveBible.LookupProperty;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.SermonPlayerActivity;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;

public class MainViewFragment
        extends Fragment
        implements ISearchFilter {
    /**
     * Tag under which the embedded daily verse fragment is added.
     */
    private static final String FRAGMENT_NAME = "viewerFragment";
    Fragment mActiveFragment = null;

    View.OnClickListener mCommandClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentActivity activity = getActivity();

            switch (view.getId()) {
                case R.id.btn_podcast:
                    UINavigationUtils.switchToView(activity, 5, 0, null);
                    break;
                case R.id.btn_media:
                    startMediaPlayer();
                    break;
                case R.id.btn_readingplan:
                    UINavigationUtils.switchToView(activity, 8, 0, null);
                    break;
                case R.id.btn_reader: {
                    // When no saved version's database file exists, the browse screen opens
                    // instead, and its result returns to the activity under request code 257.
                    if (canOpenVersion()) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("viewer", false);
                        UINavigationUtils.switchToView(activity, 1, 0, extras);
                    } else {
                        Intent intent = new Intent(activity, BrowseActivity.class);
                        intent.putExtra("warning", true);
                        activity.startActivityForResult(intent, 257);
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
    View.OnLongClickListener mCommandLongClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            FragmentActivity activity = getActivity();
            switch (view.getId()) {
                case R.id.btn_reader: {
                    Intent intent = new Intent(activity, BrowseActivity.class);
                    intent.putExtra("warning", true);
                    activity.startActivityForResult(intent, 257);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Only a saved "version" key counts as a prior choice; the other settings fall back to
     * BookUtils defaults or 0. The LookupProperty built from them supplies the database path, and
     * the answer is whether that file exists.
     */
    private boolean canOpenVersion() {
        Activity activity = getActivity();
        SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);

        if (prefs.contains("version")) {
            int defLang = BookUtils.getDefaultLanguage();
            int defVers = BookUtils.getDefaultVersion(activity, defLang);
            int language = prefs.getInt("language", defLang);
            int version = prefs.getInt("version", defVers);
            int book = prefs.getInt("book", 0);
            int chapter = prefs.getInt("chapter", 0);
            int mode = prefs.getInt("mode", 0);

            LookupProperty props = new LookupProperty(activity, language, version, book, chapter, mode);
            return IOUtilities.fileExists(props.getDbFilename());
        }
        return false;
    }

    /**
     * Launch failures are logged rather than thrown, so a failed start leaves the home screen as
     * it was.
     */
    private void startMediaPlayer() {
        try {
            Intent activity = new Intent(getActivity(), SermonPlayerActivity.class);
            this.startActivity(activity);
        } catch (Exception ex) {
            LogUtils.LOGE("viewFragment", "Could not start activity:" + ex.getMessage());
        }
    }

    /**
     * Supplies no filter text, and onSearchSubmit returns false for every query.
     */
    @Override
    public String getFilterText() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adds the daily verse on first creation; on recreation it is added again unless this
        // instance still holds the fragment.
        if (savedInstanceState == null || mActiveFragment == null)
            showDailyVerse();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        // The reader button is used without a null check, while the other buttons are checked, so
        // layouts without them still inflate and work.
        View cmd = view.findViewById(R.id.btn_reader);
        cmd.setOnClickListener(mCommandClicked);
        cmd.setOnLongClickListener(mCommandLongClicked);

        if ((cmd = view.findViewById(R.id.btn_podcast)) != null)
            cmd.setOnClickListener(mCommandClicked);
        if ((cmd = view.findViewById(R.id.btn_readingplan)) != null)
            cmd.setOnClickListener(mCommandClicked);
        if ((cmd = view.findViewById(R.id.btn_media)) != null)
            cmd.setOnClickListener(mCommandClicked);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onSearchSubmit(String query) {
        return false;
    }

    void showDailyVerse() {
        FragmentManager fragmentManager = getFragmentManager();
        mActiveFragment = new DailyVerseFragment();
        // replace removes whatever fragment frame_body held, so repeated calls leave a single
        // daily verse fragment there.
        fragmentManager.beginTransaction().replace(R.id.frame_body, mActiveFragment, FRAGMENT_NAME).commit();
    }
}
