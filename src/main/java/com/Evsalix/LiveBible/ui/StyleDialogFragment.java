/*
 * Base dialog fragment that takes its dialog flag, title style and theme from the arguments or the
 * saved state and applies them with setStyle. It writes the same three values back in
 * onSaveInstanceState so they survive recreation.
 */
package com.Evsalix.LiveBible.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.Evsalix.LiveBible.R;

abstract public class StyleDialogFragment extends DialogFragment {

    public static final String PROP_IS_DIALOG = "is_dialog";
    public static final String PROP_NO_TITLE = "notitle";
    public static final String PROP_THEME = "_theme";
    protected boolean mIsDialog = false;
    protected boolean mNoTitle = false;
    protected int mTheme = R.style.AppThemeDialogWhenLarge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mIsDialog = args.getBoolean(PROP_IS_DIALOG, false);
            mNoTitle = args.getBoolean(PROP_NO_TITLE, false);
            mTheme = args.getInt(PROP_THEME, R.style.AppThemeDialogWhenLarge);
        }
        // Saved state is read after the arguments, so on recreation it takes priority over them.
        if (savedInstanceState != null) {
            mIsDialog = savedInstanceState.getBoolean(PROP_IS_DIALOG, false);
            mNoTitle = savedInstanceState.getBoolean(PROP_NO_TITLE, false);
            mTheme = savedInstanceState.getInt(PROP_THEME);
        }
        // setStyle has to run in onCreate, before the dialog is built; mNoTitle selects
        // STYLE_NO_TITLE, and STYLE_NORMAL otherwise.
        setStyle(mNoTitle ? DialogFragment.STYLE_NO_TITLE : DialogFragment.STYLE_NORMAL, mTheme);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PROP_IS_DIALOG, mIsDialog);
        outState.putBoolean(PROP_NO_TITLE, mNoTitle);
        outState.putInt(PROP_THEME, mTheme);
    }

}
