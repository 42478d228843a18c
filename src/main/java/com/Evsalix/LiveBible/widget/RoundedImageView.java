/*
 * Clips each draw of the image to a rounded rectangle covering the whole view.
 */
package com.Evsalix.LiveBible.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners.
 */
public class RoundedImageView extends ImageView {

	private static final float RADIUS_DP = 8f;
	private final Path mClip = new Path();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 8 dp in pixels, e.g. 16 px at density 2; the path is rebuilt on every draw, so size
		// changes are followed.
		float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
		mClip.reset();
		mClip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
