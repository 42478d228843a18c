/*
 * Wraps a PopupWindow anchored to a view. A content view must be set, from a layout id or a View,
 * before showing, or preShow throws. There are two show modes: a drop-down under the anchor, or a
 * quick-action style that centres the popup horizontally on screen, places it below the anchor or
 * flips it above, points an optional arrow at the anchor's centre and picks an animation from
 * mAnimStyle. Subclasses can hook onCreate, which runs once from the constructor, and onShow,
 * which runs on every show before the window is configured.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class CustomPopupWindow {
	/**
	 * Values for setAnimStyle. mAnimStyle defaults to 0, which matches none of them, so the popup
	 * keeps the centre style set in showLikeQuickAction.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;

	private final View mAnchorView;
	private final PopupWindow mWindow;
	private View mRootView;
	/**
	 * When this is null, preShow substitutes an empty BitmapDrawable, so the window always has a
	 * non-null background when shown.
	 */
	private Drawable background = null;
	private final WindowManager mWindowManager;

	private ImageView mArrowUp = null;
	private ImageView mArrowDown = null;
	private int mAnimStyle;
	
	public CustomPopupWindow(View anchor) {
		mAnchorView = anchor;
		mWindow = new PopupWindow(anchor.getContext());
        
		// when a touch event happens outside the popup window
		// make sure the popup consumes the event and does not get propagated.
		mWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mWindow.dismiss();
					return true;
				}
				return false;
			}
		});
        
		mWindowManager = (WindowManager)anchor.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// Called from the constructor, so an overriding subclass runs before its own field
		// initializers have executed.
		onCreate();
	}
    
	protected void onCreate() {
	}
	
	protected void onShow() {
	}

	protected void preShow() {
		if (mRootView == null)
			throw new IllegalStateException("setContentView was not called with a view to display.");
		// Runs before the background and content are applied, so a subclass may still call
		// setBackgroundDrawable or setContentView here and have the change take effect.
		onShow();
		if (background == null)
			mWindow.setBackgroundDrawable(new BitmapDrawable(mRootView.getResources()));
		else 
			mWindow.setBackgroundDrawable(background);
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);
	}
	
	public void setAnimStyle(int animStyle) {
		this.mAnimStyle = animStyle;
	}
	
	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
	}
	
	public void setContentView(int layoutResID) {
		LayoutInflater inflator = 
				(LayoutInflater) mAnchorView.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent discards the XML root's layout params; the overload below
		// replaces them with WRAP_CONTENT ones.
		setContentView(inflator.inflate(layoutResID, null));
	}
	
	public void setContentView(View root) {
		mRootView = root;
		// Either arrow may be null when the layout lacks that id; showArrow copes with this.
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mWindow.setContentView(root);
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void showDropDown() {
		showDropDown(0, 0);
	}

	public void showDropDown(int xOffSet, int yOffSet) {
		preShow();
		// The drop-down mode always uses this style, whatever mAnimStyle is.
		mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
		mWindow.showAsDropDown(mAnchorView, xOffSet, yOffSet);
	}

	public void showLikeQuickAction() {
		showLikeQuickAction(0, 0);
	}

	public void showLikeQuickAction(int xOffsetMargin, int yOffsetMargin) {
		preShow();
		// Fallback style; setAnimationStyle overrides it for the four known animation modes.
		mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);

		int[] location = new int[]{0, 0};
		mAnchorView.getLocationOnScreen(location);
		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		boolean toUp = true;
		Rect anchorRect =
				new Rect(location[0], location[1], location[0]
						+ mAnchorView.getWidth(), location[1]
						+ mAnchorView.getHeight());


		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mRootView.setLayoutParams(lp);
        
		// Measures with no constraints to get the content's natural size, which is then clamped to
		// the screen size.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT,
				View.MeasureSpec.UNSPECIFIED);

		mRootView.measure(widthSpec, heightSpec);
		
		int rootWidth = Math.min(screenWidth, mRootView.getMeasuredWidth());
		int rootHeight = Math.min(screenHeight, mRootView.getMeasuredHeight());

		// Horizontally centred on the screen, not on the anchor: for a 1080 px wide screen and a
		// 600 px popup, xPos = 240 plus the margin.
		int xPos = (screenWidth - rootWidth) / 2 + xOffsetMargin;
		int yPos = anchorRect.bottom + yOffsetMargin;

		// If the popup would run past the bottom of the screen, it is placed above the anchor and
		// the down arrow is chosen instead.
		if ((anchorRect.top + rootHeight) > screenHeight) {
			yPos = anchorRect.top - rootHeight;
			toUp = false;
		}
		
		// The arrow's x is given relative to the popup's left edge: an anchor centre at 300 with
		// xPos 240 puts the arrow at 60.
		showArrow(((toUp) ? R.id.arrow_up : R.id.arrow_down), anchorRect.centerX() - xPos);

		setAnimationStyle(screenWidth, anchorRect.centerX(), toUp);
		mWindow.showAtLocation(this.mAnchorView, Gravity.NO_GRAVITY, xPos, yPos);
	}
	

	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// Screen x of the arrow's left edge, shifted left by half the up arrow's measured width
		// when that arrow exists.
		int arrowPos = requestedX - (mArrowUp != null ? mArrowUp.getMeasuredWidth()/2 : 0);

		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
			
		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;
			
		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;
			
		case ANIM_AUTO:
			// The screen is split into quarters: with a 1080 px width (quarter 270), arrowPos ≤
			// 270 grows from the left, 271–809 from the centre, and 810 or more from the right.
			if (arrowPos <= screenWidth/4)
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4))
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			else 
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			
			break;
		}
	}
	
	public View getContentView() {
		return mRootView;
	}
	
	private void showArrow(int whichArrow, int requestedX) {
		// Positioning needs both arrows; if either is missing, every arrow present is hidden.
		if (mArrowUp == null || mArrowDown == null) {
			// Without both arrows in the layout, hide whichever is present
			if (mArrowUp != null)
				mArrowUp.setVisibility(View.GONE);
			if (mArrowDown != null)
				mArrowDown.setVisibility(View.GONE);
			return;
		}

		final View showArrow = (whichArrow == R.id.arrow_up) ? 
				mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? 
				mArrowDown : mArrowUp;

		// The up arrow's width is used for both arrows; it is valid because showLikeQuickAction
		// measured the whole content view first.
		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
		
		// Centres the arrow on requestedX: an arrow 20 px wide at requestedX 60 gets a left margin
		// of 50.
		param.leftMargin = requestedX - arrowWidth / 2;

		// INVISIBLE keeps the unused arrow's space in the layout, unlike the GONE used above.
		hideArrow.setVisibility(View.INVISIBLE);
	}
	
	public void dismiss() {
		mWindow.dismiss();
	}
}
