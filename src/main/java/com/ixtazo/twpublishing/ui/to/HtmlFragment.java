/*
 * Hosts a WebView that shows a content package's local HTML reader or cover page and connects that
 * page to the hosting activity. The page sends requests to the app by calling JavaScript alert
 * with a marker string, often JSON; onJsAlert matches the marker and forwards it to the activity's
 * onHtmlFragmentListener, the preference store, analytics or sharing. The app sends data back by
 * loading "javascript:" URLs into the same WebView. updateWithArguments sets the package,
 * publication and cover flags that loadHtmlPage and checkShowReadButton read, so it must run
 * before either can build the right URL or button state. onDestroy destroys and nulls the WebView,
 * and every JavaScript helper checks for null before loading.
 */
package com.ixtazo.twpublishing.ui.to;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.TWSharingTemplateHelper;
import com.ixtazo.twpublishing.api.TWSharingTemplateHelper.OnSharingTemplateListener;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.constants.PreferredReaderButtonState;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.model.ShareAlert;
import com.ixtazo.twpublishing.model.SharingTemplate;
import com.ixtazo.twpublishing.share.SharingManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlFragment extends Fragment {

    /**
     * Bundle key for the category that updateWithArguments reads; loadHtmlPage adds its
     * lower-cased value to the non-cover URL.
     */
    public static final String CATEGORY = "category";

    protected static final String TAG = "HtmlFragment";

    public static String UPDATE_PREFERRED_READER_BUTTON_STATE = "preferred_reader_button_state";

    private WebView htmlWebview;

    private ProgressDialog mDownloadProgressDialog;

    private Button mButtonRead;

    private TextView txtNumberOfFreeDownloads;

    /**
     * Package id from the arguments; it picks the reader folder, the analytics lookups and the
     * image directory, and it is 0 until updateWithArguments reads a bundle.
     */
    private int mContentPackageId;
    private int mPublicationId;
    /**
     * Cover mode selects the cover URL form, the onCoverReady callback and the read and download
     * button logic; otherwise the package's reader page is shown.
     */
    private boolean mShowCover;
    private boolean mShowDownloadButton;
    private boolean mShowNumberOfFreeDownloads;

    private String mCategoryToOpen;

    /**
     * Set in onAttach from the host activity; every page request that isn't handled locally goes
     * through it.
     */
    private onHtmlFragmentListener mListener;

    /**
     * The full-screen view WebView hands to onShowCustomView, kept until the close button removes
     * it.
     */
    private View mViewVideo;
    private RelativeLayout mViewVideoContainer;
    private ImageButton mButtonClose;

    /**
     * Callbacks that onJsAlert and the read button fire on the host activity, one for each request
     * the page can make.
     */
    public interface onHtmlFragmentListener {
        public void openArchive(int offset);

        public void openNextGenReader();
        public void openReplicaReader();

        public void openSettings();

        public void showSupplementWithPrefix(String prefix);

        public void getSupplementsNotOpenedValue();

        public void startDownload();

        public void goBack();

        public void onCoverReady();

        public void onReady();

        public void categoryChanged(String link);

        public void openUrl(String link);

        public void openImageViewer(ArrayList<TWContentItem> contentItemsArray, int clickedImageIndex);

        public void sendLinksToClient(HtmlLinks htmlLinks);

        public void shareArticle(TWShareObject shareObject);
    }

    /**
     * Returns a fragment without arguments; the caller sets them with setArguments before the view
     * is created or pushes them later through updateWithArguments.
     */
    public final static HtmlFragment newInstance() {
        Log.e(TAG, "HTML FRAGMENT NEW INSTANCE!!");

        HtmlFragment frag = new HtmlFragment();
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that doesn't implement the listener fails at attach time with a
        // ClassCastException naming the activity, not later on the first page request.
        try {
            this.mListener = (onHtmlFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onHtmlFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.e(TAG, "HTML fragment onDetach!");

        // Uses reflection to set the support Fragment's private mChildFragmentManager to null
        // after detaching; if that field can't be found or written, the checked exception is
        // rethrown as a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout parameters in the XML root are not applied
        // against the container.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_dsa_to_reader, null);

        Log.e(TAG, "create view HTML");

        mViewVideoContainer = (RelativeLayout) layout.findViewById(R.id.htmlVideoContainer);
        mButtonClose = (ImageButton) layout.findViewById(R.id.htmlButtonClose);

        mButtonRead = (Button) layout.findViewById(R.id.readerReadButton);
        mButtonRead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // PDF preference opens the replica reader. Tablet-optimized opens the next-gen
                // reader and hides the button. Any other mode does nothing.
                DownloadMode preferedReader = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
                switch (preferedReader) {
                    case DownloadModePDF:
                        mListener.openReplicaReader();
                        break;
                    case DownloadModeTabletOptimized:
                        mListener.openNextGenReader();
                        showReadButton(false);
                        break;
                    default:
                        break;
                }

            }
        });

        txtNumberOfFreeDownloads = (TextView) layout.findViewById(R.id.txtNumberOfFreeDownloads);

        htmlWebview = (WebView) layout.findViewById(R.id.htmlWebview);
        // JavaScript must be on, since the reader page and every "javascript:" call rely on it;
        // caching is off, and file, DOM storage and database access are on for the local HTML
        // files.
        htmlWebview.getSettings().setJavaScriptEnabled(true);
        htmlWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        htmlWebview.getSettings().setAppCacheEnabled(false);
        htmlWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        htmlWebview.getSettings().setDatabaseEnabled(true);
        htmlWebview.getSettings().setDomStorageEnabled(true);
        htmlWebview.getSettings().setAllowFileAccess(true);
        // Runs before updateWithArguments at the end of this method, so it uses the id already
        // held: 0 on a fresh instance, or the id from an earlier update.
        htmlWebview.getSettings().setDatabasePath(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(getActivity(), mContentPackageId).getAbsolutePath());
        htmlWebview.getSettings().setAllowContentAccess(true);
        htmlWebview.getSettings().setBlockNetworkLoads(false);

        if (TWUtils.hasJellyBean()) {
            htmlWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);
            htmlWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        htmlWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "page finished " + url);

                // Cover readiness is reported only in cover mode; reader pages instead announce
                // themselves through the "onReady" alert.
                if (mShowCover){
                    mListener.onCoverReady();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "page started " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "URL " + url);

                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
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

                // Differentiate TypeErrors and add to a report log.
                if (cm.message() != null && cm.message().contains("TypeError")) {
                    TWUtils.writeLogToFile(cm.message(), getActivity());
                }

                return true;
            }

            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {

                // The close button is rebound for each custom view so that it calls that view's
                // own callback; closing hides and empties the container, clears mViewVideo and
                // tells WebView the view is gone.
                mButtonClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            mViewVideoContainer.setVisibility(View.GONE);
                            mViewVideoContainer.removeAllViews();

                            mButtonClose.setVisibility(View.GONE);

                            mViewVideo = null;
                            callback.onCustomViewHidden();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Any earlier custom view is removed first, so the container holds at most one;
                // with a null view the container is just emptied.
                mViewVideoContainer.removeAllViews();

                if (view != null) {
                    mViewVideo = view;
                    mButtonClose.setVisibility(View.VISIBLE);
                    mViewVideoContainer.addView(mViewVideo);
                    mViewVideoContainer.setVisibility(View.VISIBLE);
                    // The close button is raised above the newly added video so it stays
                    // clickable.
                    mButtonClose.bringToFront();
                }

                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();

            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.d(TAG, "onJsAlert " + message);

                // Markers are tested in a fixed order and only the first match runs, so a message
                // that contains two marker names takes the earlier branch.
                if (message.contains("sendSupplementOpenWithPrefix")) {
                    // Takes the text between the first ':' and the first '}'. For
                    // {"sendSupplementOpenWithPrefix":"ab"} the prefix is "ab" with its quotes
                    // still attached.
                    String prefix = message.substring(message.indexOf(":") + 1, message.indexOf("}"));

                    Log.e(TAG, "listener " + mListener + " prefix " + prefix);
                    if (prefix != null) {
                        mListener.showSupplementWithPrefix(prefix);
                    }
                }
                else if (message.contains("getSupplementsNotOpenedValue")) {
                    mListener.getSupplementsNotOpenedValue();
                }

                else if (message.contains("updateReaderPreference")) {

                    try {
                        JSONObject json = new JSONObject(message);

                        // Expects {"updateReaderPreference":"..."}. "nextgen" in any case maps to
                        // tablet-optimized and any other value to PDF. The enum ordinal is saved
                        // under "UD_PREFERED_READER", and the buttons are then worked out again.
                        String readerPreference = json.getString("updateReaderPreference");
                        Log.e(TAG, "readerPreference " + readerPreference);

                        if (readerPreference != null) {
                            DownloadMode tempDownloadMode;
                            if (readerPreference.equalsIgnoreCase("nextgen")) {
                                tempDownloadMode = DownloadMode.DownloadModeTabletOptimized;
                            }
                            else {
                                tempDownloadMode = DownloadMode.DownloadModePDF;
                            }

                            TWPreferencesHelper.saveIntValue(getActivity(), tempDownloadMode.ordinal(), "UD_PREFERED_READER");

                            checkShowReadButton();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                else if (message.contains("sendLinksToClient")) {
                    // The whole alert message is deserialized by Gson into HtmlLinks and passed on
                    // unchanged.
                    mListener.sendLinksToClient(new Gson().fromJson(message, HtmlLinks.class));
                }

                else if (message.contains("openSettings")) {
                    mListener.openSettings();
                }

                else if (message.contains("openArchive")) {
                    // With a ':' the message is parsed as JSON and the int under "openArchive" is
                    // the offset, e.g. {"openArchive":5} gives 5; the bare marker opens at offset
                    // 0.
                    if (message.contains(":")) {
                        try {
                            JSONObject json = new JSONObject(message);
                            mListener.openArchive(json.getInt("openArchive"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        mListener.openArchive(0);
                    }
                }

                else if (message.contains("startDownload")) {
                    mListener.startDownload();

                    // The read button is hidden when a download starts; checkShowReadButton brings
                    // it back once the package reports the publication as downloaded.
                    showReadButton(false);
                }

                else if (message.contains("onReady")) {
                    mListener.onReady();
                }

                else if (message.contains("goBack")) {
                    mListener.goBack();
                }

                else if (message.contains("shareArticle")) {

                    // When sharing is available, the whole message is parsed as a ShareAlert and
                    // runs through the sharing template. Otherwise title and url are read from the
                    // "shareArticle" object and the listener does the sharing.
                    if (TWAppManager.isSharingAvailable(getActivity())){
                        ShareAlert sharingInfo = new Gson().fromJson(message, ShareAlert.class);
                        startSharing(sharingInfo);

                    } else {
                        try {
                            JSONObject json = new JSONObject(message);

                            JSONObject jsonShare = json.getJSONObject("shareArticle");

                            TWShareObject shareObject = new TWShareObject();
                            shareObject.setTitle(jsonShare.getString("title"));
                            shareObject.setUrl(jsonShare.getString("url"));

                            mListener.shareArticle(shareObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }




                else if (message.contains("categoryChanged")) {
                    try {
                        JSONObject json = new JSONObject(message);

                        mListener.categoryChanged(json.getString("categoryChanged"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                else if (message.contains("openUrl")) {
                    try {
                        JSONObject json = new JSONObject(message);

                        mListener.openUrl(json.getString("openUrl"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                else if(message.contains("openImageViewer")){
                    try {
                        // Expects
                        // {"openImageViewer":{"images":[{"Id","FileName","Caption"}...],"index":n}};
                        // a JSON error on any image drops the whole request.
                        JSONObject json = new JSONObject(message);

                        JSONObject jsonImages = json.getJSONObject("openImageViewer");
                        JSONArray jsonArrayImages = jsonImages.getJSONArray("images");
                        int clickedImageIndex = jsonImages.getInt("index");

                        ArrayList<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();
                        for(int i=0;i<jsonArrayImages.length();i++){
                            JSONObject jsonImage = jsonArrayImages.getJSONObject(i);

                            TWContentItem contentItem = new TWContentItem(jsonImage.getLong("Id"));

                            // FileName is resolved relative to the package's content directory, so
                            // the viewer gets an absolute path.
                            contentItem.setFileName(new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(getActivity(), mContentPackageId),jsonImage.getString("FileName")).getAbsolutePath());
                            contentItem.setHtmlText(jsonImage.getString("Caption"));

                            contentItemsArray.add(contentItem);
                        }

                        mListener.openImageViewer(contentItemsArray, clickedImageIndex);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                else if(message.contains("sendGoogleInfo")){

                    try {

                        // Skipped when detached, because the version name, package lookups and
                        // analytics all need the activity.
                        if (getActivity() != null) {

                            JSONObject json = new JSONObject(message);
                            JSONObject jsonData = json.getJSONObject("sendGoogleInfo");

                            // optString gives "" for a missing key, so absent fields leave empty
                            // segments in the path rather than failing.
                            String module = jsonData.optString("module");
                            String pageNumber = jsonData.optString("page");
                            String templatename = jsonData.optString("tempName");
                            String title = jsonData.optString("title");

                            String releaseVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                            ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
                            String pubdate = "";
                            if (contentPackage != null) {
                                pubdate = ContentPackageHelper.getFormattedPubicationDateWithPattern(contentPackage.getContentPackagePublicationDate(), "yyyy-MM-dd HH:mm:ss");
                            }
                            ContentPackagePublication mPaidPublication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageId, DownloadMode.DownloadModeTabletOptimized, getActivity());

                            String mainPubName = "";
                            if (mPaidPublication != null){
                                mainPubName = mPaidPublication.getPublicationName();
                            }

                            // With no package and no main publication found, both parts are empty
                            // and the dimension is just "/".
                            String customDimensionValue = pubdate + "/" + mainPubName;

                            // Eight slash-separated segments: module, app versionName, publication
                            // date, main publication name, page, template name and title.
                            String path = "/" + module + "/" + releaseVersion + "/" + pubdate + "/" + mainPubName + "/" + pageNumber + "/" + templatename + "/" + title;

                            AnalyticsUtils.getInstance(getActivity()).trackCustomDimensionWithPageView(path, customDimensionValue);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Every alert is confirmed and reported handled, so the page never shows a real
                // dialog and a script blocked on alert continues.
                result.confirm();
                return true;
            }
        });

        // The view's arguments are applied only after the WebView and button exist, because
        // loading the page and setting the buttons both use them.
        updateWithArguments(getArguments());

        checkShowReadButton();

        return layout;
    }

    /**
     * Fetches a sharing template and shares the result through SharingManager with the package id;
     * the share object is used only once the template arrives.
     */
    private void startSharing(ShareAlert share) {

        OnSharingTemplateListener listener = new OnSharingTemplateListener() {
            @Override
            public void onSharingTemplateFetched(SharingTemplate sharingTemplate) {
                SharingTemplate.ReturnMessage returnMessage = sharingTemplate.getReturnMessage(share);

                // The template arrives later; if the fragment has been detached by then, the share
                // is dropped.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                SharingManager sharingManager = new SharingManager(activity.getApplicationContext());
                sharingManager.share(activity.getApplicationContext(), mContentPackageId, returnMessage);
            }
        };

        // Reads getActivity() without a check, so it must be called while attached.
        TWSharingTemplateHelper sharingTemplateHelper = new TWSharingTemplateHelper(getActivity().getApplicationContext(), listener);
        sharingTemplateHelper.getSharingTemplate(false);
    }

    private void loadHtmlPage() {
        if (getActivity() == null) {
            return;
        }

        String indexUrl = getIndexFileUrl();

        if (mShowCover) {
            Random r = new Random();
            int Low = 0;
            int High = 100;
            // Random value from 0 to 99 sent as the query string, so consecutive cover loads
            // usually get different URLs.
            int randVal = r.nextInt(High - Low) + Low;
            Log.e(TAG, "indexUrl " + indexUrl);

            if (indexUrl != null) {
                String readerPref = "nextgen";
                if (TWPreferencesHelper.getPreferedReaderVersion(getActivity()) == DownloadMode.DownloadModePDF) {
                    readerPref = "replica";
                }
                // Everything after '#' is the route for the page, e.g. package 42 with PDF
                // preference gives "#cover/package/42/pub/123/readerPref/replica", plus
                // "/nodownload" when the download button is off.
                String urlString = "file://" + indexUrl + "?" + randVal + "#cover/package/" + mContentPackageId + "/pub/" + "123" + "/readerPref/" + readerPref;

                if (!mShowDownloadButton) {
                    urlString += "/nodownload";
                }

                htmlWebview.loadUrl(urlString);

            } else {
                Log.e(TAG, "invalid html index");
            }
            // The download dialog is dismissed on every cover load, even when the index is
            // missing, but the field keeps the dismissed dialog.
            if (mDownloadProgressDialog != null) {
                mDownloadProgressDialog.dismiss();
            }
        }

        else {
            if (indexUrl != null) {
                // Package 42, publication 7 and category "Sports" give
                // "#package/42/pub/7/category/sports"; with no category the route stops after the
                // publication id.
                String urlString = "file://" + indexUrl + "#package/" + mContentPackageId + "/pub/" + mPublicationId;

                if (mCategoryToOpen != null) {
                    urlString += "/category/" + mCategoryToOpen.toLowerCase();
                }

                Log.e(TAG, "urlString " + urlString);
                htmlWebview.loadUrl(urlString);
            }
            else {
                Log.e(TAG, "invalid html index");
            }
        }
    }

    /**
     * Returns the absolute path of the package's own index page, or else the default reader's HTML
     * file, or null when neither exists.
     */
    private String getIndexFileUrl() {
        File defaultReaderFolder = TWDownloadFileManager.getHtml5TODirectory(getActivity());
        File indexFile;

        // Honeycomb tablets get index.html and other devices index_phone.html, both in <HTML5
        // dir>/<package id>/html/.
        if (TWUtils.isHoneycombTablet(getActivity())){
            indexFile = new File(defaultReaderFolder, "/" + mContentPackageId + "/html/index.html");
        } else {
            indexFile = new File(defaultReaderFolder, "/" + mContentPackageId + "/html/index_phone.html");
        }



        String indexUrl;
        Log.e(TAG, "index url " + indexFile);

        if (indexFile.exists()) {
            indexUrl = indexFile.getAbsolutePath();
        } else if (TWDownloadFileManager.getDefaultReaderHtmlFile(getActivity()).exists()) {
            indexUrl = TWDownloadFileManager.getDefaultReaderHtmlFile(getActivity()).getAbsolutePath();
        } else {
            indexUrl = null;
            Log.e(TAG, "index does not exist");
        }

        return indexUrl;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * A null bundle keeps the fields already held but still reloads the page and buttons.
     */
    public void updateWithArguments(Bundle args) {

        if (args != null) {
            mContentPackageId = args.getInt("contentPackageId");
            mPublicationId = args.getInt("publicationId");
            mShowCover = args.getBoolean("showCover");
            mShowDownloadButton = args.getBoolean("showDownloadButton");
            mCategoryToOpen = args.getString(CATEGORY);

            // The free-download count is shown only when both the cover and this flag are on.
            mShowNumberOfFreeDownloads = args.getBoolean("showNumberFreeDownloads");
        }


        loadHtmlPage();
        checkShowReadButton();


        // Runs last, so it overrides the free-downloads visibility that showDownloadButton set
        // during checkShowReadButton.
        showNumberOfFreeDownloadsOnCover(mShowCover && mShowNumberOfFreeDownloads);
    }

    /**
     * Works out read and download visibility from cover mode, reader preference and download
     * state; with no package for the id nothing is changed.
     */
    private void checkShowReadButton() {
        Log.e(TAG, "mShowDownloadButton " + mShowDownloadButton);

        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());

        if (contentPackage != null) {

            if (mShowCover) {

                DownloadMode mode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
                switch (mode) {
                    case DownloadModePDF:
                        if (ContentPackageHelper.mainPdfPublicationDownloaded(contentPackage, getActivity())) {
                            showReadButton(true);
                            showDownloadButton(false);
                        } else {
                            showDownloadButton(true);
                            showReadButton(false);
                        }
                        break;
                    case DownloadModeTabletOptimized:
                        if (ContentPackageHelper.mainTOPublicationDownloaded(contentPackage, getActivity())) {
                            // For tablet-optimized, a downloaded publication shows the read button
                            // only when the download button is enabled; PDF shows it whenever it
                            // is downloaded.
                            showReadButton(mShowDownloadButton);
                            showDownloadButton(false);
                        } else {
                            showDownloadButton(true);
                            showReadButton(false);
                        }
                        break;
                    default:
                        showReadButton(false);
                        showDownloadButton(false);
                        break;
                }

            } else {
                showReadButton(false);
                showDownloadButton(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Downloads may finish while the fragment is paused, so button state is checked again on
        // every resume.
        checkShowReadButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissed but not nulled here; the WebView, in contrast, is set to null so the
        // JavaScript helpers become no-ops.
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
        }

        if (htmlWebview != null) {

            htmlWebview.clearCache(true);
            htmlWebview.clearHistory();

            htmlWebview.destroy();
            htmlWebview = null;
        }
    }

    /**
     * Sets the percentage on the open dialog. With no dialog it only creates and shows one at 0,
     * so a first call with 40 shows 0 until the next update.
     */
    public void updateDownloadProgress(int overallProgress) {

        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.setProgress(overallProgress);

        } else {
            showDownloadProgress(true);
        }
    }

    public void showReader() {
        htmlWebview.setVisibility(View.VISIBLE);
    }

    public void showDownloadProgress(boolean show) {

        Log.e(TAG, "showDownloadProgress " + show);



        if (show) {
            // The dialog is created once and reused; its max of 100 makes progress a percentage,
            // and it can't be dismissed by back or an outside tap.
            if (mDownloadProgressDialog == null) {
                mDownloadProgressDialog = new ProgressDialog(getActivity());

                mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadProgressDialog.setMessage(getActivity().getString(R.string.downloading_newspaper));
                mDownloadProgressDialog.setCancelable(false);
                mDownloadProgressDialog.setProgress(0);
                mDownloadProgressDialog.setMax(100);
            }
            mDownloadProgressDialog.show();
        }

        else {
            if (mDownloadProgressDialog != null) {
                // Nulled after dismissing so the next show builds a fresh dialog.
                mDownloadProgressDialog.dismiss();
                mDownloadProgressDialog = null;
            }
        }
    }

    /**
     * Tells the page whether to show its download button, through
     * app.platform.downloadButton(true|false).
     * @param show whether the download button should be shown
     */
    void showDownloadButton(boolean show) {
        // Loading a "javascript:" URL runs the call in the current page, e.g. show=true runs
        // app.platform.downloadButton(true).
        String javascriptString = "javascript:app.platform.downloadButton(" + (show ? "true" : "false") + ")";

        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);

        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }

        // The free-downloads text follows the download button, shown and hidden with it.
        showNumberOfFreeDownloadsOnCover(show);
    }

    /**
     * Passes the reader preference button state to the page.
     * @param state - the name of a PreferredReaderButtonState value; other values are ignored
     */
    @SuppressLint("DefaultLocale")
    void setDownloadButtonState(String state) {
        PreferredReaderButtonState preferredReaderButtonState = null;

        try {
            // valueOf needs the exact constant name; an unknown name or null is logged and nothing
            // is sent to the page.
            preferredReaderButtonState = PreferredReaderButtonState.valueOf(state);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setDownloadButtonState state value is unacceptable: " + state);
        } catch (NullPointerException e) {
            Log.e(TAG, "setDownloadButtonState state value is null");
        }

        if (preferredReaderButtonState != null) {
            // The page receives the constant's name in lower case, quoted as a string argument.
            String javascriptString = "javascript:app.platform.setReaderPreference('" + preferredReaderButtonState.toString().toLowerCase() + "')";

            Log.d(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);

            if (htmlWebview != null) {
                htmlWebview.loadUrl(javascriptString);
            }
        }

    }

    public void clearCover() {

        Log.d(TAG, "DESTROY HTML FRAGMENT COVER " + mShowCover + " CP " + mContentPackageId);
        if (htmlWebview != null){
            // Loading about:blank replaces the current page's content in the WebView.
            htmlWebview.loadUrl("about:blank");
        }
    }

    public void openAtPage(int pageNum) {
        // The page maps the page number to its own index before setting it, e.g. 5 runs
        // app.pages.getIndexOfPage(5) inside app.state.set.
        String javascriptString = "javascript:app.state.set('currentPage', app.pages.getIndexOfPage(" + pageNum + "))";

        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);

        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }
    }

    public void openFirstPage() {
        if (htmlWebview != null) {
            // Sets the page's state straight to index 0, with no page-number lookup.
            htmlWebview.loadUrl("javascript:app.state.set('currentPage', 0)");
        }
    }

    public void getSharingInfoForCurrentArticle() {

        String javascriptString = "javascript:app.getSharingInfoForCurrentArticle()";

        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);

        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }
    }

    /**
     * Use this method to let javascript know how many supplements have not been read.
     * Also to specify weather to show the supplement related notifications or not
     *
     * @param number the number of not read supplements available.
     * @param show boolean flag to mark if the supplement notification icon should be shown OR NOT
     */
    public void setSupplementsNotOpenedValue(int number, boolean show) {

        // Values are written straight into the call, e.g. (3, true) runs
        // app.platform.setSupplementsNotOpenedValue(3,true).
        String javascriptString = "javascript:app.platform.setSupplementsNotOpenedValue(" + number + "," + show + ")";

        Log.e(TAG, "javascriptString " + javascriptString);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }
    }

    public void showReadButton(boolean show) {
        Log.e(TAG, "showReadButton: " + show);
        // GONE rather than INVISIBLE, so a hidden button takes no room in the layout.
        mButtonRead.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showNumberOfFreeDownloadsOnCover(boolean showFreeDownloads) {
        Log.d(TAG, "showNumberOfFreeDownloadsOnCover " + showFreeDownloads);

        if (showFreeDownloads) {

            // The count comes from "UD_NUMBER_FREE_DOWNLOADS"; zero hides the text.
            int numberOfFreeDownloads = TWPreferencesHelper.getIntvalue(getActivity(), "UD_NUMBER_FREE_DOWNLOADS");

            if (numberOfFreeDownloads == 0) {
                txtNumberOfFreeDownloads.setVisibility(View.GONE);
            } else {
                // The count is used both to pick the plural form and as the format argument, e.g.
                // 1 picks the singular string filled with 1.
                String freeDownloadsString = getResources().getQuantityString(R.plurals.numberOfFreeDownloads, numberOfFreeDownloads, numberOfFreeDownloads);
                txtNumberOfFreeDownloads.setText(freeDownloadsString);
                txtNumberOfFreeDownloads.setVisibility(View.VISIBLE);
            }
        } else {
            txtNumberOfFreeDownloads.setVisibility(View.GONE);
        }
    }
}
