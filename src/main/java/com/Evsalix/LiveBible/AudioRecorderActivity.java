/*
 * Binds to MusicService through MusicUtils in onCreate and keeps the remote proxy in mService. The
 * proxy is null until the connection arrives, and it goes back to null on disconnect or on any
 * RemoteException. Every state change ends in updateButtons, which reads the recording state and
 * time from the service, enables the controls and reschedules the one-second tick. Clicks,
 * EVENT_RECORD broadcasts received between onStart and onStop, and the tick itself all refresh the
 * display this way. Recording starts only once RECORD_AUDIO is held, and EasyPermissions calls
 * startRecording again after the user grants it.
 */
package com.Evsalix.LiveBible;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The recorder: records from the microphone through MusicService in the format of the "encoder"
 * setting, pauses, saves (stop) or discards the recording, and shows the elapsed time from the
 * service, on its record broadcasts and each second while it records.
 */
public class AudioRecorderActivity extends BaseActivity implements View.OnClickListener {

	private static final int RC_RECORD_AUDIO = 1005;
	/**
	 * Sample rate handed to the service, in samples per second.
	 */
	private static final int SAMPLE_RATE = 44100;

	/**
	 * Null before the service connects and after any remote failure; every use checks it first.
	 */
	IMusicService mService;
	MusicUtils.ServiceToken mToken;
	TextView mStatus;
	Button mRecord;
	Button mPause;
	Button mStop;
	Button mDiscard;
	/** Reads the elapsed time again about once a second while the service is recording. */
	private final Handler mHandler = new Handler();
	/**
	 * The tick calls updateButtons, which posts the tick again only while recording, so the chain
	 * ends by itself when recording stops or when onStop removes it.
	 */
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			updateButtons();
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMusicService.Stub.asInterface(service);
			updateButtons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	private final BroadcastReceiver mRecordListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the time carried by the broadcast, or 0 when the extra is absent;
			// updateButtons then overwrites it with the service's own time if connected.
			showTime(intent.getIntExtra("time", 0));
			updateButtons();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder_activity);
		mStatus = (TextView) findViewById(R.id.ctlStatus);
		mRecord = (Button) findViewById(R.id.btn_record);
		mPause = (Button) findViewById(R.id.btn_pause);
		mStop = (Button) findViewById(R.id.btn_stop);
		mDiscard = (Button) findViewById(R.id.btn_discard);
		mRecord.setOnClickListener(this);
		mPause.setOnClickListener(this);
		mStop.setOnClickListener(this);
		mDiscard.setOnClickListener(this);
		mToken = MusicUtils.bindToService(this, mConnection);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so the pair must stay balanced or
		// unregisterReceiver throws.
		registerReceiver(mRecordListener, new IntentFilter(MusicService.EVENT_RECORD));
		updateButtons();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mRecordListener);
		// Without this the tick would keep querying the service and touching views after the
		// activity is hidden.
		mHandler.removeCallbacks(mTick);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The token is null if binding failed, and unbindFromService returns at once on null.
		MusicUtils.unbindFromService(mToken);
		super.onDestroy();
	}

	void showTime(int seconds) {
		// Minutes and seconds, e.g. 125 gives 02:05; minutes do not wrap at an hour, so 3725 gives
		// 62:05.
		mStatus.setText(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
	}

	/**
	 * Stop keeps the recording and Discard deletes it: MusicService.stopRecorder(true) deletes.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_record) {
			// Record does not test mService here, because startRecording checks the permission
			// first and the service afterwards.
			startRecording();
		} else if (mService != null) {
			try {
				if (v.getId() == R.id.btn_pause) {
					mService.pauseRecorder();
				} else {
					// Every button other than record and pause reaches this branch, and only
					// Discard passes true.
					mService.stopRecorder(v.getId() == R.id.btn_discard);
				}
			} catch (RemoteException e) {
				mService = null;
			}
			updateButtons();
		}
	}

	@AfterPermissionGranted(RC_RECORD_AUDIO)
	void startRecording() {
		String[] perms = { Manifest.permission.RECORD_AUDIO };
		if (!EasyPermissions.hasPermissions(this, perms)) {
			EasyPermissions.requestPermissions(this, getString(R.string.status_recording), RC_RECORD_AUDIO, perms);
			return;
		}
		if (mService != null) {
			try {
				// The preference value becomes the MIME subtype, e.g. the default wav gives
				// audio/wav.
				String encoder = getSharedPreferences("LookupPrefs", MODE_PRIVATE).getString("encoder", "wav");
				mService.startRecorder(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, "audio/" + encoder);
			} catch (RemoteException e) {
				mService = null;
			}
		}
		updateButtons();
	}

	void updateButtons() {
		boolean recording = false;
		if (mService != null) {
			try {
				recording = mService.isRecording();
				showTime(mService.getRecorderTime());
			} catch (RemoteException e) {
				mService = null;
			}
		}
		// Record is enabled only when connected and idle, and the other three only while
		// recording, so all four are off while disconnected.
		mRecord.setEnabled(mService != null && !recording);
		mPause.setEnabled(recording);
		mStop.setEnabled(recording);
		mDiscard.setEnabled(recording);
		// Removing before reposting keeps at most one pending tick, however often this runs.
		mHandler.removeCallbacks(mTick);
		if (recording) {
			mHandler.postDelayed(mTick, 1000);
		}
	}
}
