/*
 * Edits a note's title and text, either in a dialog or embedded, and writes it through
 * NoteStorage. onCreate takes the mode and verse id from the arguments, onActivityCreated fills
 * the fields, and in both a saved instance state overrides the arguments. onSaveInstanceState
 * stores the live field text, so edits survive the fragment being recreated. The buttons go
 * through mViewCommand. Open, Cancel and a successful Save all finish through closeDialogResult,
 * which reports to a target fragment if one is set and otherwise posts a message to a host
 * implementing IActivityHandler.
 */
package com.Evsalix.LiveBible.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.Evsalix.LiveBible.FrameworkActivity;
import com.Evsalix.LiveBible.NoteProperty;
import com.Evsalix.LiveBible.NoteStorage;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.util.UIUtils;

public class NoteDialogFragment extends StyleDialogFragment
{
	public static final int NOTE_CREATE = 0;
	public static final int NOTE_EDIT = 1;

	public static final String PROP_VERSE = "verse";
	public static final String PROP_VERSION = "version";
	public static final String PROP_TITLE = "title";
	public static final String PROP_TEXT = "text";
	public static final String PROP_MODE = "mode";
	public static final String DATA_RETURN = "return";

	/**
	 * The what code of the message posted to the host's handler.
	 */
	private static final int HANDLER_CLOSE = 1000;

	int mMode = NOTE_CREATE;
	/**
	 * In edit mode this must be set, since onCreateView calls startsWith on it; in create mode it
	 * is not read there.
	 */
	String mVerseId = null;
	private EditText mNoteTitle;
	private EditText mNoteDesc;

	@Override
	public void onActivityCreated(Bundle inInstanceState) {
		super.onActivityCreated(inInstanceState);

		String title = null;
		String text = null;
		Bundle args = getArguments();
		if (args != null) {
			title = args.getString(PROP_TITLE);
			text = args.getString(PROP_TEXT);
		}
		// Saved state wins over the arguments, so after recreation the fields show the user's last
		// edits.
		if (inInstanceState != null) {
			title = inInstanceState.getString(PROP_TITLE);
			text = inInstanceState.getString(PROP_TEXT);
		}
		mNoteTitle.setText(title);
		mNoteDesc.setText(text);
	}

