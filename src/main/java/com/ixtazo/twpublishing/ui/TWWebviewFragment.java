/*
 * Hosts a WebView that shows either a remote URL or a local HTML file named in the fragment
 * arguments, with JavaScript, DOM storage and zoom turned on. A chrome client moves fullscreen
 * custom views, such as HTML5 video, into a separate container with a close button. It also logs
 * console messages and writes TypeError ones to a file. A view client shows the progress bar while
 * each page loads, cancels pages with certificate errors and turns mailto links into an email send
 * intent. The WebView is paused in onStop, resumed in onStart and torn down in onDestroy.
 */
package com.ixtazo.twpublishing.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.IOException;

public class TWWebviewFragment extends SherlockFragment {


    protected static final String TAG = "TWWebviewFragment";
    /**
     * Holds the fullscreen view passed to onShowCustomView; it is emptied and hidden again when
     * that view goes away or the close button is tapped.
     */
    private RelativeLayout mViewVideoContainer;
    private ImageButton mButtonClose;
    /**
     * The custom view currently shown, or null when none is shown.
     */
    private View mViewVideo;

    private ProgressBar mWebProgressBar;
    private WebView mWebView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root takes no layout parameters from container.
        View root = inflater.inflate(R.layout.settings_webview_layout, null);

        mViewVideoContainer = (RelativeLayout) root.findViewById(R.id.video_container);
        mButtonClose = (ImageButton) root.findViewById(R.id.button_close);

        mWebProgressBar = (ProgressBar) root.findViewById(R.id.webProgressBar);

        mWebView = (WebView) root.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setSupportZoom(true);

        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setSavePassword(false);

        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setBlockNetworkLoads(false);

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, "onConsoleMessage " + cm.message());

                // Only messages containing "TypeError" are written to the file, and only while the
                // fragment is attached, because writing needs the activity as context.
                if (getActivity() != null && cm.message() != null && cm.message().contains("TypeError")) {
                    TWUtils.writeLogToFile(cm.message(), getActivity());
                }
                // Returning true marks the message as handled by this client.
                return true;
            }

            @Override
            public void onHideCustomView() {
                // Undoes onShowCustomView: empties and hides the container, hides the close button
                // and shows the action bar again.
                mViewVideoContainer.setVisibility(View.GONE);
                mViewVideoContainer.removeAllViews();
                mButtonClose.setVisibility(View.GONE);
                mViewVideo = null;
                if (getActivity() != null && getActivity().getActionBar() != null)
                    getActivity().getActionBar().show();
                super.onHideCustomView();
            }

            public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {

                if (getActivity().getActionBar() != null)
                    getActivity().getActionBar().hide();

                // Tapping close removes the custom view and tells the WebView through the callback
                // that it is hidden, then finishes the hosting activity, so closing a fullscreen
                // video also leaves this screen. Any exception from the teardown is printed, and
                // the activity is finished anyway.
                mButtonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            mViewVideoContainer.setVisibility(View.GONE);
                            mViewVideoContainer.removeAllViews();
                            mButtonClose.setVisibility(View.GONE);
                            mViewVideo = null;
                            callback.onCustomViewHidden();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        getActivity().finish();
                    }
                });

                // Clears any earlier custom view so the container holds at most one child.
                mViewVideoContainer.removeAllViews();

                // With a null view nothing is added and the container keeps its current
                // visibility.
                if (view != null) {
                    mViewVideo = view;
                    mButtonClose.setVisibility(View.VISIBLE);
                    mViewVideoContainer.addView(mViewVideo);
                    mViewVideoContainer.setVisibility(View.VISIBLE);
                    // Moves the close button to the front of its parent so the added video does
                    // not cover it.
                    mButtonClose.bringToFront();
                }

                super.onShowCustomView(view, callback);

            }
        });


        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Do not load pages with an invalid certificate
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "WEBVIEW ERROR " + errorCode + " description " + description);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "page started " + url);
                // The progress bar shows from page start until onPageFinished hides it; both
                // callbacks make the WebView visible.
                mWebProgressBar.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "page finished " + url);
                mWebProgressBar.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading " + url);
                boolean override;
                // A mailto link is not loaded in the WebView. It is parsed into address, subject,
                // body and cc, and these are sent as an email intent; if no app can handle it, the
                // failure is only logged.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "no activity for email intent", e);
                    }
                    // The current page is reloaded after the link is handed off. Returning true
                    // stops the WebView from navigating to the mailto URL, while every other URL
                    // returns false and loads normally.
                    view.reload();
                    override = true;
                } else {
                    override = false;
                }

                return override;
            }
        });

        // A non-empty "url" argument is loaded through loadUrl; otherwise "local" names a file
        // read through TWUtils.loadFile. With no arguments at all, nothing is loaded.
        Bundle args = getArguments();
        if (args != null) {
            String url = args.getString("url");
            if (url != null && url.length() > 0) {
                loadUrl(url);
            } else {
                String localHtml = args.getString("local");
                try {
                    String content = TWUtils.loadFile(localHtml, false, getActivity());

                    setFileUrlAccess(true);
                    mWebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
                } catch (IOException e) {
                    // If the file cannot be read, the error is printed and no content is loaded.
                    e.printStackTrace();
                }
            }
        }

        return root;
    }

    /**
     * Builds an ACTION_SEND intent typed message/rfc822, the type email apps handle. The single
     * address goes into a one-element EXTRA_EMAIL array, and cc is stored as a plain string.
     */
    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");
        return intent;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Records a page view on every start.
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("WebFragment");
        mWebView.onResume();

    }

    @Override
    public void onStop() {

        super.onStop();
        // The WebView is paused while hidden and resumed in onStart, so the current page stays.
        mWebView.onPause();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * Load URL.
     *
     * @param urlString the url to open
     */
    public void loadUrl(String urlString) {

        setFileUrlAccess(false);
        // A URL ending in "mp4" is wrapped in a generated page with a vertically centred HTML5
        // video element whose source is the HTML-escaped URL. The check is case-sensitive, so
        // "clip.mp4" is wrapped while "clip.MP4" loads directly like any other URL.
        if (urlString.endsWith("mp4")) { //open video in web!
            String html = "<!DOCTYPE html><html><body><div style=\"position:absolute;height:100%;width:100%;\"><video style=\"position:relative;top:50%;-webkit-transform:translateY(-50%);\" id=\"video\" width='100%' height='auto' controls><source src=\"" + TextUtils.htmlEncode(urlString) + "\" type=\"video/mp4\"></video></div></body></html>";
            mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else {
            mWebView.loadUrl(urlString);
        }
    }


    /**
     * Controls whether scripts in file-scheme pages may read other file URLs and any origin. The
     * setting is applied only when TWUtils.hasJellyBean() is true, because these WebSettings
     * setters first appear at that API level.
     */
    private void setFileUrlAccess(boolean allow) {
        if (TWUtils.hasJellyBean()) {
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(allow);
            mWebView.getSettings().setAllowFileAccessFromFileURLs(allow);
        }
    }


    @Override
    public void onDestroy() {
        // Blanks the page and removes both clients before destroy, so no further callback reaches
        // this fragment's views during teardown. The field is set to null afterwards, so nothing
        // may use mWebView after onDestroy.
        mWebView.loadData("", "text/html", "utf-8");
        mWebView.reload();
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.removeAllViews();
        mWebView.clearHistory();
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

}
