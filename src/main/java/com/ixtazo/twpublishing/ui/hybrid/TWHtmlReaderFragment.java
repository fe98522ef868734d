/*
 * Hosts a JavaScript-enabled WebView that shows the unpacked HTML package of a content package,
 * and treats the page's alert() calls as requests. onActivityCreated takes the page list from the
 * hosting reader activity and schedules loading index.html. The page then raises alerts, and this
 * fragment answers them in one of two ways. It may call back into twp.util.android through
 * javascript: URLs with config or resource JSON. Or it may update the host's position, scroll to a
 * page, or start the web or image viewer activity. The WebView, package id and page list are
 * static so that moveToPage works without an instance, and onDestroy clears them.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWHtmlReaderFragment extends SherlockFragment {

    private static final String TAG = "DSHtmlReaderFragment";
    /**
     * Each onCreateView overwrites this field, so only the most recently created fragment's view
     * can be reached through it.
     */
    private static WebView htmlWebview;

    /**
     * Set from the arguments in onCreateView; when no arguments are given, the value left by an
     * earlier instance stays because the field is static.
     */
    private static int mContentPackageId;
    public static int width;
    public static int height;

    /**
     * Taken from the host activity in onActivityCreated and read by sendResources and
     * moveToPageWithPublicationPageId, so those handlers need it set first; onDestroy resets it to
     * null.
     */
    private static List<PublicationPage> mPublicationPagesList;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.to_reader_html_layout, null);

        htmlWebview = (WebView) root.findViewById(R.id.htmlWebview);

        htmlWebview.getSettings().setJavaScriptEnabled(true);
        // With caching off, every load reads the unpacked files from disk again.
        htmlWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        htmlWebview.getSettings().setAppCacheEnabled(false);

        // the reader page loads its resources through file:// URLs
        if (TWUtils.hasJellyBean()) {
            // The setter exists only from API 16, hence the version guard.
            htmlWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        htmlWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "page finished");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Remote links are shown outside the reader web view, whose alerts drive the app.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                    intent.putExtra(TWWebviewActivity.WEB_URL, url);
                    startActivity(intent);
                    return true;
                }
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
                Log.d(TAG, "onConsoleMessage " + cm.message());
                // Every console message is logged, but only those containing TypeError are also
                // written to the log file.
                if (cm.message() != null && cm.message().contains("TypeError")) {
                    TWUtils.writeLogToFile(cm.message(), getActivity());
                }
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d(TAG, "onJsAlert " + message);



                try {
                    // Keys are matched as substrings in this order, so a message goes to the first
                    // branch whose key it contains; {"jumpTo":5} reaches the jumpTo branch only
                    // because it contains none of the earlier keys. Messages mentioning to.load or
                    // to.unload are confirmed without any action.
                    if (!message.contains("to.load") && !message.contains("to.unload")) {
                        if (message.contains("getConfig")) {
                            getConfig();
                        } else if (message.contains("getResources")) {
                            sendResources();
                        } else if (message.contains("pagePosition")) {

                            JSONObject jumpObject = new JSONObject(message);

                            // The page reports its current index, which the host uses to move its
                            // header and bottom bar.
                            updatePagePositon(jumpObject.getInt("pagePosition"));
                        } else if (message.contains("openUrl")) {

                            JSONObject object = new JSONObject(message);

                            Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                            intent.putExtra(TWWebviewActivity.WEB_URL, object.getString("openUrl"));
                            startActivity(intent);
                        } else if (message.contains("jumpTo")) {
                            int RelatedPublicationPageId = new JSONObject(message).getInt("jumpTo");

                            moveToPageWithPublicationPageId(RelatedPublicationPageId);

                        } else {
                            // Any other alert is parsed as an array of items with ContentItemId,
                            // ContentType and Text; plain text fails parsing and ends in the
                            // JSONException handler, which still confirms.
                            JSONArray json = new JSONArray(message);

                            List<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();

                            for (int i = 0; i < json.length(); i++) {
                                JSONObject jsonObject = json.getJSONObject(i);

                                TWContentItem contentItem = new TWContentItem(jsonObject.getLong("ContentItemId"));
                                contentItem.setContentType(jsonObject.getString("ContentType"));
                                contentItem.setHtmlText(jsonObject.getString("Text"));

                                contentItemsArray.add(contentItem);
                            }

                            // The image viewer opens only for a non-empty array, so an alert of
                            // "[]" does nothing.
                            if (contentItemsArray != null && contentItemsArray.size() > 0) {
                                Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
                                intent.putExtra("images", (ArrayList<TWContentItem>) contentItemsArray);
                                intent.putExtra("contentpackage_id", mContentPackageId);
                                intent.putExtra("from_pdf", false);
                                startActivity(intent);
                            }

                        }
                    }

                    // Confirming releases the page's blocked alert() call; it is done on success
                    // and on JSON failure alike, so a bad message does not leave the page waiting.
                    result.confirm();
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.confirm();
                }

                // Returning true suppresses the WebView's own alert dialog.
                return true;
            }
        });

        // The id is only read later by the alert handlers, so reading it after the clients are set
        // up is fine.
        if (getArguments() != null) {
            mContentPackageId = getArguments().getInt(TWHybridReaderActivity.CONTENTPACKAGE_ID);
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "DESTROY HTML FRAGMENT");

		// After teardown the static reference is null, which turns moveToPage into a no-op.
		if (htmlWebview != null) {
			htmlWebview.clearCache(true);
			htmlWebview.clearHistory();
			htmlWebview.destroy();
			htmlWebview = null;
		}
		mPublicationPagesList = null;
    }

    /**
     * Scans the page list for matching ids and scrolls to each match's position as given by
     * indexOf; with ids [10, 12, 15] and pageId 12, indexOf returns 1 and the page scrolls to 1.
     * Duplicate ids cause one scroll call per match.
     */
    private void moveToPageWithPublicationPageId(int pageId) {
        for (PublicationPage page : mPublicationPagesList) {
            if (page.getPublicationPageID() == pageId) {
                int pageIndex = mPublicationPagesList.indexOf(page);
                moveToPage(pageIndex);
            }
        }
    }

    /**
     * Counts a page view for analytics, then passes the position to the host when the fragment is
     * still attached.
     */
    private void updatePagePositon(int position) {

        // report to analytics
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("TabletPage");

        TWHybridReaderActivity activity = (TWHybridReaderActivity) getActivity();
        if (activity != null) {
            activity.updateBottomAndHeaderPosition(position);
        }
    }

    /**
     * Builds one JSON object with a content array holding one entry per page in list order: a
     * reference to a per-page JSON file for regular pages, or the assets read from the ad folder
     * for pages whose category is Ad. It then calls twp.util.android.gotResources with that object
     * and the unzip folder path.
     */
    private void sendResources() {

        try {

            if (getActivity() != null) {

                JSONObject object = new JSONObject();
                object.put("publicationDate", "2012-07-20T00:00:00");

                JSONArray contentArray = new JSONArray();

                for (int i = 0; i < mPublicationPagesList.size(); i++) {

                    PublicationPage pubPage = mPublicationPagesList.get(i);
                    if (!pubPage.getPageCategory().equals("Ad")) {

                        // For example, page id 42 gives publicationpage-42.json.
                        String jsonPage = "publicationpage-" + pubPage.getPublicationPageID() + ".json";

                        JSONObject contentObject = new JSONObject();
                        contentObject.put("page", jsonPage);
                        contentObject.put("category", "Nieuws");
                        contentObject.put("publicationPageId", pubPage.getPublicationPageID());
                        contentArray.put(contentObject);
                        // The same array instance is put again each time, so repeating the put is
                        // harmless; with an empty page list the content key is never added.
                        object.put("content", contentArray);

                    } else {

						// load an advertise
                        JSONObject contentObject = new JSONObject();
                        contentObject.put("type", "advertisement");
                        // The page id is narrowed to int for the ad folder lookup.
                        int advertiseId = (int) pubPage.getPublicationPageID();

                        File advertiseFilePath = ContentPackageHelper.advertiseFilePathForContentPackageID(mContentPackageId, advertiseId, getActivity());

                        File imageFile = new File(advertiseFilePath, "image.jpg");
                        File trackerFile = new File(advertiseFilePath, "tracker");

                        if (imageFile.exists()) {
                            contentObject.put("src", imageFile.getAbsolutePath());
                        }

                        if (trackerFile.exists()) {
                            String bodyXhtml = TWUtils.contentsFromFile(trackerFile);
                            // Newlines are stripped from each file's text before it is embedded in
                            // the JSON.
                            contentObject.put("trackerAd", bodyXhtml.replace("\n", ""));
                        }

                        // tracker 2
                        File tracker2File = new File(advertiseFilePath, "tracker2");

                        if (tracker2File.exists()) {
                            String bodyXhtml = TWUtils.contentsFromFile(tracker2File);
                            contentObject.put("trackerClient", bodyXhtml.replace("\n", ""));
                        }

                        // check for an URL
                        File urlFile = new File(advertiseFilePath, "url");

                        if (urlFile.exists()) {
                            String url = TWUtils.contentsFromFile(urlFile);
                            if (url != null) {
                                contentObject.put("url", url.replace("\n", ""));
                            }
                        }

                        // get bodyxHTML
                        // check for 5 level first
                        File html5File = new File(advertiseFilePath, "index5.html");

                        if (html5File.exists()) {
                            String bodyXhtml = TWUtils.contentsFromFile(html5File);
                            contentObject.put("bodyXHTML", bodyXhtml.replace("\n", ""));
                        }

                        File indexFile = new File(advertiseFilePath, "index.html");

                        // Read after index5.html, so when both files exist this value replaces the
                        // earlier bodyXHTML.
                        if (indexFile.exists()) {
                            String bodyXhtml = TWUtils.contentsFromFile(indexFile);
                            contentObject.put("bodyXHTML", bodyXhtml.replace("\n", ""));
                        }

                        contentArray.put(contentObject);
                        object.put("content", contentArray);
                    }
                }

                boolean isNightEdition = TWAppManager.isNightEdition(getActivity());

                // get the zip path
                File dir = ContentPackageHelper.unzipFilePathForContentPackageID(mContentPackageId, getActivity(), isNightEdition);
                // The object's text goes in as a JavaScript object literal and the folder as a
                // quoted string with a trailing slash, so the page can append relative file names.
                String javascriptURL = "javascript:twp.util.android.gotResources(" + object.toString() + ",\"" + dir.getAbsolutePath() + "/\")";

                Log.d(TAG, "javascriptURL " + javascriptURL);

                htmlWebview.loadUrl(javascriptURL);
            }
        } catch (IndexOutOfBoundsException ioobe) {
            ioobe.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the reader config from the unpacked HTML folder, falls back to configandroid.js from
     * assets, and passes the text to twp.util.android.gotConfig.
     */
    private void getConfig() {


        try {
            if (getActivity() != null) {

                boolean isNightEdition = TWAppManager.isNightEdition(getActivity());

                File file = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(mContentPackageId, getActivity().getApplicationContext(), isNightEdition);
                // look for a config file in the zip package
                String readerConfigName = getString(R.string.next_gen_reader_config_file);

                File targetFile = new File(file, readerConfigName);

                // Stays null when the package holds no config file, which triggers the asset
                // fallback below.
                String configFile = null;
                Log.i(TAG, "config file in zip exists " + targetFile.exists());
                if(targetFile.exists()) {
                    // read config file from zip package
                    configFile = TWUtils.contentsFromFile(targetFile);
                }



                // fall back is to read the config js file from assets
                if (configFile == null) {
                    configFile = TWUtils.loadFile("configandroid.js", false, getActivity());
                }

                // escapeJavaScript escapes quotes, backslashes and line breaks, so the config text
                // fits inside the single-quoted argument.
                String javascriptURL = "javascript:twp.util.android.gotConfig('" + StringEscapeUtils.escapeJavaScript(configFile)  + "')";

                htmlWebview.loadUrl(javascriptURL);
            }

        } catch (IndexOutOfBoundsException ioobe) {
            ioobe.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the load 500 ms later on the looper of the calling thread, here the main thread via
     * onActivityCreated; the runnable checks the activity and WebView again because the fragment
     * may be destroyed during the delay.
     */
    private void loadHtmlPage() {

        Handler handler = new Handler();

        Runnable r = new Runnable() {

            @Override
            public void run() {

                if (getActivity() != null) {

                    boolean isNightEdition = TWAppManager.isNightEdition(getActivity());

                    File file = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(mContentPackageId, getActivity().getApplicationContext(), isNightEdition);

                    File target = new File(file, "index.html");
                    Log.d(TAG, "target " + target);
                    // Nothing loads when the package has no index.html.
                    if (target.exists() && htmlWebview != null) {
                        htmlWebview.loadUrl("file://" + target.getAbsolutePath());
                    }
                }
            }
        };

        handler.postDelayed(r, 500);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be TWHybridReaderActivity; the list is set before the page
        // loads and can send alerts that read it.
        mPublicationPagesList = ((TWHybridReaderActivity) getActivity()).getPublicationPagesList();

        loadHtmlPage();
    }

	
	/*
	 * Scroll animation
	 */
	public static void moveToPage(int position) {

        // The position is a zero-based index into the page list, as produced by indexOf in
        // moveToPageWithPublicationPageId.
        if (htmlWebview != null) {
            String javascriptURL = "javascript:twp.util.anim.scrollToPage(" + position + ");";
            htmlWebview.loadUrl(javascriptURL);
        }
    }

}