	@Override
	public void onCreate(Bundle inInstanceState) {
		super.onCreate(inInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mMode = args.getInt(PROP_MODE, NOTE_CREATE);
			mVerseId = args.getString(PROP_VERSE);
		}
		if (inInstanceState != null) {
			mMode = inInstanceState.getInt(PROP_MODE, NOTE_CREATE);
			mVerseId = inInstanceState.getString(PROP_VERSE);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle inInstanceState) {
		Dialog dialog = super.onCreateDialog(inInstanceState);
		// mIsDialog and mNoTitle come from StyleDialogFragment; the title is set only when shown
		// as a dialog that has a title.
		if (mIsDialog && !mNoTitle) {
			dialog.setTitle(R.string.title_note_editor);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle inInstanceState) {
		View rootview = inflater.inflate(R.layout.editnote_layout, container, false);
		mNoteTitle = (EditText)rootview.findViewById(R.id.noteTitle);
		mNoteDesc = (EditText)rootview.findViewById(R.id.noteDesc);

		Button cmdClear = (Button)rootview.findViewById(R.id.cmdClear);
		cmdClear.setOnClickListener(mViewCommand);

		Button cmdOpen = (Button)rootview.findViewById(R.id.cmdOpen);
		// Open shows only when editing a note whose verse id does not start with "user"; the &&
		// keeps mVerseId from being read in create mode.
		cmdOpen.setVisibility(mMode == NOTE_EDIT && !mVerseId.startsWith("user") ? View.VISIBLE : View.GONE);
		cmdOpen.setOnClickListener(mViewCommand);

		Button cmdSave = (Button)rootview.findViewById(R.id.cmdSave);
		cmdSave.setOnClickListener(mViewCommand);

		Button cmdCancel = (Button)rootview.findViewById(R.id.cmdCancel);
		// Cancel is hidden in edit mode, which leaves Save and Open to close the editor.
		cmdCancel.setVisibility(mMode == NOTE_EDIT ? View.GONE : View.VISIBLE);
		cmdCancel.setOnClickListener(mViewCommand);

		return rootview;
	}

	@Override
	public void onSaveInstanceState(Bundle inOutState) {
		super.onSaveInstanceState(inOutState);
		inOutState.putInt(PROP_MODE, mMode);
		inOutState.putString(PROP_VERSE, mVerseId);
		// The null checks cover state being saved before onCreateView has created the fields.
		if (mNoteTitle != null) {
			inOutState.putString(PROP_TITLE, mNoteTitle.getText().toString());
		}
		if (mNoteDesc != null) {
			inOutState.putString(PROP_TEXT, mNoteDesc.getText().toString());
		}
	}

	private void clearEdit() {
		mNoteTitle.setText("");
		mNoteDesc.setText("");
	}

	private void closeDialogResult(int result, Intent data) {
		Fragment target = getTargetFragment();
		// Only the target-fragment path dismisses here; on the handler path the dismissal is left
		// to the host, and with neither a target nor such a host nothing happens.
		if (target != null) {
			target.onActivityResult(getTargetRequestCode(), result, data);
			dismiss();
		} else {
			FragmentActivity host = getActivity();
			if (host instanceof IActivityHandler) {
				Handler handler = ((IActivityHandler)host).getHandler();
				Message message = handler.obtainMessage(HANDLER_CLOSE);
				message.arg1 = 258;
				message.arg2 = result;
				message.obj = data;
				handler.sendMessage(message);
			}
		}
	}

	private void openEdit() {
		Intent data = new Intent();
		// Hands the note's verse id back as DATA_RETURN with RESULT_OK.
		data.putExtra(DATA_RETURN, mVerseId);
		closeDialogResult(Activity.RESULT_OK, data);
	}

	private void saveEdit() {
		String title = mNoteTitle.getText().toString();
		String text = mNoteDesc.getText().toString();
		EditText target;
		// Both fields must be non-empty; the first empty one gets focus and the editor stays open,
		// e.g. title "Psalm" with blank text moves focus to the text field.
		if (TextUtils.isEmpty(title)) {
			target = mNoteTitle;
		} else if (TextUtils.isEmpty(text)) {
			target = mNoteDesc;
		} else {
			saveNoteData();
			closeDialogResult(Activity.RESULT_OK, new Intent());
			return;
		}
		target.requestFocus();
	}

	private void saveNoteData() {
		// Original title and text are read from the arguments, not from saved state, so the
		// comparison is against the note as it was opened; with no arguments nothing is written.
		Bundle args = getArguments();
		if (args != null) {
			String verse = args.getString(PROP_VERSE);
			String title = args.getString(PROP_TITLE);
			String text = args.getString(PROP_TEXT);
			String _title = mNoteTitle.getText().toString();
			String _text = mNoteDesc.getText().toString();
			// An unchanged edit skips the write; create mode always writes.
			if (mMode == NOTE_EDIT) {
				if (_title.equals(title) && _text.equals(text)) {
					return;
				}
			}
			Activity activity = getActivity();
			try {
				NoteProperty props = new NoteProperty(verse, _title, _text);
				if (mMode == NOTE_EDIT) {
					NoteStorage.ReplaceNote(activity, props);
				} else {
					NoteStorage.SaveNote(activity, props);
				}
			} catch (Exception e) {
				showNotification(R.string.title_progress_writenotes_error);
			}
		}
	}

	private void showNotification(int idmsg) {
		Activity activity = getActivity();
		NotificationManager nm = (NotificationManager)activity.
				getSystemService(Context.NOTIFICATION_SERVICE);
		UIUtils.showNotification(activity,
				R.drawable.stat_notify_error, idmsg, 0,
				nm, FrameworkActivity.class);
	}

	View.OnClickListener mViewCommand = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.cmdClear:
					clearEdit();
					break;
				case R.id.cmdOpen:
					openEdit();
					break;
				case R.id.cmdCancel:
					closeDialogResult(Activity.RESULT_CANCELED, new Intent());
					break;
				case R.id.cmdSave:
					saveEdit();
					break;
			}
		}
	};
}
