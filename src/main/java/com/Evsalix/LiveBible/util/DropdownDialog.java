/*
 * Shows a list picker in an AlertDialog built from an adapter the caller supplies, and forwards
 * the chosen row to a listener. Callers set the adapter, title and listener before showing the
 * dialog. A title can also come from the "title" argument when none was set.
 */
package com.Evsalix.LiveBible.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.BaseAdapter;

public class DropdownDialog extends DialogFragment implements DialogInterface.OnClickListener {
  CharSequence mTitle = "";
  /**
   * Set only through setAdapter and not kept in the fragment's saved state, so an instance the
   * framework recreates starts without an adapter.
   */
  BaseAdapter mAdapter = null;
  DialogInterface.OnClickListener mListener = null;

  public static DropdownDialog newInstance() {
    return new DropdownDialog();
  }

  public Object getItem(int position) {
    if(mAdapter != null) {
      return mAdapter.getItem(position);
    } else {
      return null;
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if(mListener != null) {
      // Dismissing right after the click also reaches onDismiss, so the listener first gets the
      // row index and then BUTTON_POSITIVE. For example, tapping row 2 calls it with 2 and then
      // with -1.
      mListener.onClick(dialog, which);
    }
    dialog.dismiss();
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    if(TextUtils.isEmpty(mTitle) && args != null && args.containsKey("title")) {
      mTitle = args.getString("title");
    }

    if(mAdapter == null) {
      // With no adapter, an empty dialog is returned and a dismiss is posted to the current
      // thread's looper, so the dialog closes right after it is shown.
      final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          dialog.dismiss();
        }
      });
      return dialog;
    }
    return new AlertDialog.Builder(getActivity()).setTitle(mTitle).setAdapter(mAdapter, this)
        .create();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if(mListener != null) {
      // Fires on every dismissal, including cancellation, so listeners must tell a real row index
      // apart from BUTTON_POSITIVE.
      mListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }
    dialog.dismiss();
  }

  public void setAdapter(BaseAdapter adapter) {
    mAdapter = adapter;
  }

  public void setSelectionListener(DialogInterface.OnClickListener listener) {
    mListener = listener;
  }

  public void setTitle(CharSequence title) {
    mTitle = title;
  }
}
