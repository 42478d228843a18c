/*
 * Shows the saved reading history as a list grouped under date headers, and lets the user open,
 * remove or clear entries. HistoryAdapter reads the entry count and each entry's data and date
 * strings straight from the "Bookmarks" preferences. It inserts up to five header rows among the
 * entries, lists the newest entry first, and maps list positions back to stored indices. Tapping
 * an entry starts a support action mode whose tag carries that entry. Its menu commands either
 * hand the entry back to the caller (through the target fragment or the activity's Handler) or ask
 * for confirmation and delete through BibleStatic. The adapter is rebuilt from preferences on
 * every resume and after each deletion.
 */
package com.Evsalix.LiveBible.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.Evsalix.LiveBible.BibleStatic;
import com.Evsalix.LiveBible.NoteProperty;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HistoryDialogFragment extends StyleDialogFragment
        implements AdapterView.OnItemClickListener {
    /**
     * Key under which the last tapped list position is saved with the instance state.
     */
    static String PROP_NPOS = "npos";
    /**
     * Message code posted to the activity's Handler when no target fragment is set to receive the
     * result.
     */
    private static final int HANDLER_CLOSE = 1000;

    /**
     * Each header row adds one to getCount, so a row's list position and its stored index differ
     * by the number of headers above it, and the order is reversed.
     */
    private static class HistoryAdapter extends BaseAdapter {
        private static final String ENTRIES_KEY = "entries";
        private static final String HEADER_PREFIX = "--";

        /**
         * Stored dates are parsed as month-day-year; an entry whose date fails to parse is grouped
         * as today (see computeSections).
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
        private String[] bookQueries;
        private String[] bookNames;
        private String[] groupLabels;
        private int entryCount;
        /**
         * Number of header rows shown, 0 to 5; each level implies every earlier group's header, so
         * level 3 means today, yesterday and recent headers all exist.
         */
        private int sectionLevel;
        /**
         * A header position of 0 also means "not placed", which does no harm because position 0 is
         * always the today header whenever sectionLevel is above zero.
         */
        private int headerTodayPos;
        private int headerYesterdayPos;
        private int headerRecentPos;
        private int headerWeekPos;
        private int headerOlderPos;

        private SharedPreferences prefs;

        public HistoryAdapter(Context context) {
            Resources resources = context.getResources();
            bookQueries = resources.getStringArray(R.array.array_bookquery);
            bookNames = resources.getStringArray(R.array.array_booklist);
            groupLabels = resources.getStringArray(R.array.history_groups_date);

            prefs = context.getSharedPreferences("Bookmarks", Context.MODE_PRIVATE);

            // Entries live under data0..dataN-1 and date0..dateN-1 with the highest index the
            // newest, so this count bounds every key read below.
            entryCount = prefs.getInt(ENTRIES_KEY, 0);
            headerYesterdayPos = headerTodayPos = 0;
            headerRecentPos = headerOlderPos = headerWeekPos = 0;
            sectionLevel = 0;
            computeSections();
        }

        /**
         * Walks entries from newest to oldest while pos counts the rows emitted so far. The first
         * entry that falls into a group places that group's header before it, along with the
         * headers of any earlier groups that were skipped. Example: one entry from today and one
         * from 40 days ago give the today header at 0 and the entry at 1. The yesterday, recent,
         * week and older headers then take 2 to 5, the old entry takes 6, sectionLevel is 5 and
         * getCount is 7.
         */
        private void computeSections() {
            if (entryCount > 0) {
                Calendar timeToday, timeTemp;
                int pos, i;

                headerTodayPos = 0;
                sectionLevel = 1; // default only today

                // Midnight today is the base; the group boundaries are that midnight moved back 1,
                // 2, 8 and 31 days.
                timeToday = Calendar.getInstance();
                timeToday.set(Calendar.HOUR_OF_DAY, 0);
                timeToday.set(Calendar.MINUTE, 0);
                timeToday.set(Calendar.SECOND, 0);
                timeToday.set(Calendar.MILLISECOND, 0);

                Calendar timeYesterday = (Calendar) timeToday.clone();
                timeYesterday.add(Calendar.DAY_OF_MONTH, -1);

                Calendar time2DaysAgo = (Calendar) timeToday.clone();
                time2DaysAgo.add(Calendar.DAY_OF_MONTH, -2);

                Calendar timeLastWeek = (Calendar) timeToday.clone();
                timeLastWeek.add(Calendar.DAY_OF_MONTH, -8);

                Calendar timeOlder = (Calendar) timeToday.clone();
                timeOlder.add(Calendar.DAY_OF_MONTH, -31);

                pos = 0;
                // stops once the oldest group header has been placed
                for (i = entryCount - 1; i >= 0 && headerOlderPos == 0; i--) {
                    String sdate = prefs.getString(String.format(Locale.ENGLISH, "date%d", i), "");

                    // Starting from a clone of today means an empty or unparsable date equals
                    // timeToday and therefore lands in the today group.
                    timeTemp = (Calendar) timeToday.clone();
                    try {
                        timeTemp.setTime(dateFormat.parse(sdate));
                    } catch (Exception ex) {
                    }

                    // Boundaries are tried oldest first, so each entry joins the oldest group
                    // whose boundary it falls on or before; a date later than today matches no
                    // branch, places no header, but still takes a row.
                    if (timeOlder.compareTo(timeTemp) >= 0) {
                        if (headerOlderPos == 0) {
                            // pos is 0 only before any row exists, so the today header sits at 0
                            // even when the newest entry is older than today.
                            if (pos == 0)
                                headerTodayPos = pos++;
                            if (headerYesterdayPos == 0)
                                headerYesterdayPos = pos++;
                            if (headerRecentPos == 0)
                                headerRecentPos = pos++;
                            if (headerWeekPos == 0)
                                headerWeekPos = pos++;
                            headerOlderPos = pos++;
                        }
                        sectionLevel = 5;
                    } else if (timeLastWeek.compareTo(timeTemp) >= 0) {
                        if (headerWeekPos == 0) {
                            if (pos == 0)
                                headerTodayPos = pos++;
                            if (headerYesterdayPos == 0)
                                headerYesterdayPos = pos++;
                            if (headerRecentPos == 0)
                                headerRecentPos = pos++;
                            headerWeekPos = pos++;
                            headerOlderPos = 0;
                        }
                        sectionLevel = 4;
                    } else if (time2DaysAgo.compareTo(timeTemp) >= 0) {
                        if (headerRecentPos == 0) {
                            if (pos == 0)
                                headerTodayPos = pos++;
                            if (headerYesterdayPos == 0)
                                headerYesterdayPos = pos++;
                            headerRecentPos = pos++;
                            headerWeekPos = headerOlderPos = 0;
                        }
                        sectionLevel = 3;
                    } else if (timeYesterday.compareTo(timeTemp) >= 0) {
                        if (headerYesterdayPos == 0) {
                            if (pos == 0)
                                headerTodayPos = pos++;
                            headerYesterdayPos = pos++;
                            headerWeekPos = headerRecentPos = headerOlderPos = 0;
                        }
                        sectionLevel = 2;
                    } else if (timeToday.compareTo(timeTemp) >= 0) {
                        if (pos == 0)
                            headerTodayPos = pos++;
                        headerWeekPos = headerRecentPos = headerYesterdayPos = headerOlderPos = 0;
                        sectionLevel = 1; // today only
                    }
                    // Reserves the entry's own row after any header rows just placed above it.
                    pos++;
                }
            }
        }

        /**
         * Subtracts the number of headers above the position, found by the highest header lying
         * before it, then reverses the order because row 0 shows the newest stored index. In the
         * computeSections example, position 6 is past the older header at 5, so p is 1 and the
         * stored index is 2-1-1 = 0; position 1 gives p 0 and index 1. Returns 0 when there are no
         * entries.
         */
        public int toEntryIndex(int position) {
            int p = 0;
            if (entryCount > 0) {
                if (sectionLevel >= 5 && position > headerOlderPos)
                    p = position - 5;
                else if (sectionLevel >= 4 && position > headerWeekPos)
                    p = position - 4;
                else if (sectionLevel >= 3 && position > headerRecentPos)
                    p = position - 3;
                else if (sectionLevel >= 2 && position > headerYesterdayPos)
                    p = position - 2;
                else if (sectionLevel >= 1 && position > headerTodayPos)
                    p = position - 1;
                p = entryCount - p - 1;
            }
            return p;
        }

        /**
         * Header rows are disabled through isEnabled, so the list must be told that not every item
         * is enabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Header strings carry HEADER_PREFIX so getView can style them and strip it; labels are
         * read from history_groups_date in today, yesterday, recent, week, older order.
         */
        public String headerText(int position) {
            String s = HEADER_PREFIX;
            if (sectionLevel >= 1 && position == headerTodayPos)
                s += groupLabels[0];
            else if (sectionLevel >= 2 && position == headerYesterdayPos)
                s += groupLabels[1];
            else if (sectionLevel >= 3 && position == headerRecentPos)
                s += groupLabels[2];
            else if (sectionLevel >= 4 && position == headerWeekPos)
                s += groupLabels[3];
            else if (sectionLevel == 5 && position == headerOlderPos)
                s += groupLabels[4];
            return s;
        }

        public boolean isHeaderPosition(int position) {
            return sectionLevel > 0 && (position == headerTodayPos ||
                    position == headerYesterdayPos ||
                    position == headerRecentPos ||
                    position == headerWeekPos ||
                    position == headerOlderPos);
        }

        /**
         * Zeroing both counts makes getCount 0, and getItem and getView return null for every
         * position; the stored preferences are left untouched.
         */
        public void clearEntries() {
            entryCount = 0;
            sectionLevel = 0;
        }

        @Override
        public int getCount() {
            return (entryCount > 0) ? entryCount + sectionLevel : 0;
        }

        @Override
        public Object getItem(int position) {
            // Header positions also map to a stored index here; isEnabled keeps them from being
            // clicked.
            if (entryCount + sectionLevel > position) {
                int index = toEntryIndex(position);

                String sdata = prefs.getString(String.format(Locale.ENGLISH, "data%d", index), "");
                String sdate = prefs.getString(String.format(Locale.ENGLISH, "date%d", index), "");

                NoteProperty props = new NoteProperty(sdata, sdata, sdate);
                return props;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View cachedView, ViewGroup parent) {
            CheckedTextView view = null;
            Context context = parent.getContext();
            if (entryCount + sectionLevel > position) {
                int index;

                // All rows share the history_title layout, so appearance and padding are set on
                // every call because a recycled view may last have been a header or an entry.
                view = (CheckedTextView) ((cachedView != null) ?
                        cachedView :
                        LayoutInflater.from(context).inflate(R.layout.history_title, parent, false));

                String s = null;
                if (!isHeaderPosition(position)) {
                    index = toEntryIndex(position);
                    String sdata = prefs.getString(String.format(Locale.ENGLISH, "data%d", index), "");
                    String sdate = prefs.getString(String.format(Locale.ENGLISH, "date%d", index), "");
                    NoteProperty props = new NoteProperty(sdata, sdata, sdate);
                    s = sdata;

                    // Picks the first book query that starts with the entry's book code; if none
                    // matches, index ends at the array length and the raw data string is shown as
                    // is.
                    for (index = 0; index < bookQueries.length; index++) {
                        if (bookQueries[index].startsWith(props.getBook()))
                            break;
                    }
                    if (index >= 0 && index < bookQueries.length) {
                        // A begin verse of 0 shows the whole chapter, a later end verse shows a
                        // range such as "Name 3:16-18", and anything else shows a single verse.
                        if (props.getBegVerse() == 0)
                            s = String.format(Locale.ENGLISH, "%s %d",
                                    bookNames[index],
                                    props.getChapter());
                        else if (props.getEndVerse() > props.getBegVerse())
                            s = String.format(Locale.ENGLISH, "%s %d:%d-%d",
                                    bookNames[index],
                                    props.getChapter(),
                                    props.getBegVerse(),
                                    props.getEndVerse());
                        else
                            s = String.format(Locale.ENGLISH, "%s %d:%d",
                                    bookNames[index],
                                    props.getChapter(),
                                    props.getBegVerse());
                    }
                } else {
                    s = headerText(position);
                }
                // The prefix selects the larger header appearance and is removed before display;
                // entries get small text and a 40-pixel left indent.
                if (s.startsWith(HEADER_PREFIX)) {
                    view.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    view.setPadding(5, 5, 5, 10);
                    s = s.substring(HEADER_PREFIX.length());
                } else {
                    view.setTextAppearance(context, android.R.style.TextAppearance_Small);
                    view.setPadding(40, 3, 5, 3);
                    if (s.endsWith(":0"))
                        s = s.substring(0, s.length() - 2);

                }
                view.setText(s);
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return !isHeaderPosition(position);
        }
    }


    /**
     * Null until the first onResume and again after onDestroy.
     */
    private HistoryAdapter mAdapter;
    /**
     * List position of the last tapped entry, kept after the action mode ends so a delete
     * confirmed later can still find its stored index; -1 until a tap.
     */
    private int mLastSelected = -1;
    /**
     * Set when the mode is created and cleared when it is destroyed, so at most one mode is
     * tracked at a time.
     */
    private ActionMode mActionMode = null;

    TextView mEmptyTextView = null;
    ListView mListView = null;
    /**
     * Create records the mode and inflates bookmark_menu, a menu click runs the command and then
     * finishes the mode, and destroy clears the mode's tag and the stored reference.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            runActionCommand(mode, item);
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            startActionMode(mode);
            getActivity().getMenuInflater().inflate(R.menu.bookmark_menu, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            destroyActionMode(mode);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needs no update.
            return false;
        }
    };

    /**
     * Delivers the result to the target fragment when one is set; otherwise it posts HANDLER_CLOSE
     * to the host's Handler with the result code in arg2 and the Intent as obj. If the activity
     * does not implement IActivityHandler, the result goes nowhere.
     */
    private void closeDialogResult(int resultCode, Intent result) {
        Fragment targetFrag;
        if ((targetFrag = getTargetFragment()) != null)
            targetFrag.onActivityResult(getTargetRequestCode(), resultCode, result);
        else {
            FragmentActivity activity = getActivity();
            if (activity instanceof IActivityHandler) {
                Handler handler = ((IActivityHandler) activity).getHandler();
                Message msg = handler.obtainMessage(HANDLER_CLOSE);
                msg.arg1 = 258;
                msg.arg2 = resultCode;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * A null bookmark means clear everything; otherwise only the selected entry is removed. The
     * stored index is derived from mLastSelected, not the action mode's tag, because
     * runActionCommand finishes the mode and clears that tag right after this dialog is shown,
     * before the user answers.
     */
    private void deleteBookmark(final NoteProperty bookmark) {
        final FragmentActivity activity = getActivity();
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mAdapter != null) {
                    if (bookmark != null) {
                        int pos = mAdapter.toEntryIndex(getLastSelectedItem());
                        BibleStatic.removeBookmarkAt(activity, pos);
                    } else
                        BibleStatic.clearAllBookmarks(activity);
                    // Rebuilding recomputes headers and positions from the changed preferences.
                    refreshListAdapter(null);
                }
            }
        };

        UIUtils.showViewDialog(activity, (bookmark == null) ? R.string.label_removeall_cmd : 0,
                bookmark != null ? R.string.title_remove_bookmark : R.string.title_removeall_data, null,
                R.string.label_yes_cmd, positive,
                R.string.label_no_cmd, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    /**
     * Returns the entry's string form under the "return" extra with RESULT_OK; a null bookmark
     * does nothing.
     */
    private void gotoBookmark(NoteProperty bookmark) {
        Intent result = null;
        if (bookmark != null) {
            result = new Intent();
            result.putExtra("return", bookmark.toString());
            closeDialogResult(Activity.RESULT_OK, result);
        }
    }

    /**
     * A null argument rebuilds the adapter from preferences, while any non-null argument leaves
     * the current adapter in place. The list is updated only while resumed with a view; otherwise
     * the next onResume attaches the adapter. An empty history shows the empty text instead of the
     * list.
     */
    private void refreshListAdapter(BaseAdapter newAdapter) {
        if (newAdapter == null)
            mAdapter = new HistoryAdapter(getActivity());
        if (isResumed() && mListView != null) {
            mListView.setAdapter(mAdapter);
            showListView(mAdapter != null && mAdapter.getCount() > 0);
        }
    }

    /**
     * Requires the host to be an AppCompatActivity; the cast throws otherwise.
     */
    ActionMode activityLaunchActionMode() {
        return ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
    }

    void closeActionMode() {
        if (mActionMode != null)
            mActionMode.finish();
    }

    void destroyActionMode(ActionMode mode) {
        mode.setTag(null);
        mActionMode = null;
    }

    /**
     * The tag is the ListViewDataHolder set in onItemClick; once destroyActionMode clears it, this
     * returns null.
     */
    NoteProperty getActionData(ActionMode mode) {
        ListViewDataHolder dataHolder = (ListViewDataHolder) mode.getTag();
        return (dataHolder != null) ? ((NoteProperty) dataHolder.getData()) : null;
    }

    /**
     * Returns 0 once the tag has been cleared.
     */
    long getActionItem(ActionMode mode) {
        ListViewDataHolder dataHolder = (ListViewDataHolder) mode.getTag();
        return (dataHolder != null) ? dataHolder.getId() : 0;
    }

    int getLastSelectedItem() {
        return mLastSelected;
    }

    /**
     * Depends on onCreateView having found the list. Single choice mode keeps the tapped row
     * checked, and the list stays hidden until onResume attaches an adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setCacheColorHint(0);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        showListView(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_layout, container, false);
        mEmptyTextView = (TextView) view.findViewById(android.R.id.empty);
        mListView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onDestroy() {
        releaseAdapter();
        super.onDestroy();
    }

    /**
     * Any open action mode is finished first so only one mode carries data. The new mode's tag
     * holds the position, id and entry for runActionCommand.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NoteProperty data = (NoteProperty) mAdapter.getItem(position);
        if (data != null) {
            closeActionMode();
            if (view instanceof Checkable)
                ((Checkable) view).setChecked(true);
            mLastSelected = position;
            activityLaunchActionMode().setTag(new ListViewDataHolder(position, id, data));
        }
    }

    /**
     * Reloads from preferences on every resume so the list matches their current contents.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshListAdapter(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PROP_NPOS, mLastSelected);
    }

    /**
     * Detaches the adapter from the list and empties its counts, so nothing reads preferences
     * through it afterwards.
     */
    void releaseAdapter() {
        if (mListView != null)
            mListView.setAdapter(null);
        if (mAdapter != null) {
            mAdapter.clearEntries();
            mAdapter = null;
        }
    }

    /**
     * removeall_cmd falls through to remove_cmd with data set to null, which deleteBookmark treats
     * as clear-all. The mode is finished after every command, including unrecognised ones.
     */
    void runActionCommand(ActionMode mode, MenuItem item) {
        NoteProperty data = getActionData(mode);
        switch (item.getItemId()) {
            case R.id.open_cmd:
                gotoBookmark(data);
                break;

            case R.id.removeall_cmd:
                data = null;
            case R.id.remove_cmd:
                deleteBookmark(data);
                break;

            default:
                break;
        }
        closeActionMode();
    }

    /**
     * mEmptyTextView is looked up together with mListView in onCreateView, so checking the list
     * covers both.
     */
    void showListView(boolean show) {
        if (mListView != null) {
            mEmptyTextView.setVisibility(show ? View.GONE : View.VISIBLE);
            mListView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    void showListViewEmptyText(CharSequence text) {
        if (mEmptyTextView != null)
            mEmptyTextView.setText(text);
    }

    void startActionMode(ActionMode mode) {
        mActionMode = mode;
    }
}
