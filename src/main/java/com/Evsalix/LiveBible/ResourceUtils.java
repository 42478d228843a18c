/*
 * Resolves drawable resource IDs by name and reads a raw resource fully into a String.
 */
package com.Evsalix.LiveBible;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ResourceUtils {

	public static int getResourceIdForDrawable(Context context, String pkgName, String resourceName) {
		// getIdentifier returns 0 when no drawable of that name exists in the package.
		return context.getResources().getIdentifier(resourceName, "drawable", pkgName);
	}

	public static String loadResToString(int resID, Activity parent) {
		try {
			String ret = null;
			InputStream is = parent.getResources().openRawResource(resID);
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream byteArrayInputStream = new ByteArrayOutputStream();
			int len;
			while ((len = is.read(buffer)) != -1) {
				byteArrayInputStream.write(buffer, 0, len);
			}
			byteArrayInputStream.close();
			is.close();
			// Bytes are decoded with the platform default charset.
			ret = byteArrayInputStream.toString();
			return ret;
		} catch (Exception e) {
			// Any read failure yields null, so callers must check for it.
			return null;
		}

	}
}
