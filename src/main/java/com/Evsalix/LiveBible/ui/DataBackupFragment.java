package com.Evsalix.LiveBible.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A headless fragment kept across configuration changes to hold data (such as a cursor) for
 * the fragment that added it.
 */
public class DataBackupFragment extends Fragment {

	private Object mData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public Object getData() {
		return mData;
	}

	public void putData(Object data) {
		mData = data;
	}
}
