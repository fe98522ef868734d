/*
 * Fills a page template with the background colour, the newspaper size, the page sources and the
 * page ids, then loads it into the given WebView. The progress view is shown until the page
 * finishes or fails. The constructor only stores values. load does all the work and registers this
 * object as the WebView's client, which is how onPageFinished and onReceivedError reach the same
 * progress view. Calling load again repeats the whole setup and reload.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Shows a replica page, or the two pages of a spread, from their preview files in a zoomable
 * WebView. The page (asset replica/pageTemplate.html) talks to the "JSBridge" the reader adds:
 * a tap on a page calls openArticleAtPoint(x, y, pageId) with x and y in newspaper units (a page
 * is integer newspaper_width by newspaper_height, the units of the articles' START_X and WIDTH);
 * for each page shown it calls getEnrichment(pageId), and gotEnrichment(json) draws the answer as
 * buttons that call openEnrichmentForIdAndType(contentId, type).
 * A null source leaves its side empty (the front page of a spread sits on the right, the back page
 * on the left); without any source a blank page is shown.
 */
public class WebImage extends WebViewClient {

    private static final String TAG = "WebImage";
    private static final String TEMPLATE = "replica/pageTemplate.html";

    private final WebView wv;
    private final String leftPageSrc;
    private final String rightPageSrc;
    private final String basePath;
    private final int leftPageId;
    private final int rightPageId;
    private final View progress;
    /**
     * zoom turns on both zoom support and the built-in gestures; control only decides whether the
     * on-screen zoom buttons are shown.
     */
    private final boolean zoom;
    private final boolean control;
    private final int color;

    /**
     * @param color the resource id of the background colour
     */
    public WebImage(WebView wv, String leftPageSrc, String rightPageSrc, String basePath, int leftPageId, int rightPageId,
                    View progress, boolean zoom, boolean control, int color) {
        this.wv = wv;
        this.leftPageSrc = leftPageSrc;
        this.rightPageSrc = rightPageSrc;
        this.basePath = basePath;
        this.leftPageId = leftPageId;
        this.rightPageId = rightPageId;
        this.progress = progress;
        this.zoom = zoom;
        this.control = control;
        this.color = color;
    }

    public void load() {
        // The reader also builds one for a page whose WebView is already gone
        if (wv == null) {
            return;
        }
        Context context = wv.getContext();

        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(zoom);
        settings.setBuiltInZoomControls(zoom);
        settings.setDisplayZoomControls(control);

        // The colour resource is resolved once and used twice, as the WebView background and as
        // the template's page colour, so both match while the page loads.
        int background = context.getResources().getColor(color);
        wv.setBackgroundColor(background);
        wv.setWebViewClient(this);

        String html;
        try {
            html = TWUtils.loadFile(TEMPLATE, false, context);
        } catch (IOException e) {
            Log.e(TAG, "page template missing: " + e.getMessage());
            return;
        }
        // The alpha byte is masked off and the rest is written as six hex digits, so 0xFF1A2B3C
        // becomes #1A2B3C. String.replace swaps every occurrence of each token, not just the
        // first.
        html = html.replace("@BACKGROUND@", String.format("#%06X", background & 0xFFFFFF))
                .replace("@NEWSPAPER_WIDTH@", String.valueOf(TWAppManager.getNewspaperWidth(context)))
                .replace("@NEWSPAPER_HEIGHT@", String.valueOf(TWAppManager.getNewspaperHeight(context)))
                .replace("@LEFT_SRC@", source(leftPageSrc))
                .replace("@RIGHT_SRC@", source(rightPageSrc))
                .replace("@LEFT_ID@", String.valueOf(leftPageId))
                .replace("@RIGHT_ID@", String.valueOf(rightPageId));

        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        // The base URL is the basePath folder with a trailing slash, so relative paths in the
        // template resolve inside it. The progress view is made visible before this call because
        // onPageFinished may hide it as soon as loading ends.
        wv.loadDataWithBaseURL("file://" + basePath + "/", html, "text/html", "utf-8", null);
    }

    private static String source(String path) {
        // Turns a path into a file URI written as a JSON-quoted string that JavaScript reads back
        // as the same URI. A null path becomes the bare literal null, which the template treats as
        // an empty side.
        return path == null ? "null" : JSONObject.quote(Uri.fromFile(new File(path)).toString());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the progress view just as onPageFinished does, so a failed load does not leave it
     * showing.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "page failed: " + description);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }
}
