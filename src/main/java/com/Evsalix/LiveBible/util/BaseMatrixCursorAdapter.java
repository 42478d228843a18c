/*
 * Adapts a Cursor to a BaseAdapter by keeping the cursor on the row recorded in mCurrentPos and
 * moving it only when a different row is requested; subclasses read row data from the cursor that
 * getItem returns.
 */
package com.Evsalix.LiveBible.util;

import android.database.Cursor;
import android.widget.BaseAdapter;

public abstract class BaseMatrixCursorAdapter extends BaseAdapter {
  public static final int KEYID = 0;

  protected Cursor mCursor = null;
  /**
   * Mirrors the row the cursor sits on, and is reset to 0 each time the cursor is moved to its
   * first row.
   */
  protected int mCurrentPos;

  public BaseMatrixCursorAdapter(Cursor cursor) {
    mCursor = cursor;
    mCurrentPos = 0;

    if(cursor != null) {
      cursor.moveToFirst();
    }
  }

  @Override
  public int getCount() {
    if(mCursor != null) {
      return mCursor.getCount();
    } else {
      return 0;
    }
  }

  @Override
  public Object getItem(int position) {
    selectItem(position);
    // Returns the shared cursor itself, so the row it shows is valid only until the next
    // selectItem call moves it.
    return mCursor;
  }

  @Override
  public long getItemId(int position) {
    if(selectItem(position)) {
      // Column KEYID (0) must hold the row id as a long. Without a cursor the id is 0.
      return mCursor.getLong(KEYID);
    } else {
      return 0;
    }
  }

  protected boolean selectItem(int position) {
    if(mCursor != null) {
      if(mCurrentPos != position) {
        // Neighbouring rows use one-step moves. For example, at row 4, asking for row 5 calls
        // moveToNext, while asking for row 9 calls moveToPosition(9).
        if(mCurrentPos + 1 == position) {
          mCursor.moveToNext();
        } else if(mCurrentPos - 1 == position) {
          mCursor.moveToPrevious();
        } else {
          if(position == 0) {
            mCursor.moveToFirst();
          } else {
            mCursor.moveToPosition(position);
          }
        }
        mCurrentPos = position;
      }
    }
    return mCursor != null;
  }

  public void swapCursor(Cursor c) {
    try {
      if(mCursor != null) {
        // The old cursor is closed here, so callers must not use it after swapping. Errors from
        // closing it are ignored.
        mCursor.close();
      }
    } catch(Exception ignored) {
    }
    mCursor = c;
    if(c != null) {
      c.moveToFirst();
    }
    mCurrentPos = 0;
    notifyDataSetChanged();
  }
}
