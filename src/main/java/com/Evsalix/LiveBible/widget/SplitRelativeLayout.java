/*
 * Splits a RelativeLayout into a resizable first child (id split_first) and a draggable handle
 * child (id split_handle) along one axis. Once inflation finishes, both children are looked up and
 * the preferred size is set to half the display's height or width. A ViewDragHelper lets the user
 * drag only the handle, clamped along the orientation axis, and records where it stops. On
 * release, the first view's height or width is set to that position and kept as the preferred
 * size. setDividerVisible hides the handle, letting the first view fill the parent, or shows it
 * again and restores the preferred size.
 */
package com.Evsalix.LiveBible.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.Evsalix.LiveBible.R;

public class SplitRelativeLayout extends RelativeLayout {

	/**
	 * Orientation values as read from the styled attribute: VERTICAL resizes the first view's
	 * height and HORIZONTAL its width.
	 */
	private final static int HORIZONTAL = 0;
	private final static int VERTICAL = 1;

	private int mOrientation = VERTICAL;
	/**
	 * When false, getHandleSize returns 0, so the handle can be dragged right up to the far edge.
	 */
	private boolean mShowDivider = true;

	/**
	 * The preferred size of the mFirstView. Specified in pixels.
	 */
	private int mPreferredSize;

	/**
	 * The first component
	 */
	private View mFirstView;

	/**
	 * The view that serves as a handle
	 */
	private View mSplitHandle;

	public SplitRelativeLayout(Context context) {
		this(context, null);
	}

