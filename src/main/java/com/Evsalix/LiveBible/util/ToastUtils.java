/*
 * Shows toast messages built from string resources. Two methods use Toast.makeText with the
 * platform's standard look. Two others inflate R.layout.toast_layout, fill its message text and
 * optional image, and show the toast centred on screen. The formatted variants treat the resource
 * text as a String.format pattern filled from the trailing arguments.
 */
package com.Evsalix.LiveBible.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Evsalix.LiveBible.R;

import java.util.Locale;

public final class ToastUtils {

	private ToastUtils() {
		// This is a Utility Class
	}

	public static void showDebugToast(final Context ctx, final CharSequence strMessage, final boolean bLengthLong) {
	}

	@SuppressLint("InflateParams")
	public static void showFormattedImageToast(final Context ctx, final int iMessageId, final Drawable drawable,
			final boolean bLengthLong, final Object... pArgs) {

		final LayoutInflater inflater = LayoutInflater.from(ctx);

		// Inflated without a parent because a toast view has none; the lint warning this triggers
		// is suppressed on the method.
		final View layout = inflater.inflate(R.layout.toast_layout, null);

		final TextView text = (TextView) layout.findViewById(R.id.ctl_message);
		final ImageView image = (ImageView) layout.findViewById(R.id.ctl_image);

		// The resource text is the format pattern, so "%d verses" with pArgs 3 gives "3 verses";
		// Locale.ENGLISH keeps the digits ASCII whatever the device language.
		text.setText(String.format(Locale.ENGLISH, ctx.getText(iMessageId).toString(), pArgs));

		// With no drawable, the image view keeps whatever visibility the layout gives it.
		if (drawable != null) {

			image.setImageDrawable(drawable);
			image.setVisibility(View.VISIBLE);
		}

		final Toast toast = new Toast(ctx);
		toast.setDuration(bLengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setView(layout);
		// Centres the toast with no offset, instead of using the platform's default position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showFormattedToast(final Context ctx, final int iMessageId, final Object... pArgs) {

		// Unlike the image variant, this formats with the device's default locale and always uses
		// the long duration.
		Toast.makeText(ctx, String.format(ctx.getText(iMessageId).toString(), pArgs), Toast.LENGTH_LONG).show();
	}

	@SuppressLint("InflateParams")
	public static void showImageToast(final Context ctx, final int iMessageId, final Drawable drawable,
			final boolean bLengthLong) {

		final LayoutInflater inflater = LayoutInflater.from(ctx);

		final View layout = inflater.inflate(R.layout.toast_layout, null);

		final TextView text = (TextView) layout.findViewById(R.id.ctl_message);
		final ImageView image = (ImageView) layout.findViewById(R.id.ctl_image);

		// Passes the resource id straight through, so the text is shown as written, without
		// formatting.
		text.setText(iMessageId);

		if (drawable != null) {

			image.setImageDrawable(drawable);
			image.setVisibility(View.VISIBLE);
		}

		final Toast toast = new Toast(ctx);
		toast.setDuration(bLengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showToast(final Context ctx, final int iMessageId, final boolean bLengthLong) {

		Toast.makeText(ctx, iMessageId, bLengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
