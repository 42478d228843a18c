/*
 * Wraps the WebResourceResponse constructor in a static factory that builds responses from a MIME
 * type, encoding and stream; instances cannot be created.
 */
package com.Evsalix.LiveBible.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.InputStream;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebResourceResponseCompat {

	private WebResourceResponseCompat() {
	}

	public static WebResourceResponse create(String mimeType, String encoding,
			InputStream data) {
		return new WebResourceResponse(mimeType, encoding, data);
	} 
}