	public SplitRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.splitLayoutStyle);
	}

	public SplitRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// load attributes: orientation at index 0, divider visibility at index 1
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SplitRelativeLayout, defStyleAttr, 0);
		mOrientation = a.getInt(0, VERTICAL);
		mShowDivider = a.getBoolean(1, true);
		a.recycle();
	}

	/**
	 * Gives the handle's laid-out extent along the drag axis, so it is 0 before the first layout,
	 * and also when the divider is hidden or there is no handle.
	 */
	private int getHandleSize() {
		int orientation = getOrientation();
		return (mShowDivider && mSplitHandle != null) ? (orientation == VERTICAL ? mSplitHandle.getHeight() : mSplitHandle.getWidth()) : 0;
	}

	/**
	 * Runs from onFinishInflate, after the children exist; with a display height of 1920 in
	 * vertical orientation, mPreferredSize becomes 960.
	 */
	private void initSplitLayout() {
		mFirstView = findViewById(R.id.split_first);
		mSplitHandle = findViewById(R.id.split_handle);

		int orientation = getOrientation();

		// get display metrics to calculate preferred view's size
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int displaySize = orientation == VERTICAL ? metrics.heightPixels : metrics.widthPixels;

		// give preference to view taking half of the screen
		mPreferredSize = displaySize / 2;
	}

	/**
	 * Built during field initialization, after the RelativeLayout constructor has run, with
	 * sensitivity 1; its callback reads this layout's fields directly.
	 */
	final ViewDragHelper mDragHelper = ViewDragHelper.create(this, 1f, new SplitDragCallback());

	class SplitDragCallback extends ViewDragHelper.Callback {

		/**
		 * The latest handle position, updated by clamping and by position changes, and used when
		 * the drag is released.
		 */
		int lastTop = 0;
		int lastLeft = 0;

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// Keeps left between the left padding and the width minus the handle size; with width
			// 1080, a 20 px handle and no padding, a drag to 1200 yields 1060.
			if (getOrientation() == SplitRelativeLayout.HORIZONTAL) {
				final int leftBound = getPaddingLeft();
				final int rightBound = getWidth() - getHandleSize();
				final int newLeft = Math.min(Math.max(left, leftBound), rightBound);
				lastLeft = newLeft;
				return newLeft;
			}
			// In vertical orientation this is the base callback's result, which keeps the handle
			// from moving horizontally.
			return super.clampViewPositionHorizontal(child, left, dx);
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// With height 1000, a 20 px handle and no padding, top stays between 0 and 980.
			if (getOrientation() == SplitRelativeLayout.VERTICAL) {
				final int topBound = getPaddingTop();
				final int bottomBound = getHeight() - getHandleSize();
				final int newTop = Math.min(Math.max(top, topBound), bottomBound);
				lastTop = newTop;
				return newTop;
			}
			return super.clampViewPositionVertical(child, top, dy);
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			// Overwrites the clamped values with the position the helper actually applied.
			lastLeft = left;
			lastTop = top;
			super.onViewPositionChanged(changedView, left, top, dx, dy);
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// The handle is settled where it stopped, and the first view is then resized to match
			// that position.
			mDragHelper.settleCapturedViewAt(lastLeft, lastTop);
			tryMoveHandle(lastLeft, lastTop);
		}

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the handle can be captured, so touches on other children never start a drag.
			return mSplitHandle == child;
		}
	}

	/**
	 * Returns false, changing nothing, when there is no first view. Otherwise it takes the
	 * position along the axis and caps it between 0 and the bounds minus the handle size, then
	 * applies it as the first view's size.
	 */
	private boolean tryMoveHandle(int left, int top) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (mFirstView != null) {
			int orientation = getOrientation();
			int handleSize = getHandleSize();
			int currentPosition = orientation == VERTICAL ? top : left;
			int boundsSize = orientation == VERTICAL ? height : width;
			boolean validX = orientation == HORIZONTAL;
			boolean validY = orientation == VERTICAL;

			LayoutParams params = (LayoutParams) mFirstView.getLayoutParams();

			// only a known orientation resizes the first view
			if (validX | validY) {
				int min = 0;
				// With height 1000 and a 20 px handle, top 1200 gives 980 and top -5 gives 0.
				int max = Math.max(min, Math.min(currentPosition, boundsSize - handleSize));

				if (validX) {
					params.width = max;
					mPreferredSize = max;
				} else if (validY) {
					params.height = max;
					mPreferredSize = max;
				}
			}

			// Setting the params again makes the layout measure the first view at its new size.
			mFirstView.setLayoutParams(params);

			return true;
		}

		return false;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);

	}

	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	/**
	 * The children can only be found once inflation has added them.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		initSplitLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;

		// On ACTION_DOWN the drag helper decides whether to intercept. Any other action cancels
		// the helper's gesture and defers to RelativeLayout.
		final int action = MotionEventCompat.getActionMasked(ev);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			result = mDragHelper.shouldInterceptTouchEvent(ev);
			break;
		default:
			mDragHelper.cancel();
			result = super.onInterceptTouchEvent(ev);
			break;
		}

		return result;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the first pointer is checked; while the helper reports it down, the helper consumes
		// the event.
		int pointerId = event.getPointerId(0);
		if (mDragHelper.isPointerDown(pointerId)) {
			mDragHelper.processTouchEvent(event);
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Gets orientation of layout.
	 * 
	 * @return orientation of layout
	 */
	public int getOrientation() {
		return mOrientation;
	}

	/**
	 * Checks if divider is visible
	 * 
	 * @return visibility status of divider
	 */
	public boolean isDividerVisible() {
		return mShowDivider;
	}

	/**
	 * Set visibility of divider handle
	 * 
	 * @param visible
	 *            visibility of divider
	 */
	public void setDividerVisible(boolean visible) {
		// The flag is stored even before inflation, and getHandleSize reads it.
		mShowDivider = visible;

		// The views are only touched once the handle has been found; mFirstView is then read
		// without a null check.
		if (mSplitHandle != null) {
			mSplitHandle.setVisibility(visible ? View.VISIBLE : View.GONE);

			// update mFirstView's layout params to accommodate
			// divider's presence
			LayoutParams params = (LayoutParams) mFirstView.getLayoutParams();
			// The width is set for horizontal orientation, otherwise the height; when hidden the
			// first view fills the parent.
			if (getOrientation() == HORIZONTAL) {
				// Hidden gives MATCH_PARENT; shown restores the preferred size, for example 960
				// from initSplitLayout or the last dragged position.
				params.width = visible ? mPreferredSize : LayoutParams.MATCH_PARENT;
			} else {
				params.height = visible ? mPreferredSize : LayoutParams.MATCH_PARENT;
			}
			mFirstView.setLayoutParams(params);
		}
	}
}
