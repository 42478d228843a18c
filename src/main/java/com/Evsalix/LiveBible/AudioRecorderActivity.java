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
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The recorder: records from the microphone through MusicService and shows the elapsed time
 * from its record broadcasts. Stop saves the recording.
 */
public class AudioRecorderActivity extends BaseActivity implements View.OnClickListener {

	private static final int RC_RECORD_AUDIO = 1005;
	private static final String AUDIO_3GPP = "audio/3gpp";

	IMusicService mService;
	MusicUtils.ServiceToken mToken;
	TextView mStatus;
	Button mRecord;
	Button mStop;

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
			int seconds = intent.getIntExtra("time", 0);
			mStatus.setText(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
			updateButtons();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder_activity);
		mStatus = (TextView) findViewById(R.id.ctlStatus);
		mRecord = (Button) findViewById(R.id.btn_record);
		mStop = (Button) findViewById(R.id.btn_stop);
		mRecord.setOnClickListener(this);
		mStop.setOnClickListener(this);
		mToken = MusicUtils.bindToService(this, mConnection);
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(mRecordListener, new IntentFilter(MusicService.EVENT_RECORD));
		updateButtons();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mRecordListener);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MusicUtils.unbindFromService(mToken);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_record) {
			startRecording();
		} else if (mService != null) {
			try {
				mService.stopRecorder(false);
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
				mService.startRecorder(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.THREE_GPP, AUDIO_3GPP);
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
			} catch (RemoteException e) {
				mService = null;
			}
		}
		mRecord.setEnabled(mService != null && !recording);
		mStop.setEnabled(recording);
	}
}
