/*
 * bindToService wraps the caller in a ContextWrapper, starts and binds MusicService, and records
 * the connection in a static map keyed by that wrapper. The returned token carries the same
 * wrapper, so unbindFromService can look up the connection and remove it. The other static methods
 * query the media store. query turns a missing resolver or a refused query into null, and the
 * playlist and card lookups return -1 when nothing is found.
 */
package com.Evsalix.LiveBible;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import java.util.HashMap;

/**
 * Media-store playlist helpers and the binding of activities to MusicService.
 */
public class MusicUtils {

	/**
	 * Each bind makes a new wrapper key, so two binds from one activity get separate entries, and
	 * every entry stays until unbindFromService removes it.
	 */
	private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

	public static class ServiceToken {
		final ContextWrapper mWrappedContext;

		ServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	/**
	 * Forwards both callbacks to the caller's connection and skips them when the callback is null.
	 */
	private static class ServiceBinder implements ServiceConnection {
		final ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
		}
	}

	/**
	 * Starts MusicService, so that it outlives the binding, and binds the context to it.
	 */
	public static ServiceToken bindToService(Context context, ServiceConnection callback) {
		ContextWrapper cw = new ContextWrapper(context);
		cw.startService(new Intent(cw, MusicService.class));
		ServiceBinder sb = new ServiceBinder(callback);
		// Flags 0 mean binding does not create the service itself; the startService call above
		// does that.
		if (cw.bindService(new Intent(cw, MusicService.class), sb, 0)) {
			sConnectionMap.put(cw, sb);
			return new ServiceToken(cw);
		}
		// On failure no map entry is made, and unbindFromService accepts the null token.
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token == null) {
			return;
		}
		// Removing first means a second unbind with the same token does nothing.
		ServiceBinder sb = sConnectionMap.remove(token.mWrappedContext);
		if (sb != null) {
			token.mWrappedContext.unbindService(sb);
		}
	}

	public static Cursor query(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				return null;
			}
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (UnsupportedOperationException | SecurityException e) {
			return null;
		}
	}

	public static int getPlaylistId(Context context, Resources res, String name) {
		Cursor c = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID },
				MediaStore.Audio.Playlists.NAME + "=?", new String[] { name },
				MediaStore.Audio.Playlists.NAME);
		// -1 means no playlist has that name; otherwise the first row's id is used.
		int id = -1;
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			c.close();
		}
		return id;
	}

	public static void addToPlaylist(ContentResolver resolver, int audioId, long playlistId) {
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		int base = 0;
		// The current member count becomes the new play order, e.g. three members give play order
		// 3.
		Cursor cur = resolver.query(uri, new String[] { "count(*)" }, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				base = cur.getInt(0);
			}
			cur.close();
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base));
		values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
		resolver.insert(uri, values);
	}

	public static int getCardId(Context context) {
		int id = -1;
		// Returns -1 when the query fails or returns no row; otherwise the first column of the
		// first row.
		Cursor c = query(context, Uri.parse("content://media/external/fs_id"), null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			c.close();
		}
		return id;
	}

	public static void clearAlbumArtCache() {
		// No album art is cached by this app.
	}
}
