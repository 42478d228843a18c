/*
 * A RelativeLayout that stores a checked flag and exposes it as the checked drawable state;
 * setChecked and toggle refresh that state whenever the flag flips.
 */
package com.Evsalix.LiveBible.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean mChecked;

    public CheckableRelativeLayout(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public boolean isChecked() {
        return mChecked;
    }

    protected int[] onCreateDrawableState(int i) {
        // The extra slot requested here is the room mergeDrawableStates needs to append the
        // checked state.
        int[] adrawableState = super.onCreateDrawableState(i + 1);
        if (isChecked()) {
            mergeDrawableStates(adrawableState, CHECKED_STATE_SET);
        }
        return adrawableState;
    }

    public void setChecked(boolean flag) {
        // Unchanged values return early, so toggle always causes exactly one refresh.
        if (mChecked != flag) {
            mChecked = flag;
            refreshDrawableState();
        }
    }

    public void toggle() {
        setChecked(!mChecked);
    }
}
