/*
 * Hosts a WebView inside a dialog-capable support fragment, loading pages either directly or, for
 * asset URLs, by reading the asset into memory and handing the HTML to the WebView. The WebView is
 * built fresh in each onCreateView, configured, and added to a FrameLayout from the inflated
 * layout. Subclasses hook in through onInflateView, onSetupWebView, onPageCompleted, onMenuClicked
 * and handleUserMessage. Link clicks are always swallowed by the client, and asset links are
 * re-posted through mHandler so loadUrl runs on a later message. A ViewSwitcher moves to its
 * second child while resources load and back to the first when a page finishes.
 */
package com.Evsalix.LiveBible.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;
import com.Evsalix.LiveBible.util.UIUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Web view dialog and fragments.
 */
public class WebViewFragment extends DialogFragment {

    /**
     * Keys shared by the arguments bundle and saved state; the dialog and title flags are read in
     * onCreate, the viewer flag and URL in onCreateView, and the URL only from arguments.
     */
    public static final String PROP_IS_DIALOG = "is_dialog";
    public static final String PROP_NO_TITLE = "notitle";
    public static final String PROP_VIEWER = "viewer";
    public static final String PROP_URL = "url";

    public static final String PROP_WPAGE = "wpage";

    /**
     * Any URL containing this prefix anywhere (lastIndexOf >= 0) is treated as an asset page and
     * read through loadAssets instead of being fetched by the WebView.
     */
    private static final String FROM_ASSETS = "file:///android_asset/";
    private static final String FROM_RESOURCE = "file:///android_res/";
    /**
     * Loaded in onDestroyView to clear the page; onPageFinished skips it, so that load neither
     * calls onPageCompleted nor changes the status switcher.
     */
    private static final String ABOUT_BLANK = "about:blank";

    /**
     * Message code for deferred loads posted by overrideUrlLoading; every other code goes to
     * handleUserMessage.
     */
    private static final int HANDLER_RELOAD = 0x01;

    protected WebView mWebView;
    /**
     * True from the end of onCreateView until onDestroyView; getWebView and onSaveInstanceState
     * check it before touching mWebView.
     */
    protected boolean mIsWebViewAvailable;

    protected FrameLayout mContentView;
    protected ViewSwitcher mCtlSwitcher;
    protected TextView mCtlStatus;
    protected ImageView mCtlMenu;

    protected boolean mIsDialog = false;
    protected boolean mNoTitle = false;
    protected boolean mIsViewer = false;

    protected String mUrl = null;

