/*
 * Wraps a color picker view in an alert dialog. setUp inflates the picker layout, routes the
 * picker's change callback back to this dialog, and seeds both the old-color panel and the picker
 * with the starting color. Each change from the picker repaints the new-color panel and is then
 * passed on to an optional outside listener. Padding is matched to the picker's drawing offset,
 * with a separate branch when the inflated layout contains the landscape container.
 */
package com.Evsalix.LiveBible;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.Evsalix.LiveBible.widget.ColorPanelView;
import com.Evsalix.LiveBible.widget.ColorPickerView;

/**
 * <p>
 * A dialog to select a color.
 * </p>
 * 
 * 
 * To get a notification when the color changes, pass a {@link ColorPickerView.OnColorChangedListener}.
 * 
 * @see ColorPickerView.OnColorChangedListener
 */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {

	private ColorPickerView mColorPicker;

	private ColorPanelView mOldColor;
	private ColorPanelView mNewColor;

	private ColorPickerView.OnColorChangedListener mListener;

	public ColorPickerDialog(Context context, int initialColorValue) {
		this(context, initialColorValue, null);
		init(initialColorValue);
	}

	/**
	 * A null listener is allowed; onColorChanged then only updates the new-color panel.
	 */
	public ColorPickerDialog(Context context, int initialColorValue, ColorPickerView.OnColorChangedListener listener) {
		super(context);
		mListener = listener;
		init(initialColorValue);
	}

	private void init(int initialColor) {
		// To fight color banding.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setUp(initialColor);
	}

	@SuppressLint("InflateParams")
	private void setUp(int color) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_color_picker, null);

		setView(layout);

		// The landscape container is looked up in the inflated layout, so whether it is found
		// decides which padding rule applies below.
		boolean isLandscapeLayout = layout.findViewById(R.id.dialog_color_picker_extra_layout_landscape) != null;

		mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		mOldColor = (ColorPanelView) layout.findViewById(R.id.color_panel_old);
		mNewColor = (ColorPanelView) layout.findViewById(R.id.color_panel_new);

		// The row holding the two panels gets left and right padding equal to the picker's drawing
		// offset, rounded to whole pixels.
		if (!isLandscapeLayout) {
			((LinearLayout) mOldColor.getParent()).setPadding(Math.round(mColorPicker.getDrawingOffset()), 0, Math.round(mColorPicker.getDrawingOffset()), 0);
		} else {
			layout = layout.findViewById(R.id.dialog_color_picker_extra_layout_landscape);

			layout.setPadding(0, 0, Math.round(mColorPicker.getDrawingOffset()), 0);

			// The landscape branch pads only the right edge of the extra container and clears the
			// dialog title.
			setTitle(null);
		}

		mColorPicker.setOnColorChangedListener(this);

		mOldColor.setColor(color);
		mColorPicker.setColor(color, true);
	}

	public int getColor() {
		return mColorPicker.getColor();
	}

	@Override
	public void onColorChanged(int color) {
		mNewColor.setColor(color);

		if (mListener != null) {
			mListener.onColorChanged(color);
		}
	}

	/**
	 * Set the alpha slider visible or invisible.
	 * 
	 * @param visible
	 *            {@code true} to make the alpha slider visible or {@code false}
	 *            to make it invisible
	 * 
	 * @see ColorPickerView#setAlphaSliderVisible
	 */
	public void setAlphaSliderVisible(boolean visible) {
		mColorPicker.setAlphaSliderVisible(visible);
	}
}
