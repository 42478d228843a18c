/*
 * Action-bar view that inflates a title layout into itself and routes taps on its title text. A
 * registered IReferenceListener receives an action code; without one, the view finds the hosting
 * FragmentActivity from its context and starts BrowseActivity for a result.
 */
package com.Evsalix.LiveBible.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.CollapsibleActionView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Evsalix.LiveBible.BrowseActivity;
import com.Evsalix.LiveBible.R;

/**
 * An action view that shows the current reference title.
 * When clicked, it notifies the listener or opens the browse screen.
 */
public class ReferenceActionView extends FrameLayout implements CollapsibleActionView {

    // action codes passed to IReferenceListener.onAction()
    public static final int ACTION_TITLE = 0;
    /**
     * Codes passed to IReferenceListener.onAction(); only the title code is sent from a click
     * wired in this view.
     */
    public static final int ACTION_SPLITVIEW = 1;
    public static final int ACTION_DICTIONARY = 2;

    public interface IReferenceListener {
        void onAction(int action);
    }

    IReferenceListener mReferenceListener = null;

    final View mRoot;
    final TextView mCtlTitle;
    /**
     * Only the title_navigator view is given this listener, and only its id is handled.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.title_navigator) {
                onTitleClicked();
            }
        }
    };

    //-----------------------------------------------------------------
    public ReferenceActionView(Context context) {
        super(context);
        // Passing this as the root attaches the layout to the frame, so mRoot is the frame itself
        // rather than the inflated child.
        mRoot = LayoutInflater.from(context).inflate(R.layout.bookview_title, this);
        mCtlTitle = (TextView) mRoot.findViewById(R.id.title_navigator);
        mCtlTitle.setOnClickListener(mOnClickListener);
    }

    //-----------------------------------------------------------------
    public void setTitle(CharSequence title) {
        mCtlTitle.setText(title);
    }

    public void setTitle(int titleRes) {
        mCtlTitle.setText(titleRes);
    }


    //-----------------------------------------------------------------
    public void setOnReferenceListener(IReferenceListener listener) {
        mReferenceListener = listener;
    }

    //-----------------------------------------------------------------
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onActionViewCollapsed() {
    }

    @Override
    public void onActionViewExpanded() {
    }

    /**
     * Without a listener, the context is used if it is a FragmentActivity, otherwise it is unwrapped
     * one level to reach the hosting FragmentActivity; if that still is not a FragmentActivity the
     * click does nothing.
     */
    protected void onTitleClicked() {
        if (mReferenceListener != null)
            mReferenceListener.onAction(ACTION_TITLE);
        else {
            Context context = getContext();
            // When the view is built with a wrapped context such as a themed wrapper, one
            // getBaseContext() step usually reaches the activity; deeper nesting is not unwrapped.
            if (!(context instanceof FragmentActivity) && context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();

            if (context instanceof FragmentActivity) {
                // The result comes back to the activity's onActivityResult() under request code
                // 0x101.
                Intent intent = new Intent((FragmentActivity) context, BrowseActivity.class);
                ((FragmentActivity) context).startActivityForResult(intent, 0x101);
            }
        }
    }

    /**
     * Same fallback as onTitleClicked(); only the action code sent to the listener differs.
     */
    protected void onSplitviewClicked() {
        if (mReferenceListener != null)
            mReferenceListener.onAction(ACTION_SPLITVIEW);
        else {
            Context context = getContext();
            if (!(context instanceof FragmentActivity) && context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof FragmentActivity) {
                Intent intent = new Intent((FragmentActivity) context, BrowseActivity.class);
                ((FragmentActivity) context).startActivityForResult(intent, 0x101);
            }
        }
    }
}
