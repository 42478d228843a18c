/*
 * A FrameLayout that holds a checked flag and reports it as the platform's checked drawable state,
 * so state-list backgrounds and child drawables can render selection. Changing the flag through
 * setChecked or toggle triggers a drawable-state refresh.
 */
package com.Evsalix.LiveBible.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean mChecked;

    public CheckableFrameLayout(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public CheckableFrameLayout(Context context) {
        super(context);
    }

    public boolean isChecked() {
        return mChecked;
    }

    protected int[] onCreateDrawableState(int i) {
        // Asks for one extra slot so the checked state can be merged into the array without
        // overflowing it.
        int[] adrawableState = super.onCreateDrawableState(i + 1);
        if (isChecked()) {
            mergeDrawableStates(adrawableState, CHECKED_STATE_SET);
        }
        return adrawableState;
    }

    public void setChecked(boolean flag) {
        // Refreshing only on a real change avoids redundant drawable-state rebuilds.
        if (mChecked != flag) {
            mChecked = flag;
            refreshDrawableState();
        }
    }

    public void toggle() {
        setChecked(!mChecked);
    }
}
