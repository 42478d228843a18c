/*
 * A PagerTabStrip whose tab indicator color comes from its layout attributes.
 */
package com.Evsalix.LiveBible.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;

import com.Evsalix.LiveBible.R;

public class ColoredPagerTabStrip extends PagerTabStrip {

    public ColoredPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColoredPagerTabStrip);
        // Uses the styleable's first attribute, falling back to opaque white; recycle then
        // releases the TypedArray.
        setTabIndicatorColor(a.getColor(0, 0xffffffff));
        a.recycle();
    }
}
