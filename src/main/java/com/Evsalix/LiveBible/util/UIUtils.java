package com.Evsalix.LiveBible.util;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import com.Evsalix.LiveBible.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities class for user interface design in this app.
 * 
 */
public final class UIUtils {

	// Threshold from which we consider a color dark or not
	private static final int BRIGHTNESS_THRESHOLD = 130;
	/**
	 * Shared cache for getDigitFont, loaded once for the whole process.
	 */
	static Typeface mDigitFont = null;

	/*
	 * Utility classes, which are collections of static members, are not meant
	 * to be instantiated. Even abstract utility classes, which can be extended,
	 * should not have public constructors. For this reason, we declare a
	 * private constructor.
	 */
	private UIUtils() {
		// This is a Utility Class
	}

	public static void blinkView(final View view, final int iDurationMs, final int iRepeatCount) {

		final Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
		animation1.setDuration(iDurationMs);
		// The fade runs from invisible to opaque and, in REVERSE mode, back again on each repeat.
		animation1.setStartOffset(20);
		animation1.setRepeatMode(Animation.REVERSE);
		animation1.setRepeatCount(iRepeatCount);
		view.startAnimation(animation1);
	}

	/**
	 * Create and return a Dialog, or <code>null</code> if it could not be
	 * created.
	 * 
	 * @param ctx
	 *            :The current context.
	 * @param iTitleId
	 *            :The resource ID for the string to use as the dialog title.
	 * @param iMsgId
	 *            :The resource ID for the string to use as the dialog message.
	 * @param pContentView
	 *            : The view to use as the dialog content.
	 * @param iResPositiveButton
	 *            :The resource ID for the string to use as the positive button
	 *            text.
	 * @param resPositiveButtonListener
	 *            :A listener to use when the positive button is pressed or
	 *            <code>null</code>.
	 * @param iResNegativeButton
	 *            :The resource ID for the string to use as the negative button
	 *            text or 0 for no negative button.
	 * @param resNegativeButtonListener
	 *            :A listener to use when the negative button is pressed or
	 *            <code>null</code> to cancel the dialog.
	 * @return A Dialog
	 */
	public static AlertDialog createViewDialog(final Context ctx, final int iTitleId, final int iMsgId,
			final View pContentView, final int iResPositiveButton,
			final DialogInterface.OnClickListener resPositiveButtonListener, final int iResNegativeButton,
			final DialogInterface.OnClickListener resNegativeButtonListener) {

		AlertDialog diag = null;

		// Any failure while building is swallowed, so callers must handle a null return.
		try {

			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			// Resource IDs of 0 or less mean "not set"; a missing negative button also makes the
			// dialog not cancellable.
			if (iTitleId > 0) {
				builder.setTitle(iTitleId);
			}

			if (iMsgId > 0) {
				builder.setMessage(iMsgId);
			}

			// Without a negative button the dialog can't be closed with back or by tapping
			// outside, so the positive button is the only exit.
			builder.setCancelable(iResNegativeButton > 0);

			if (pContentView != null) {
				builder.setView(pContentView);
			}

			if (iResPositiveButton > 0) {
				builder.setPositiveButton(iResPositiveButton, resPositiveButtonListener);
			}

			if (iResNegativeButton > 0) {

				// A null listener is replaced by one that cancels, so the negative button still
				// closes the dialog.
				builder.setNegativeButton(iResNegativeButton, resNegativeButtonListener != null ? resNegativeButtonListener
						: new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
			}

			diag = builder.create();

		} catch (final Exception e) {
			// ignore
		}

		return diag;
	}

	public static long getCurrentTime(final Context ctx) {
		return System.currentTimeMillis();
	}

	/**
	 * Loads the digit readout typeface from the assets, caching it.
	 */
	public static Typeface getDigitFont(final Context ctx) {
		if (mDigitFont == null) {
			// The first context to call loads the font; later calls return the same object and
			// ignore their context.
			mDigitFont = Typeface.createFromAsset(ctx.getAssets(), "DigitReadout.ttf");
		}
		return mDigitFont;
	}

	/**
	 * Initialize and return the image fetcher and image cache
	 */
	public static ImageFetcher getImageFetcher(final FragmentActivity activity, final int iImageSize,
			final int cacheSize) {

		// Create an image fetcher and image cache
		final ImageFetcher imageFetcher = new ImageFetcher(activity, iImageSize, cacheSize);
		// Fade-in is turned off before the cache is attached.
		imageFetcher.setImageFadeIn(false);

		// Set up the image cache
		imageFetcher.addImageCache(activity);

		return imageFetcher;
	}

	public static long getSystemBootTime(final Context ctx) {
		// Boot time is wall clock minus time since boot, so it moves if the user changes the
		// system clock.
		return System.currentTimeMillis() - SystemClock.elapsedRealtime();
	}

	/**
	 * Check if the Android version is FROYO or beyond (v2.2)
	 * 
	 * @return A boolean value
	 */
	public static boolean hasFroyo() {
		// Can use static final constants like FROYO, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed
		// behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Check if the Android version is GINGERBREAD or beyond (v2.3)
	 * 
	 * @return A boolean value
	 */
	public static boolean hasGingerbread() {
		// Can use static final constants like FROYO, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed
		// behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Check if the Android version is HONEYCOMB or beyond (v3.0)
	 * 
	 * @return A boolean value
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Check if the Android version is HONEYCOMB MR1 or beyond (v3.1)
	 * 
	 * @return A boolean value
	 */
	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * Check if the Android version is ICE_CREAM_SANDWICH or beyond (v4.0)
	 * 
	 * @return A boolean value
	 */
	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Check if the Android version is JELLY_BEAN or beyond (v4.1)
	 * 
	 * @return A boolean value
	 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Check if the Android version is Kitkat or beyond (v4.4)
	 * 
	 * @return A boolean value
	 */
	public static boolean hasKitkat() {
		// Literal API level, giving the same check as the named constants above.
		return Build.VERSION.SDK_INT >= 19;
	}

	/**
	 * Check if the Android version is L or beyond (v5.0)
	 * 
	 * @return A boolean value
	 */
	public static boolean hasL() {
		return Build.VERSION.SDK_INT >= 21;
	}

	/**
	 * Hide the currently open soft input from the user.
	 * 
	 * @param ctx
	 *            the current context
	 * @param v
	 *            a view that has the hide keyboard: the current focused view
	 *            will be used (most likely an EditText) Note that this could
	 *            cause dual hiding of the soft input
	 */
	public static void hideSoftInput(final Context ctx, View v) {

		final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

		if ((imm != null) && imm.isActive()) {

			// Use the current focused view of activity
			if ((v == null) && (ctx instanceof FragmentActivity)) {
				v = ((FragmentActivity) ctx).getCurrentFocus();
			}

			if (v != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				// Toggling with HIDE_IMPLICIT_ONLY may leave an explicitly shown keyboard open.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
	}

	/**
	 * Use this method in order to give fragment a way to send arguments from
	 * the Intent that launched the activity.
	 * 
	 * @param intent
	 *            An Intent
	 * @return A Bundle with all values from the Intent
	 */
	public static Bundle intentToFragmentArguments(final Intent intent) {

		final Bundle arguments = new Bundle();
		// A null intent still returns an empty bundle, never null.
		if (intent == null) {
			return arguments;
		}

		final Bundle bundle = intent.getExtras();
		if (bundle != null) {
			arguments.putAll(bundle);
		}

		return arguments;
	}

	/**
	 * Check if the color is dark
	 * 
	 * @param color
	 *            The color to check
	 * @return A boolean value
	 */
	public static boolean isColorDark(final int color) {

		// Weighted luminance of 30/59/11 percent for red/green/blue: pure green (0,255,0) gives
		// 150, above 130, so it is not dark.
		final int grayLevel = ((Color.red(color) * 30) + (Color.green(color) * 59) + (Color.blue(color) * 11)) / 100;
		if (grayLevel <= BRIGHTNESS_THRESHOLD) {
			return true;
		}

		return false;
	}

	public static boolean isHoneycomb() {
		// Can use static final constants like HONEYCOMB, declared in later
		// versions
		// of the OS since they are inlined at compile time. This is guaranteed
		// behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isHoneycombTablet(final Context context) {
		return isHoneycomb() && isTablet(context);
	}

	public static boolean isTablet(final Context ctx) {
		// The size bits are masked first, so LARGE and XLARGE both count as tablets.
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Utility method that replace String matching a pattern to a given string
	 * 
	 * @param string
	 *            A StringBuilder Object
	 * @param pattern
	 *            A Pattern object
	 * @param strToReplace
	 *            A string to replace
	 * @return A boolean value (true if replaced successfully)
	 */
	public static boolean replaceString(final StringBuilder string, final Pattern pattern, final String strToReplace) {

		boolean bRes = false;

		// Create a matcher for the pattern
		final Matcher matcher = pattern.matcher(string);

		// Check for an occurrence of the pattern
		if (matcher.find()) {

			// Replace string
			string.replace(0, string.length(), matcher.replaceAll(strToReplace));
			bRes = true;
		}

		return bRes;
	}

	/**
	 * Helper method that shows a DialogFragment, removing any previous
	 * fragment with the same tag.
	 * 
	 * @param activity
	 *            The activity
	 * @param dialogFrag
	 *            The DialogFragment
	 * @param tag
	 *            The tag
	 */
	public static void showDialogFragment(final FragmentActivity activity, final DialogFragment dialogFrag,
			final String tag) {

		final FragmentManager fm = activity.getSupportFragmentManager();
		final Fragment prev = fm.findFragmentByTag(tag);
		// The old fragment is removed in its own committed transaction, so no two dialogs with the
		// same tag are shown.
		if (prev != null) {
			final FragmentTransaction ft = fm.beginTransaction();
			ft.remove(prev);
			ft.addToBackStack(null);
			ft.commit();
		}

		dialogFrag.show(fm, tag);
	}

	/**
	 * Show a notification.
	 * 
	 * @param ctx
	 *            A context
	 * @param iIconId
	 *            A small icon resource identifier
	 * @param iStringId
	 *            A resource string identifier, also used as notification id
	 * @param iDefaults
	 *            Default values for the Notification
	 * @param notificationManager
	 *            A NotificationManager
	 * @param cls
	 *            A Class object
	 */
	public static void showNotification(final Context ctx, final int iIconId, final int iStringId, final int iDefaults,
			final NotificationManager notificationManager, final Class<?> cls) {

		// Use the same text for the ticker and the expanded notification
		final CharSequence text = ctx.getText(iStringId);
		// The notification title is always the app name; the string resource supplies the body and
		// ticker.
		final CharSequence strConentTitle = ctx.getText(R.string.app_name);

		// The PendingIntent to launch our activity if the user selects this
		// notification
		final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				new Intent(ctx, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK

				| Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// Show the notification in the status bar
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx,
				"Channel1");
		// Auto-cancel removes the notification once tapped.
		builder.setContentIntent(contentIntent).setSmallIcon(iIconId).setTicker(text)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(strConentTitle)
				.setDefaults(iDefaults).setContentText(text);

		// The string ID is also the notification ID, so reusing a message replaces the earlier
		// notification.
		notificationManager.notify(iStringId, builder.build());
	}

	/**
	 * Create and show a dialog.
	 * 
	 * @param ctx
	 *            :The current context.
	 * @param iTitleId
	 *            :The resource ID for the string to use as the dialog title.
	 * @param iMsgId
	 *            :The resource ID for the string to use as the dialog message.
	 * @param pContentView
	 *            :The view to use as the dialog content.
	 * @param iResPositiveButton
	 *            :The resource ID for the string to use as the positive button
	 *            text.
	 * @param resPositiveButtonListener
	 *            :A listener to use when the positive button is pressed.
	 * @param iResNegativeButton
	 *            :The resource ID for the string to use as the negative button
	 *            text or 0 for no negative button.
	 * @param resNegativeButtonListener
	 *            :A listener to use when the negative button is pressed or null
	 *            to cancel the dialog.
	 * @return dialog :Return the dialog instance
	 */
	public static AlertDialog showViewDialog(final Context ctx, final int iTitleId, final int iMsgId,
			final View pContentView, final int iResPositiveButton,
			final DialogInterface.OnClickListener resPositiveButtonListener, final int iResNegativeButton,
			final DialogInterface.OnClickListener resNegativeButtonListener) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		if (iTitleId > 0) {
			builder.setTitle(iTitleId);
		}

		if (iMsgId > 0) {
			builder.setMessage(iMsgId);
		}

		builder.setCancelable(iResNegativeButton > 0);

		if (pContentView != null) {
			builder.setView(pContentView);
		}

		if (iResPositiveButton > 0) {
			builder.setPositiveButton(iResPositiveButton, resPositiveButtonListener);
		}

		if (iResNegativeButton > 0) {

			builder.setNegativeButton(iResNegativeButton,
					resNegativeButtonListener != null ? resNegativeButtonListener : new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
		}

		AlertDialog diag;
		// With a content view the dialog is created first so the window animation is set before it
		// shows; otherwise the builder shows it directly.
		if (pContentView != null) {
			diag = builder.create();

			diag.getWindow().getAttributes().windowAnimations = R.style.Animations_InputDialogAnimation;

			diag.show();
		} else {
			diag = builder.show();
		}

		return diag;
	}
}
