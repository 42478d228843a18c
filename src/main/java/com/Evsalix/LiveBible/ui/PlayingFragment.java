/*
 * Shows a "now playing" bar that stays hidden until updatePlayer() finds the music service
 * playing, then fills in the track and artist; tapping the bar opens MediaPlaybackActivity.
 */
package com.Evsalix.LiveBible.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Evsalix.LiveBible.IMusicService;
import com.Evsalix.LiveBible.MediaPlaybackActivity;
import com.Evsalix.LiveBible.R;

/**
 * Shows the "now playing" bar; clicking it opens the playback screen.
 */

public class PlayingFragment extends Fragment implements View.OnClickListener {
	/**
	 * Artist name the service reports when it has none; it is replaced by a localized string.
	 */
	final static String UNKNOWN_STRING = "<unknown>";


	View mNowPlayingView;
	//---------------------------------------------------------------------------
	public PlayingFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View fragment = inflater.inflate(R.layout.nowplaying_layout, container, false);

		mNowPlayingView = fragment;
    	mNowPlayingView.setOnClickListener(this);
    	// Starts hidden; only updatePlayer() makes the bar visible.
    	mNowPlayingView.setVisibility(View.GONE);

    	return fragment;
	}

	@Override
	public void onClick(View view) {
		final Context context = view.getContext();
		context.startActivity(new Intent(context, MediaPlaybackActivity.class));
	}

	/**
	 * Returns true and shows the bar only when the service is playing. A null service, a service
	 * that is not playing, or any exception from its calls hides the bar and returns false; before
	 * onCreateView() it does nothing and returns false.
	 */
	public boolean updatePlayer(IMusicService service)  {
		if (mNowPlayingView != null) {
			try {
				if (service != null && service.isPlaying()) {
					TextView ctlTitle = ((TextView) mNowPlayingView.findViewById(R.id.title));
					TextView ctlArtist = ((TextView) mNowPlayingView.findViewById(R.id.artist));

					ctlTitle.setText(service.getTrackName());
					String artistName = service.getArtistName();
					if (UNKNOWN_STRING.equals(artistName))
						artistName = getString(R.string.unknown_artist_name);
					ctlArtist.setText(artistName);
					mNowPlayingView.setVisibility(View.VISIBLE);
					return true;
				}
			} catch (Exception ex) {
			}
			mNowPlayingView.setVisibility(View.GONE);
		}
		return false;
	};



}
