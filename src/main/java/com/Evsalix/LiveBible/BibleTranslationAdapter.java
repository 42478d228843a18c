/*
 * Lists a language's version names and marks each row: the user's favorite gets a favorite icon,
 * otherwise a version whose database file exists gets a downloaded icon. A long press on a row
 * saves that position as the language's favorite and redraws the rows. One LookupProperty is
 * reused for every row, so it is pointed at the row's position before its filename is read.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Evsalix.LiveBible.util.IOUtilities;

public class BibleTranslationAdapter extends ArrayAdapter<String> {
    private LookupProperty mProp;
    /**
     * Row position of the favorite version; the constructor replaces the -1 default with the
     * stored value.
     */
    private int mFavoriteVersion = -1;
    private boolean mInitedLongPress = false;
    private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // save selected item as user's favorite
            BibleStatic.saveUserFavoriteVersion(view.getContext(), mProp.getLanguage(), position);
            mFavoriteVersion = position;
            refreshAdapter();
            // long press feedback
            parent.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
          }
    };
    /**
     * Set to the first ListView parent seen in getView; stays null for other parents, such as a
     * spinner.
     */
    private ListView mParentView = null;

    public BibleTranslationAdapter(final Context context, final int language) {
        super(context, R.layout.simple_spinner, BookUtils.getResourceFullVersionName(context, language));

        mProp = new LookupProperty(context, language, 0, 0, 0, 0);
        mFavoriteVersion = BibleStatic.getUserFavoriteVersion(context, language);
    }

    /**
     * Redraws the visible list rows when the list is known, otherwise notifies observers, so the
     * icons pick up a new favorite.
     */
    private void refreshAdapter() {
        if (mParentView != null) mParentView.invalidateViews();
        else notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context ctx = parent.getContext();

        TextView tv = (TextView) super.getView(position, convertView, parent);

        mProp.SetProperties(position, 0, 0, 0);

        // The long-click listener is attached once, on the first getView call, and only when the
        // parent is a ListView; other parents get no long-press favorite.
        if (!mInitedLongPress) {
            mInitedLongPress = true;
            if (parent instanceof ListView) {
                ListView listView = (ListView) parent;
                if (listView != null) {
                    mParentView = listView;
                    listView.setOnItemLongClickListener(mItemLongClickListener);
                }
            }
        }

        // The favorite icon takes priority over the downloaded icon; rows that are neither get no
        // right-side drawable.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                mFavoriteVersion == position ? R.drawable.ic_favorite :
                        IOUtilities.fileExists(mProp.getDbFilename()) ? R.drawable.ic_download_ok : 0, 0);
        tv.setCompoundDrawablePadding(10);

        return tv;
    }
}
