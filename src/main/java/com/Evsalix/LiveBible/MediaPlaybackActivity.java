/*
 * Binds to MusicService through MusicUtils on create and unbinds on destroy, holding the proxy in
 * mService, which is null until connected or after a remote failure. updateTrackInfo refreshes the
 * title, artist and play/pause icon. It runs on connect, on start, after every click, and on each
 * change, metadata and close broadcast received while the activity is started. Button clicks
 * become remote calls and are ignored while disconnected.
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
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Now playing: the title and artist MusicService reports, with previous, play/pause, stop and
 * next.
 */
public class MediaPlaybackActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Cleared on any RemoteException, so later calls skip the service until it reconnects.
	 */
	IMusicService mService;
	MusicUtils.ServiceToken mToken;
	TextView mTitle;
	TextView mArtist;
	ImageButton mPlay;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMusicService.Stub.asInterface(service);
			updateTrackInfo();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	private final BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTrackInfo();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplayback_activity);
		mTitle = (TextView) findViewById(R.id.title);
		mArtist = (TextView) findViewById(R.id.artist);
		mPlay = (ImageButton) findViewById(R.id.btn_play);
		mPlay.setOnClickListener(this);
		findViewById(R.id.btn_previous).setOnClickListener(this);
		findViewById(R.id.btn_stop).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		mToken = MusicUtils.bindToService(this, mConnection);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// One receiver covers all three events, since each only triggers a refresh.
		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicService.EVENT_CHANGE);
		filter.addAction(MusicService.EVENT_META_CHANGED);
		filter.addAction(MusicService.EVENT_CLOSE);
		registerReceiver(mStatusListener, filter);
		// Refreshes at once because broadcasts sent while stopped were not received.
		updateTrackInfo();
	}

	@Override
	protected void onStop() {
		// Paired with the registration in onStart.
		unregisterReceiver(mStatusListener);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MusicUtils.unbindFromService(mToken);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (mService == null) {
			return;
		}
		try {
			switch (v.getId()) {
			case R.id.btn_previous:
				mService.prev();
				break;
			case R.id.btn_play:
				// The one button toggles, chosen by the current playing state.
				if (mService.isPlaying()) {
					mService.pause();
				} else {
					mService.play();
				}
				break;
			case R.id.btn_stop:
				mService.stop();
				break;
			case R.id.btn_next:
				mService.next();
				break;
			}
		} catch (RemoteException e) {
			mService = null;
		}
		// Also runs after a remote failure, when it returns at once because mService is null.
		updateTrackInfo();
	}

	void updateTrackInfo() {
		if (mService == null) {
			return;
		}
		try {
			String title = mService.getTrackName();
			String artist = mService.getArtistName();
			// Null or empty names fall back to the app name and the unknown-artist label.
			mTitle.setText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
			mArtist.setText(TextUtils.isEmpty(artist) ? getString(R.string.unknown_artist_name) : artist);
			// The icon shows the action the button will take: pause while playing, play otherwise.
			mPlay.setImageResource(mService.isPlaying() ? android.R.drawable.ic_media_pause
					: android.R.drawable.ic_media_play);
		} catch (RemoteException e) {
			mService = null;
		}
	}
}
