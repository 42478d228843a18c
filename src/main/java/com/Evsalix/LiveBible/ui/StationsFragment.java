/*
 * Shows a list of streaming stations loaded through a CursorLoader and plays the chosen one
 * through a bound music service. On first creation the list is empty, so resetAdapter falls
 * through updateListView to reloadListView, which restarts the loader. onLoadFinished then builds
 * the adapter, stores the cursor in the DataBackupFragment, and checks whether the station file
 * should be downloaded again. A tap opens an action mode whose tag holds the clicked row, and a
 * long press plays at once. Playback requests made before the service is bound are kept in
 * mPlayingFeed and replayed from onServiceConnected.
 */
package com.Evsalix.LiveBible.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;

import com.Evsalix.LiveBible.BibleStatic;
import com.Evsalix.LiveBible.DataProvider;
import com.Evsalix.LiveBible.FeedProperty;
import com.Evsalix.LiveBible.IMusicService;
import com.Evsalix.LiveBible.MusicUtils;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.ServiceUtils;
import com.Evsalix.LiveBible.provider.Adapters;
import com.Evsalix.LiveBible.util.LogUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class StationsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Tag used to find the DataBackupFragment in the activity's fragment manager, so a recreated
     * instance gets back the same cursor.
     */
    static final String ADAPTER_FRAGMENT = "adapterFragment";
    /**
     * Bundle key that carries mLastSelect across state saves.
     */
    static final String PROP_SELECTED = "lselected";
    private static final String LOG_TAG = "StationsFragment";
    /**
     * Set in onDestroyView and cleared in onCreate, and read by callers through isFinishing.
     */
    private boolean mIsFinishing = false;
    /**
     * Position of the last tapped or long-pressed row, or -1 when nothing is selected or the data
     * went away.
     */
    private int mLastSelect = -1;
    private ListView mListView = null;
    private BaseAdapter mAdapter = null;
    private ActionMode mActionMode = null;
    /**
     * Feed waiting for the service to connect; it is cleared once a play attempt is made or the
     * service disconnects.
     */
    private FeedProperty mPlayingFeed = null;
    /**
     * Non-null only while bound, which lets attachMusicService skip a second bind.
     */
    private MusicUtils.ServiceToken mToken = null;
    private IMusicService mService = null;
    private DataBackupFragment mBackupFragment = null;
    private Handler mHandler = new Handler();
    /**
     * The tag of the action mode holds the ListViewDataHolder set in onItemClick, and every menu
     * command reads it back.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            runActionCommand(mode, item);
            return true;
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater;
            startActionMode(mode);
            inflater = getActivity().getMenuInflater();
            // The shared track menu is reused; edit and delete are removed so that play is the
            // only station command left.
            inflater.inflate(R.menu.trackmenu, menu);
            menu.removeItem(R.id.item_edit);
            menu.removeItem(R.id.item_delete);
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            destroyActionMode(mode);
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, android.os.IBinder obj) {
            try {
                mService = IMusicService.Stub.asInterface(obj);
                if (mPlayingFeed != null) {
                    // Playback is posted to the handler instead of run inside the binder callback.
                    // onDestroyView clears these posts so none runs after the view is gone.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            playStream(mPlayingFeed);
                        }
                    });
                }
            } catch (Exception e) {
                LogUtils.LOGW(LOG_TAG, "Playing failed:" + e.getMessage());
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            // Clearing the pending feed stops a later reconnect from replaying an old request.
            mPlayingFeed = null;
        }
    };

    private void attachMusicService() {
        if (mToken != null) {
            return;
        }
        FragmentActivity activity = getActivity();
        try {
            // Any failure is only logged and mToken stays null, so the next play request tries to
            // bind again.
            mToken = MusicUtils.bindToService(activity, mServiceConnection);
        } catch (Exception e) {
            LogUtils.LOGE(LOG_TAG, "BindingService Error:" + e.getMessage());
        }
    }

    private void detachMusicService() {
        if (mToken != null) {
            try {
                MusicUtils.unbindFromService(mToken);
                // The token is cleared only when unbinding succeeds.
                mToken = null;
            } catch (Exception e) {
                LogUtils.LOGE(LOG_TAG, "UnbindService Error:" + e.getMessage());
            }
        }
    }

    private void playStream(Cursor cursor) {
        try {
            // getColumnIndexOrThrow throws if a column is absent, and the catch below turns that
            // into a logged error instead of a crash.
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String url = cursor.getString(cursor.getColumnIndexOrThrow("enc_url"));
            // The refid column is passed on as the feed's image.
            String logo = cursor.getString(cursor.getColumnIndexOrThrow("refid"));
            FeedProperty feed = new FeedProperty(0, url, title);
            feed.setImage(logo);
            playStream(feed);
        } catch (Exception e) {
            LogUtils.LOGE(LOG_TAG, "Playback Error:" + e.getMessage());
        }
    }

    private void playStream(FeedProperty feed) {
        if (feed == null) {
            return;
        }
        // Without a bound service, remember the feed and play it once connected
        if (mService == null) {
            mPlayingFeed = feed;
            attachMusicService();
            return;
        }
        try {
            mService.openFile(feed.getUrl(), feed.getTitle(), feed.getImage());
        } catch (Exception e) {
            LogUtils.LOGW(LOG_TAG, "Failed to play stream:" + e.getMessage());
        } finally {
            // Runs whether or not openFile succeeds, so each pending feed is tried at most once.
            mPlayingFeed = null;
        }
    }

    ActionMode activityLaunchActionMode() {
        // Assumes the host activity is an AppCompatActivity; the callback's onCreateActionMode
        // records the new mode in mActionMode.
        return ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
    }

    void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    void destroyActionMode(ActionMode mode) {
        mode.setTag(null);
        mActionMode = null;
    }

    /**
     * The stored cursor can have moved since the tap, so it is moved back to the saved row before
     * being returned. The result is null when the mode has no tag.
     */
    Cursor getActionData(ActionMode mode) {
        ListViewDataHolder holder = (ListViewDataHolder) mode.getTag();
        if (holder != null) {
            Cursor data = (Cursor) holder.getData();
            data.moveToPosition(holder.getPosition());
            return data;
        }
        return null;
    }

    /**
     * Returns 0 when the action mode carries no row.
     */
    long getActionItem(ActionMode mode) {
        ListViewDataHolder holder = (ListViewDataHolder) mode.getTag();
        if (holder != null) {
            return holder.getId();
        }
        return 0;
    }

    boolean isFinishing() {
        return mIsFinishing;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Cursor c = null;
        FragmentActivity activity = getActivity();
        mListView = getListView();
        // A cache hint of 0 turns off the list's solid scroll cache colour.
        mListView.setCacheColorHint(0);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        FragmentManager fm = activity.getSupportFragmentManager();
        // Retained fragment keeps the cursor across configuration changes
        mBackupFragment = (DataBackupFragment) fm.findFragmentByTag(ADAPTER_FRAGMENT);
        if (mBackupFragment == null) {
            mBackupFragment = new DataBackupFragment();
            fm.beginTransaction()
                    .add(mBackupFragment, ADAPTER_FRAGMENT)
                    .commitAllowingStateLoss();
        } else {
            // Reuses the cursor kept from an earlier instance, which saves a reload. A missing one
            // leaves c null and starts a load instead.
            c = (Cursor) mBackupFragment.getData();
        }
        if (savedInstanceState != null) {
            mLastSelect = savedInstanceState.getInt(PROP_SELECTED);
        }
        // With c null this reaches reloadListView through updateListView(true), because mAdapter
        // is still null here.
        resetAdapter(c, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsFinishing = false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Activity activity = getActivity();
        String pathName = getString(R.string.url_evsalix_stations);
        // The id argument is ignored. The station resource string goes into the "file" query
        // parameter, the same string requestStationList uses to name the download and its cache
        // file.
        Uri uriStations = DataProvider.STATIONS_CONTENT_URI.buildUpon().appendQueryParameter("file", pathName).build();
        return new CursorLoader(activity, uriStations, null, null, null, null);
    }

    @Override
    public void onDestroyView() {
        mIsFinishing = true;
        detachMusicService();
        releaseAdapter(true);
        // Removes any playback still posted by onServiceConnected.
        mHandler.removeCallbacksAndMessages(null);
        mListView = null;
        mBackupFragment = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An action mode that is already open is finished first, so only one row's mode is ever
        // active.
        closeActionMode();
        mLastSelect = position;
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(true);
        }
        ListViewDataHolder holder;
        Cursor data = (Cursor) parent.getItemAtPosition(position);
        holder = new ListViewDataHolder(position, id, data);
        // The tag must be set right after starting the mode, because runActionCommand and
        // getActionData read it later.
        activityLaunchActionMode().setTag(holder);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        closeActionMode();
        mLastSelect = position;
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(true);
        }
        Cursor data = (Cursor) parent.getItemAtPosition(position);
        // Long press skips the action mode and plays at once. Returning true consumes the event,
        // so no click follows.
        playStream(data);
        return true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is about to become invalid, so the adapter is dropped and its cursor
        // released.
        releaseAdapter(true);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null result removes the adapter instead of reloading, so a failed query cannot restart
        // the loader over and over.
        resetAdapter(data, data == null);
        if (mBackupFragment != null) {
            mBackupFragment.putData(data);
        }
        requestStationList();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(PROP_SELECTED, mLastSelect);
    }

    void releaseAdapter(boolean closeCursor) {
        if (mAdapter != null) {
            setListAdapter(null);
            if (closeCursor
                    && mAdapter instanceof SimpleCursorAdapter) {
                ((SimpleCursorAdapter) mAdapter).changeCursor(null);
            }
            mAdapter = null;
        }
    }

    void reloadListView() {
        setListShown(false);
        LoaderManager lm = getLoaderManager();
        // Loader id 0 is the only loader here; restarting it runs onCreateLoader again.
        lm.restartLoader(0, null, this);
    }

    void requestStationList() {
        String pathName;
        Activity activity = getActivity();
        if (activity != null
                && !activity.isFinishing()) {
            pathName = getString(R.string.url_evsalix_stations);
            SharedPreferences prefs = activity.getSharedPreferences("LookupPrefs", Activity.MODE_PRIVATE);
            Calendar calendar = Calendar.getInstance();
            // Produces a month-day-year string. One is added to the month because Calendar months
            // count from zero.
            String dateNow = String.format(Locale.ENGLISH, "%02d-%02d-%04d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR));
            String dateStation = prefs.getString("pstation", "01-01-2000");
            File of = BibleStatic.getFileCachePath(activity, "stations_", pathName, ".xml");
            // Download the station list at most once a day, or when the cache file is missing
            if (!dateStation.equals(dateNow)
                    || !of.exists()) {
                // The date is saved before the download starts, so a failed download is not
                // retried the same day unless the cache file is missing.
                prefs.edit().putString("pstation", dateNow).commit();
                try {
                    ServiceUtils.startServiceDownload(activity, pathName, of.getPath(), false);
                } catch (Exception e) {
                    LogUtils.LOGE(LOG_TAG, "Failed to download StationList:" + e.getMessage());
                }
            }
        }
    }

    /**
     * skipAdapter only matters when data is null: true clears the list, and false asks
     * updateListView to reload it.
     */
    void resetAdapter(Cursor data, boolean skipAdapter) {
        Cursor cursor;
        if (data == null) {
            mLastSelect = -1;
            if (skipAdapter) {
                setListAdapter(null);
            } else {
                updateListView(true);
            }
        } else {
            cursor = data;
            mAdapter = Adapters.loadCursorAdapter(getActivity(), R.xml.stations, cursor);
            setListAdapter(mAdapter);
            // Animation is used only when the fragment is resumed; otherwise the list is shown at
            // once.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }
    }

    void runActionCommand(ActionMode mode, MenuItem item) {
        ListViewDataHolder holder = null;
        if ((holder = (ListViewDataHolder) mode.getTag()) == null) {
            return;
        }
        Cursor data = getActionData(mode);
        // Play is the only command handled; any other item just closes the mode.
        if (item.getItemId() == R.id.item_play) {
            if (data != null) {
                playStream(data);
            }
        }
        closeActionMode();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Closes the action mode when a pager hides this page, so it does not stay over another
        // tab.
        if (!isVisibleToUser) {
            closeActionMode();
        }
    }

    void startActionMode(ActionMode mode) {
        mActionMode = mode;
    }

    /**
     * checkAdapter forces a reload even when an adapter exists. A ManagedAdapter reloads itself,
     * and any other adapter goes through the loader. With checkAdapter false and an adapter
     * present, the rows are only redrawn.
     */
    void updateListView(boolean checkAdapter) {
        if (mListView == null) {
            return;
        }
        if (checkAdapter
                || mAdapter == null) {
            if (mAdapter != null
                    && mAdapter instanceof Adapters.ManagedAdapter) {
                ((Adapters.ManagedAdapter) mAdapter).load();
            } else {
                reloadListView();
            }
        } else {
            mListView.invalidateViews();
        }
    }

}
