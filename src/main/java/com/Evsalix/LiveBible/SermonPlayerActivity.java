/*
 * Hosts a station list and a now-playing fragment. It binds to the music service for the
 * activity's whole life and listens for the service's change and close broadcasts while the
 * activity is visible. Each service connection and each broadcast ends in updatePlayer, which
 * hands the current service interface, possibly null, to the now-playing fragment to redraw.
 */
package com.Evsalix.LiveBible;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.Evsalix.LiveBible.ui.PlayingFragment;
import com.Evsalix.LiveBible.ui.StationsFragment;
import com.Evsalix.LiveBible.util.IImageFetcherActivity;
import com.Evsalix.LiveBible.util.ImageFetcher;
import com.Evsalix.LiveBible.util.UIUtils;

/**
 * Radio and sermons: the station list with the now-playing bar, bound to MusicService.
 */
public class SermonPlayerActivity extends AppCompatActivity implements IImageFetcherActivity {

	private static final String TAG_STATIONS = "stations";
	private static final String TAG_PLAYING = "playing";

	ImageFetcher mImageFetcher;
	IMusicService mService;
	MusicUtils.ServiceToken mToken;
	PlayingFragment mPlayingFragment;

	/**
	 * mService is set only here and cleared on disconnect, so it is null until binding completes
	 * and after the service goes away.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMusicService.Stub.asInterface(service);
			updatePlayer();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	private final BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePlayer();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sermonplayer_activity);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mImageFetcher = UIUtils.getImageFetcher(this, 96, 1024 * 1024);

		FragmentManager fm = getSupportFragmentManager();
		// After a recreation the fragment manager restores both fragments, so the now-playing
		// fragment is found by its tag instead of being created again.
		mPlayingFragment = (PlayingFragment) fm.findFragmentByTag(TAG_PLAYING);
		if (savedInstanceState == null) {
			mPlayingFragment = new PlayingFragment();
			fm.beginTransaction()
					.replace(R.id.content_frame, new StationsFragment(), TAG_STATIONS)
					.replace(R.id.playing_frame, mPlayingFragment, TAG_PLAYING)
					.commit();
		}
		// Binding happens once per onCreate and is undone in onDestroy through the same token.
		mToken = MusicUtils.bindToService(this, mConnection);
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicService.EVENT_CHANGE);
		filter.addAction(MusicService.EVENT_CLOSE);
		registerReceiver(mStatusListener, filter);
		// Broadcasts sent while the activity was stopped were missed, so the player is refreshed
		// on each start.
		updatePlayer();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mStatusListener);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MusicUtils.unbindFromService(mToken);
		mImageFetcher.closeCache();
		super.onDestroy();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	/**
	 * Does nothing until the fragment exists; a null service is passed on as is.
	 */
	void updatePlayer() {
		if (mPlayingFragment != null) {
			mPlayingFragment.updatePlayer(mService);
		}
	}

	@Override
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}
}
