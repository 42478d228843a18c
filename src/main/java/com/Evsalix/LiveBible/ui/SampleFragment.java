/*
 * Inflates a text layout and fills its reference label with the sample-view string resource parsed
 * as HTML. LinkMovementMethod makes the links in that text respond to taps.
 */
package com.Evsalix.LiveBible.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Evsalix.LiveBible.R;

/**
 * Shows the sample view text with clickable links.
 */

public class SampleFragment extends Fragment implements View.OnClickListener {
    View mFrameBody;

    public SampleFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.textview_fragment, container, false);
        // Kept so other code can reach the body frame; nothing here changes it.
        mFrameBody = root.findViewById(R.id.frame_body);

        TextView ctl = (TextView) root.findViewById(R.id.label_reference);
        // Html.fromHtml turns the markup into spans, and link spans become active only with the
        // movement method set on the next line.
        ctl.setText(Html.fromHtml(getString(R.string.label_content_sampleview)));
        ctl.setMovementMethod(LinkMovementMethod.getInstance());

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
