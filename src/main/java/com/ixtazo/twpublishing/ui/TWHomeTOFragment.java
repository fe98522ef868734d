/*
 * Shows a content package's publication pages in a WebView and connects Java to the page's
 * JavaScript in both directions. Java calls the page by loading "javascript:" URLs that invoke
 * twp.util functions, and the page calls back by raising alert() messages, which onJsAlert reads
 * as commands. The WebView, package id, page list and current position are static, so the static
 * move methods act on whichever instance most recently created its view. onCreateView must run
 * before updateWithContentPackageId, which loads the page list and schedules index.html; the
 * loaded page then requests its config and resources through alerts.
 */
package com.ixtazo.twpublishing.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript is enabled on the WebView because the whole alert and javascript: URL bridge depends
 * on it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TWHomeTOFragment extends Fragment {

    private static final String TAG = "TWHomeTOFragment";

    /**
     * Set to fixed values in onCreateView and not read anywhere in this class.
     */
    public static int width;
    public static int height;
    private boolean scroll;

    /**
     * Static, so moveForward, moveBackward and moveToPage can reach the view without an instance;
     * each new onCreateView replaces it.
     */
    private static WebView htmlWebview;
    private static int mContentPackageId;
    private static List<PublicationPage> mPublicationPagesList;
    /**
     * Reset to 0 by updateWithContentPackageId and otherwise set only from the page's pagePosition
     * alert; forward and backward steps are computed from it.
     */
    private static int currentPagePosition;

    private ImageButton btnBack;
    private ImageButton btnForward;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.to_home_layout, null);
        htmlWebview = (WebView) root.findViewById(R.id.webview);
        htmlWebview.getSettings().setJavaScriptEnabled(true);
        // Caching is off so a reloaded package shows the files currently on disk.
        htmlWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        htmlWebview.getSettings().setAppCacheEnabled(false);
        if (TWUtils.hasJellyBean()) {
            htmlWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        htmlWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "page finished");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every navigation itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i(TAG, "error code:" + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        htmlWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Only messages containing "TypeError" are written to the log file; returning true
                // suppresses the default console output for all messages.
                if (cm.message() != null && cm.message().contains("TypeError")) {
                    TWUtils.writeLogToFile(cm.message(), getActivity());
                }
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                try {
                    if (message.contains("to.load")) {
                    } else if (message.contains("to.unload")) {
                    } else if (message.contains("getConfig")) {
                        getConfig();
                    } else if (message.contains("getResources")) {
                        sendResources();
                    } else if (message.contains("pagePosition")) {
                        // The pagePosition message must be a whole JSON object. With 5 pages and
                        // {"pagePosition":2}, back is shown (2 > 0) and forward is shown (2 < 4);
                        // at position 4 forward is hidden.
                        JSONObject jsonObject = new JSONObject(message);
                        currentPagePosition = jsonObject.getInt("pagePosition");
                        btnBack.setVisibility(currentPagePosition > 0 ? View.VISIBLE : View.INVISIBLE);
                        if (mPublicationPagesList != null)
                            btnForward.setVisibility(currentPagePosition >= mPublicationPagesList.size() - 1? View.INVISIBLE : View.VISIBLE);

                        // track in analytics, that the user swiped :)
                        if (getActivity() != null) {
                            AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Teaser", "Click", "Swipe", 0);
                        }
                    } else if (message.contains("jumpTo")) {
                    }
                    // Confirming releases the page's pending alert() call so its script can
                    // continue.
                    result.confirm();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Confirmed on parse failure too, so a malformed message does not leave the
                    // page's alert() call waiting.
                    result.confirm();
                }
                return true;
            }
        });
        btnBack = (ImageButton) root.findViewById(R.id.buttonToBack);
        btnBack.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TWHomeTOFragment.moveBackward();
            }
        });
        btnForward = (ImageButton) root.findViewById(R.id.buttonToForward);
        btnForward.setVisibility(View.INVISIBLE);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TWHomeTOFragment.moveForward();
            }
        });

        width = 890;
        height = 390;
        return root;
    }

    /**
     * Sends the page list as {"publicationDate", "content": [...]} where each non-Ad page becomes,
     * for id 42, {"page":"publicationpage-42.json", "category", "publicationPageId":42}. A null
     * page list or helper result raises NullPointerException, which is caught, so nothing is sent.
     */
    private void sendResources() {
        try {
            if (getActivity() != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("publicationDate", "2012-07-20T00:00:00");

                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < mPublicationPagesList.size(); i++) {
                    PublicationPage pubPage = mPublicationPagesList.get(i);
                    // Do not inject the ad pages to the TO
                    if (!pubPage.getPageCategory().equals("Ad")) {
                        String jsonPage = "publicationpage-" + pubPage.getPublicationPageID() + ".json";
                        JSONObject jsonContentObject = new JSONObject();
                        jsonContentObject.put("page", jsonPage);
                        jsonContentObject.put("category", "Nieuws");
                        jsonContentObject.put("publicationPageId", pubPage.getPublicationPageID());
                        jsonArray.put(jsonContentObject);

                        // The key is only written inside the loop, so when every page is an Ad the
                        // object has no "content" entry.
                        jsonObject.put("content", jsonArray);
                    }
                }

                boolean isNightEdition = TWAppManager.isNightEdition(getActivity());

                File file = ContentPackageHelper.unzipFilePathForContentPackageID(mContentPackageId, getActivity(), isNightEdition);
                // The trailing "/" lets the page append page file names directly to the unzip
                // directory path.
                String javascriptURL = "javascript:twp.util.android.gotResources(" + jsonObject.toString() + ",\"" + file.getAbsolutePath() + "/\")";
                Log.d(TAG, "javascriptURL " + javascriptURL);
                htmlWebview.loadUrl(javascriptURL);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads configandroid.js and passes it to the page as one single-quoted JavaScript string;
     * escapeJavaScript escapes quotes and line breaks so the text cannot end the literal early.
     */
    private void getConfig() {
        try {
            if (getActivity() != null) {
                String data = TWUtils.loadFile("configandroid.js", false, getActivity());
                String javascriptURL = "javascript:twp.util.android.gotConfig('" + StringEscapeUtils.escapeJavaScript(data) + "')";
                Log.d(TAG, "javascript CONFIG " + javascriptURL);
                htmlWebview.loadUrl(javascriptURL);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadHtmlPage() {
        // The Handler binds to the calling thread's looper, so this must be called on a thread
        // with one, here the UI thread.
        final Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Checked at run time because the fragment can detach during the 500 ms delay.
                if (getActivity() != null) {
                    boolean isNightEdition = TWAppManager.isNightEdition(getActivity());
                    File filePath = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(mContentPackageId, getActivity().getApplicationContext(), isNightEdition);
                    File target = new File(filePath, "index.html");
                    Log.d(TAG, "target " + target);
                    htmlWebview.loadUrl("file://" + target.getAbsolutePath());
                }
            }
        };
        h.postDelayed(r, 500);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Update html page with content package ID
     */
    public void updateWithContentPackageId(int contentPackageId) {
        if (contentPackageId != 0) {
            mContentPackageId = contentPackageId;
            try {
                boolean isNightEdition = TWAppManager.isNightEdition(getActivity());
                mPublicationPagesList = ContentPackageHelper.publicationPagesForTOContentPackageID(mContentPackageId, getActivity(), isNightEdition);
                loadHtmlPage();
                currentPagePosition = 0;
                btnBack.setVisibility(currentPagePosition > 0 ? View.VISIBLE : View.INVISIBLE);
                if (mPublicationPagesList != null)
                    btnForward.setVisibility(currentPagePosition >= mPublicationPagesList.size() - 1? View.INVISIBLE : View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does not change currentPagePosition; the new position arrives from the page's pagePosition
     * alert.
     */
    public static void moveToPage(int position) {
        String javascriptURL = "javascript:twp.util.anim.scrollToPage(" + position + ");";
        htmlWebview.loadUrl(javascriptURL);
    }

    /**
     * Uses the last position reported by the page; range is kept only by the button visibility
     * rules in onJsAlert and updateWithContentPackageId.
     */
    public static void moveForward() {
        int position = currentPagePosition + 1;
        String javascriptURL = "javascript:twp.util.anim.scrollToPage(" + position + ");";
        htmlWebview.loadUrl(javascriptURL);
    }

    public static void moveBackward() {
        int position = currentPagePosition - 1;
        String javascriptURL = "javascript:twp.util.anim.scrollToPage(" + position + ");";
        htmlWebview.loadUrl(javascriptURL);
    }
}