    /**
     * Returning true after confirm tells the WebView the alert was handled, so no dialog appears
     * and the script carries on as if it were accepted.
     */
    private class AlertWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url,
                String message, JsResult result) {
            // confirm JavaScript alerts without showing them
            result.confirm();
            return true;
        }
    }

    /**
     * Forwards navigation, page completion, resource loads and request interception to the
     * fragment's overridable methods.
     */
    private class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return overrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // History is dropped after each page, so the WebView has nothing to go back to.
            view.clearHistory();

            if(!ABOUT_BLANK.equals(url)) {
                onPageCompleted(url);
                showLoadingProgress(false);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

            // Runs for each sub-resource, but showLoadingProgress only switches when the second
            // child is not already shown.
            showLoadingProgress(true);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // On older platforms nothing is intercepted and the WebView loads the URL itself.
            if (!UIUtils.hasHoneycomb()) {
                return null;
            }

            // By default only asset URLs yield a stream; a read failure also yields null, so the
            // WebView falls back to its own loading.
            InputStream data = getInterceptStream(view, url);
            if(data != null) {

                // Need to mimic type and encoding, otherwise the WebView may not
                // load the content correctly.
                return WebResourceResponseCompat.create("text/html", "UTF-8", data);

            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }
    }

    /**
     * One listener for command views; only the menu icon is acted on and other ids are ignored.
     */
    private View.OnClickListener mCommandClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.ctl_menu) {
                onMenuClicked();
            }
        }
    };

    @SuppressLint("HandlerLeak")
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_RELOAD:
                    String url = (String)msg.obj;
                    // A null or empty URL is dropped instead of reaching onPageLoad, which calls
                    // lastIndexOf on it.
                    if(!TextUtils.isEmpty(url))
                        loadUrl(url);
                    break;
                default:
                    handleUserMessage(msg);
                    break;
            }
        }
    };

    /**
     * The framework re-creates fragments through this public no-argument constructor; settings
     * come from the arguments bundle.
     */
    public WebViewFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments give the starting values and saved state, read second, overrides them:
        // arguments with notitle true and saved state with false end with mNoTitle false.
        Bundle args = getArguments();
        if(args != null) {
            mIsDialog = args.getBoolean(PROP_IS_DIALOG, false);
            mNoTitle = args.getBoolean(PROP_NO_TITLE, false);
        }

        if(savedInstanceState != null) {
            mIsDialog  = savedInstanceState.getBoolean(PROP_IS_DIALOG, false);
            mNoTitle  = savedInstanceState.getBoolean(PROP_NO_TITLE, false);
        }

        // Only the style changes with mNoTitle; the theme is the same in both cases.
        int style = DialogFragment.STYLE_NORMAL;

        if(mNoTitle)
            style = DialogFragment.STYLE_NO_TITLE;

        setStyle(style, R.style.AppDialogNoTitleTheme);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onCreateView can run again for the same instance, so a WebView from an earlier view is
        // destroyed before a new one is built.
        if(mWebView != null) {
            mWebView.destroy();
        }

        Bundle args = getArguments();
        if(args != null) {
            mIsViewer = args.getBoolean(PROP_VIEWER, false);
            mUrl = args.getString(PROP_URL);
        }

        // Only the viewer flag comes back from saved state; mUrl keeps its argument value and the
        // page returns through restoreState below.
        if(savedInstanceState != null) {
            mIsViewer  = savedInstanceState.getBoolean(PROP_VIEWER, false);
        }

        View view = onInflateView(inflater, container, savedInstanceState);

        mCtlSwitcher = (ViewSwitcher) view.findViewById(R.id.ctlSwitcher);
        mCtlStatus = (TextView) view.findViewById(R.id.ctlStatus);
        mContentView = (FrameLayout) view.findViewById(R.id.content_webview);

        mCtlMenu = (ImageView) view.findViewById(R.id.ctl_menu);
        mCtlMenu.setOnClickListener(mCommandClicked);

        mWebView = new WebView(getActivity());

        WebSettings s = mWebView.getSettings();
        // JavaScript and file access are enabled and the cache is bypassed, so each load goes back
        // to its source.
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setWebViewClient(new PageWebViewClient());
        mWebView.setWebChromeClient(new AlertWebChromeClient());

        mContentView.addView(mWebView);

        // Subclasses adjust the WebView here, after both clients are set and before any state
        // restore or first load.
        onSetupWebView();

        // if we've set all that up and we have a bundle, restore the state
        if(savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else if(mIsViewer) {
            if(TextUtils.isEmpty(mUrl))
                mUrl = getString(R.string.url_page_default);

            loadUrl(mUrl);
        }

        mIsWebViewAvailable = true;

        return view;
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cleared first so getWebView returns null from here on; the WebView object lives on until
        // onDestroy or the next onCreateView.
        mIsWebViewAvailable = false;

        if(mWebView != null) {
            mWebView.clearFocus();
            mWebView.loadUrl(ABOUT_BLANK);  // clear existing page
        }

        // clear all handler messages
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    /**
     * The layout must provide ctl_menu and content_webview, which onCreateView uses directly, plus
     * ctlSwitcher, which showLoadingProgress uses directly.
     */
    protected View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_fragment, container, false);
    }

    protected void onSetupWebView() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PROP_IS_DIALOG, mIsDialog);
        outState.putBoolean(PROP_NO_TITLE, mNoTitle);
        outState.putBoolean(PROP_VIEWER, mIsViewer);
        if(!TextUtils.isEmpty(mUrl))
            outState.putString(PROP_URL, mUrl);

        // The WebView's own state is saved only while the view exists, since after onDestroyView
        // it holds about:blank.
        if(mIsWebViewAvailable)
            mWebView.saveState(outState);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        if(mWebView != null) {
            mWebView.clearFocus();

            // WebView.onResume and onPause are only called on Honeycomb and later, and they pair
            // with onPause below.
            if (UIUtils.hasHoneycomb())
                mWebView.onResume();
        }

        super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPause() {
        super.onPause();

        if (UIUtils.hasHoneycomb() && mWebView != null)
            mWebView.onPause();
    }

    /**
     * Returns null outside the window between onCreateView and onDestroyView.
     */
    public WebView getWebView() {
        return mIsWebViewAvailable ? mWebView : null;
    }

    public void loadUrl(String url) {
        onPageLoad(url);
    }

    protected void onPageLoad(String url) {
        mUrl = url;

        if(mUrl.lastIndexOf(FROM_ASSETS) >= 0) {
            loadFrom(mUrl, null);
        } else {
            mWebView.loadUrl(mUrl);
        }
    }

    protected void onPageCompleted(String url) {
    }

    /**
     * Always returns true, so the WebView never follows a link itself: asset links are queued on
     * mHandler and loaded on a later message through loadUrl, and all other links are ignored.
     */
    protected boolean overrideUrlLoading(WebView view, String url) {
        if(!TextUtils.isEmpty(url)) {
            if (url.lastIndexOf(FROM_ASSETS) >= 0) {

                Message msg = mHandler.obtainMessage(HANDLER_RELOAD);
                msg.obj = url;
                mHandler.sendMessage(msg);
            }
        }

        return true;
    }

    /**
     * Reads the whole asset into memory; on IOException it logs and returns null.
     */
    protected InputStream getInterceptStream(WebView view, String url) {
        if(!TextUtils.isEmpty(url)) {
            if (url.lastIndexOf(FROM_ASSETS) >= 0) {
                try {
                    ByteArrayOutputStream data = loadAssets(url);
                    return new ByteArrayInputStream(data.toByteArray());
                } catch (IOException e) {
                    LogUtils.LOGE("viewFragment", "Failed to load Assets HTML");
                }
            }
        }

        return null;
    }

    /**
     * With null data and an asset key the bytes are read from assets; otherwise data must already
     * hold the page. The key becomes the base URL, so relative links in the HTML resolve against
     * it. Any exception is logged and the page stays as it was.
     */
    protected void loadFrom(String key, ByteArrayOutputStream data) {
        try {
            if (mWebView != null) {
                if(data == null && key.lastIndexOf(FROM_ASSETS) >= 0) {
                    data = loadAssets(key);
                }

                String content = data.toString("UTF-8");
                mWebView.loadDataWithBaseURL(key, content, "text/html", "UTF-8", null);
            }
        } catch (Exception e) {
            LogUtils.LOGE("viewFragment", "Failed to load HTML");
        }
    }

    protected ByteArrayOutputStream loadAssets(final String url) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream(8192);
        Activity context = getActivity();
        InputStream assetsStream = null;

        String template = url.substring(url.lastIndexOf('/')+1);

        try {
            byte[] buffer = new byte[512];
            int c;

            assetsStream = context.getAssets().open(template);
            
            // The loop ends on a non-positive count, which read returns as -1 at end of stream.
            while((c = assetsStream.read(buffer)) > 0) {
                data.write(buffer, 0, c);
            }
        } finally {
            IOUtilities.closeStream(assetsStream);
        }

        return data;
    }

    /**
     * Reads a raw resource fully and shows it with url as the base URL; any failure is logged and
     * nothing is loaded.
     */
    protected void loadRawResource(String url, int resource) {
        InputStream resourceStream = null;

        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream(8192);
            byte[] buffer = new byte[512];
            int c;

            resourceStream = getResources().openRawResource(resource);
            while((c = resourceStream.read(buffer)) > 0) {
                data.write(buffer, 0, c);
            }
            loadFrom(url, data);
        } catch (Exception e) {
            LogUtils.LOGE("viewFragment", "Failed to load HTML");
        } finally {
            IOUtilities.closeStream(resourceStream);
        }
    }

    /**
     * Does nothing when the layout has no ctlStatus view.
     */
    protected void setStatusText(CharSequence message) {
        if(mCtlStatus != null) {
            mCtlStatus.setText(message);
        }
    }

    protected void setStatusText(CharSequence message, TextView.BufferType type) {
        if(mCtlStatus != null) {
            mCtlStatus.setText(message, type);
        }
    }

    /**
     * Switches only when the requested state differs from the shown child: at child 0 a show of
     * true moves to child 1, and a second true leaves it there.
     */
    protected void showLoadingProgress(boolean show) {
        if(mCtlSwitcher.getDisplayedChild() == 0) {
            if(show)
                mCtlSwitcher.showNext();
        } else {
            if(!show)
                mCtlSwitcher.showPrevious();
        }
    }

    /**
     * Empty hooks for subclasses: menu icon taps and handler messages other than HANDLER_RELOAD.
     */
    protected void onMenuClicked() {}

    protected void handleUserMessage(Message msg) { }
}
