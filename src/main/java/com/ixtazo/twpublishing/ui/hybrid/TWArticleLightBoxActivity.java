/*
 * Shows one article in a WebView by filling placeholders in an HTML template asset, and lets the
 * user step back and forward through all articles of the same category and publication. onCreate
 * reads the intent extras, loads the category's article list and chooses the start index.
 * updateWithContent then loads the article's text item and extra items, renders the page, and
 * starts a top and a bottom ad download whose callbacks render the page again through
 * updateContent. The page reports back in two ways: an alert() whose message is an image index
 * opens the fullscreen viewer, and JSBridge calls pass enrichment requests to mListener. All of
 * these methods share the current article id, its text item, its extra items, the ad HTML, the
 * article list and the current index.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWArticleLightBoxActivity extends FragmentActivity {
    protected static final String TAG = "TWArticleLightBoxActivity";

    /**
     * Intent extra keys; onCreate reads CONTENT_ID with getInt and PUBLICATION_ID with getLong, so
     * the caller must put the publication id as a long.
     */
    public static final String CONTENT_ID = "contentID";
    public static final String PUBLICATION_ID = "publicationID";
    public static final String PUBLICATION_PAGE_ID = "publicationPageID";
    public static final String PAGE_CATEGORY = "pageCategory";

    /**
     * Set in onCreate to a TWArticleEnrichmentOpener; the JSBridge methods call it when the page
     * asks for enrichment.
     */
    ArticleDialogListener mListener;

    private WebView mWebview;
    private TextView txtCategory;

    /**
     * Ad HTML stays null until its download callback fires; updateContent puts an empty string in
     * place of a null ad. The values are not cleared when the user moves to another article, so
     * earlier ads stay on the page until new ones arrive.
     */
    private String htmlAdTop;
    private String htmlAdBottom;

    private ContentItem mContentItem;
    /**
     * Id of the article currently shown, set by updateWithContent and used for the image lookups
     * and the JSBridge calls.
     */
    private int mConetntId;
    private int mPublicationId;
    /**
     * Position of the shown article in contents; it controls the back and forward buttons and is
     * saved across recreation.
     */
    private int mCurrentIndex;

    private List<Content> contents;
    private ImageButton btnBack;
    private ImageButton btnForward;

    /**
     * Rebuilt by getExtraContent for every article; updateContent reads it to decide which
     * enrichment buttons are visible.
     */
    private ArrayList<ContentItem> mExtraContentItems;

    /**
     * Logs an event with category "ArticlePopup", action "Click", the given label and value 0.
     */
    public void fireTrackerEvent(String label) {
        AnalyticsUtils.getInstance(this).trackEvent("ArticlePopup", "Click", label, 0);
    }

    @Override
		protected void onStart() {
			super.onStart();
			// activityStart here pairs with activityStop in onStop, so analytics sees this
			// activity's visible period.
			EasyTracker.getInstance(this).activityStart(this);
            
		}
		
		@Override
		public void onStop() {
			super.onStop();
			EasyTracker.getInstance(this).activityStop(this);
		}

    @Override
    public void onResume() {
    // Stops the application's transition timer while this activity is in front; onPause starts it
    // again.
    super.onResume();
    ((TWApplication) this.getApplication()).stopActivityTransitionTimer();
    }
    
    @Override
    public void onPause() {
    super.onPause();
    ((TWApplication) this.getApplication()).startActivityTransitionTimer();
    }
    
    //This interface defines the type of messages I want to communicate to my owner
    public interface ArticleDialogListener {
        public void showEnrichmentForContentId(int id, String type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.article_dialog_layout);

        AnalyticsUtils.getInstance(TWArticleLightBoxActivity.this).trackPageView("ArticlePopup");

        txtCategory = (TextView) this.findViewById(R.id.txtCategory);

        mWebview = (WebView) this.findViewById(R.id.webView1);
        // JavaScript must be on for the template's scripts, the JSBridge calls and the alert-based
        // image channel.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)  {
                // Returning true for every URL keeps the WebView on the rendered article, so a
                // tapped link never loads a new page.
                return true;
            }
        });
        // Page scripts reach the JSBridge methods under the global name "JSBridge".
        mWebview.addJavascriptInterface(new JSBridge(), "JSBridge");
        mListener = new TWArticleEnrichmentOpener(this);

        mWebview.setWebChromeClient(new WebChromeClient() {

	            @Override
	            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	                Log.d(TAG, "message " + message);
                    try {
                        int idx = Integer.valueOf(message);
                        openFullscreenImageViewer(idx);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "alert message is not an image index: " + message);
                    }
	
	                result.confirm();
	                return true;
	            }
	        }
        );

        btnBack = (ImageButton) this.findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamps at the first article; at index 0 a tap renders the same article again.
                // The forward button clamps the same way at contents.size() - 1.
                if(mCurrentIndex > 0)
                    mCurrentIndex--;

                Content c = contents.get(mCurrentIndex);
                updateWithContent(c);
            }

        });

        btnForward = (ImageButton) this.findViewById(R.id.buttonForward);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCurrentIndex < contents.size() - 1)
                    mCurrentIndex++;

                Content c = contents.get(mCurrentIndex);
                updateWithContent(c);
            }

        });

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.buttonClose);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Without extras nothing is loaded and contents stays null.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            int contentId = extras.getInt(CONTENT_ID);
            mPublicationId = (int) extras.getLong(PUBLICATION_ID);

            String category = extras.getString(PAGE_CATEGORY);

            // The order of this list sets the back and forward order and the meaning of
            // mCurrentIndex.
            contents = ContentHelper.getAllArticlesForCategory(category, mPublicationId, this);

            Content content;

            // After recreation the saved index is used instead of CONTENT_ID, so the user gets
            // back the article they had paged to, not the one first opened.
            if (savedInstanceState != null){  // Restore value of members from saved state
                mCurrentIndex = savedInstanceState.getInt("currentIndex");

                content = contents.get(mCurrentIndex);
            } else {
                content = ContentHelper.getContentForContentID(contentId, this);
                // The start index comes from contents.indexOf, which matches by the Content
                // class's equals.
                mCurrentIndex = contents.indexOf(content);
            }

            if(content != null) {
                updateWithContent(content);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "currentIndex", the key onCreate reads back.
        savedInstanceState.putInt("currentIndex", mCurrentIndex);
    }

    /**
     * Builds a TWContentItem for each image of the current article, with its file path and
     * caption, and opens TWImageViewerActivity at index i. The index matches the one the template
     * gets from updateContent. Nothing happens when the image lookup returns null.
     */
    private void openFullscreenImageViewer(int i) {
        fireTrackerEvent("ImageFullscreen");

        List<ContentItem> imageList = ContentHelper.getImageContentItems(mConetntId, this);
        ArrayList<TWContentItem> images = null;


        if (imageList != null) {
            images = new ArrayList<TWContentItem>();

            for (ContentItem c : imageList) {
                Log.d(TAG, "html text " + c.getHtmlText());
                TWContentItem cItem = new TWContentItem(c.getContentItemId());
                cItem.setContentType("ContentItemImage");
                String contentItemFile = ContentHelper.filePathForContentItemId(mPublicationId, (int) c.getContentItemId(), this).getAbsolutePath();
                cItem.setContentItemPath(contentItemFile);
                cItem.setHtmlText(c.getHtmlText());
                images.add(cItem);
            }

            Intent intentImage = new Intent(TWArticleLightBoxActivity.this, TWImageViewerActivity.class);
            intentImage.putExtra("images", images);
            intentImage.putExtra("from_pdf", true);
            intentImage.putExtra("open_index", i);
            TWArticleLightBoxActivity.this.startActivity(intentImage);
        }
    }

    private void updateWithContent(Content content) {
        // The id is narrowed to int for the helper lookups; this must be set before
        // getExtraContent and updateContent, which both read it.
        mConetntId = (int) content.getContentID();
        mContentItem = ContentHelper.getTextContentItem(mConetntId, this);

        // Only an article with a text item is rendered and has its ads requested; otherwise the
        // page is left unchanged.
        if(mContentItem != null) {
            txtCategory.setText(content.getCategory());

            // Extra items must be gathered before updateContent runs, because it reads
            // mExtraContentItems to show or hide the enrichment buttons.
            getExtraContent();
            // The first render happens without waiting for ads. Each ad callback then stores its
            // HTML and renders again, so one article can be loaded into the WebView up to three
            // times.
            updateContent();

            TWAdvertiseHelper advertiseTopHelper = new TWAdvertiseHelper(TWArticleLightBoxActivity.this);
            advertiseTopHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
                @Override
                public void onApiException(TWApiException exception) {
                    Log.e(TAG, "ADVERTISE ERROR - " + exception);
                }

                @Override
                public void onAdvertiseResult(Advertise advertise) {
                    Log.e(TAG, "ADVERTISE TOP OK- " + advertise.getBodyXhtml());
                    htmlAdTop = advertise.getBodyXhtml();
                    updateContent();
                }
            });
            advertiseTopHelper.downloadAdvertiseForNewsDetail("top");

            TWAdvertiseHelper advertiseBottomHelper = new TWAdvertiseHelper(TWArticleLightBoxActivity.this);
            advertiseBottomHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
                @Override
                public void onApiException(TWApiException exception) {
                    Log.e(TAG, "ADVERTISE ERROR - " + exception);
                    updateContent();
                }

                @Override
                public void onAdvertiseResult(Advertise advertise) {
                    Log.e(TAG, "ADVERTISE BOTTOM OK- " + advertise.getBodyXhtml());
                    htmlAdBottom = advertise.getBodyXhtml();
                    updateContent();
                }
            });
            advertiseBottomHelper.downloadAdvertiseForNewsDetail("bottom");
        }
    }

    /**
     * Two-level lookup: first the page content items that carry extra content for mConetntId, then
     * each one's child ContentItems, which are collected into one flat list. A null or empty child
     * list adds nothing.
     */
    private void getExtraContent() {
        // find publicationPageContentItems with extra items

        List<PublicationPageContentItem> extraContentItems = PublicationPageHelper.getAllDrawableExtraContentForContentId(mConetntId, TWArticleLightBoxActivity.this);
        Log.d(TAG, "extraContentItems " + extraContentItems.size());

        mExtraContentItems = new ArrayList<ContentItem>();

        for (PublicationPageContentItem subItem : extraContentItems) {
            long subContentItem = subItem.getPublicationPageContentItemID();

            List<ContentItem> children = PublicationPageHelper.getExtraContentItemsForPublicationPageContentItemId(subContentItem, this);

            if (children != null && children.size() > 0) {
                Log.d(TAG, "extraContentItemsForPageContentItem " + children.size());
                mExtraContentItems.addAll(children);
            }
        }
    }

    private void updateContent() {
        try {
            List<ContentItem> images = ContentHelper.getImageContentItems(mConetntId, this);
            String file = TWUtils.loadFile("article/articleTemplate_tablet.html", false, this);


            // The photo block is shown only when PDF article images are enabled and the article
            // has at least one image; otherwise it is hidden with an inline style and @IMAGES@ and
            // @INDICATORS@ are not filled.
            if (TWAppManager.pdfArticleImagesAvailable(TWArticleLightBoxActivity.this) && images.size() != 0) {
                file = file.replace("@PHOTOHIDDEN@", "");

                JSONArray imagesArray = new JSONArray();

                StringBuilder imageIndicators = new StringBuilder(100);

                for (ContentItem c : images) {

                    JSONObject imageObject = new JSONObject();
                    try {
                        imageObject.put("url", ContentHelper.filePathForContentItemId(mPublicationId, (int) c.getContentItemId(), this));
                        // The index written here is the one the page sends back through alert().
                        // With three images the JSON gets indices 0, 1 and 2, and three indicator
                        // spans are built.
                        imageObject.put("index", images.indexOf(c));
                        imageObject.put("caption", c.getHtmlText());

                        imagesArray.put(imageObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    imageIndicators.append("<span></span>");
                }

                file = file.replace("@IMAGES@", imagesArray.toString());

                // For example, one image gives an empty indicator string and two images give two
                // spans.
                if (images.size() > 1) { // only show indicators when it's not one page
                    file = file.replace("@INDICATORS@", imageIndicators.toString());
                } else {
                    file = file.replace("@INDICATORS@", "");
                }
            } else {
                file = file.replace("@PHOTOHIDDEN@", "style=\"display: none;\"");
            }

            String articleTitle = mContentItem.getTitle();

            if (articleTitle != null && articleTitle.length() > 0) {
                file = file.replace("@TITLE@", articleTitle);
            } else {
                file = file.replace("@TITLE@", "");
            }

            String htmlTxt = mContentItem.getHtmlText();

            if (htmlTxt != null && htmlTxt.length() > 0) {
                // Removes the escaped bold markers, which appear as literal text, before the text
                // goes into the page.
                htmlTxt = htmlTxt.replace("&lt;B&gt;", "");
                htmlTxt = htmlTxt.replace("&lt;/B&gt;", "");

                file = file.replace("@TEXT@", htmlTxt);
            } else {
                file = file.replace("@TEXT@", "");
            }

            String authorContent = mContentItem.getIntroText();

            String author = mContentItem.getAuthor();

            // Order of choice: the intro text, unless it is empty or exactly "<h2></h2>" ignoring
            // case; then the author; then an empty string.
            if (authorContent != null && !authorContent.isEmpty() && !authorContent.equalsIgnoreCase("<h2></h2>")) {
                file = file.replace("@AUTHOR@", authorContent);
            } else if (author != null && !author.isEmpty()) {
                file = file.replace("@AUTHOR@", author);
            } else {
                file = file.replace("@AUTHOR@", "");
            }

            if (htmlAdBottom != null)
                file = file.replace("@BANNERBOTTOM@", htmlAdBottom);
            else
                file = file.replace("@BANNERBOTTOM@", "");

            if (htmlAdTop != null)
                file = file.replace("@BANNERTOP@", htmlAdTop);
            else
                file = file.replace("@BANNERTOP@", "");

            if (!TWAppManager.isReplicaEnrichmentAvailable(this)) {
                Log.d(TAG, "enrichment not enabled!");
                file = file.replace("@EXTRA_PHOTO_HIDDEN@", "style=\"display: none;\"");
                file = file.replace("@EXTRA_VIDEO_HIDDEN@", "style=\"display: none;\"");
                file = file.replace("@EXTRA_WWW_HIDDEN@", "style=\"display: none;\"");
            } else {
                boolean imagesAvailable = false, videoAvailable = false, wwwAvailable = false;


                for (ContentItem item : mExtraContentItems) {
                    if (item.getContentType().equalsIgnoreCase("image/url")) {
                        imagesAvailable = true;
                    } else if (item.getContentType().equalsIgnoreCase("video/url")) {
                        videoAvailable = true;
                    } else if (item.getContentType().equalsIgnoreCase("ad/url")) {
                        wwwAvailable = true;
                    }
                }

                if (!imagesAvailable) {
                    file = file.replace("@EXTRA_PHOTO_HIDDEN@", "style=\"display: none;\"");
                } else {
                    file = file.replace("@EXTRA_PHOTO_HIDDEN@", "");
                }

                if (!videoAvailable) {
                    file = file.replace("@EXTRA_VIDEO_HIDDEN@", "style=\"display: none;\"");
                } else {
                    file = file.replace("@EXTRA_VIDEO_HIDDEN@", "");
                }

                if (!wwwAvailable) {
                    file = file.replace("@EXTRA_WWW_HIDDEN@", "style=\"display: none;\"");
                } else {
                    file = file.replace("@EXTRA_WWW_HIDDEN@", "");
                }
            }


            // The base URL makes relative links in the template resolve against the app's article
            // asset folder.
            mWebview.loadDataWithBaseURL("file:///android_asset/article/", file, "text/html", "UTF-8", null);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // For example, with three articles at index 2 the back button is visible and the forward
        // button is hidden; with one article both are hidden.
        if(mCurrentIndex > 0)
            btnBack.setVisibility(View.VISIBLE);
        else
            btnBack.setVisibility(View.INVISIBLE);

        if(mCurrentIndex < (contents.size() - 1))
            btnForward.setVisibility(View.VISIBLE);
        else
            btnForward.setVisibility(View.INVISIBLE);
    }

    public String LoadFile(String pFilename, boolean pfromRaw) throws IOException {
        InputStream inputStream = getResources().getAssets().open(pFilename);
        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(buffer);
        outputStream.close();
        inputStream.close();

        return outputStream.toString();
    }

    /**
     * Each method sends the current article id and the content type string that made the matching
     * button visible in updateContent.
     */
    class JSBridge {
        @JavascriptInterface
        public void openLink() {
            mListener.showEnrichmentForContentId(mConetntId, "ad/url");
        }
        @JavascriptInterface
        public void openVideo() {
            mListener.showEnrichmentForContentId(mConetntId, "video/url");
        }
        @JavascriptInterface
        public void openPhotos() {
            mListener.showEnrichmentForContentId(mConetntId, "image/url");
        }
    }

    /**
     * A simple pager adapter that represents 2 ArticleImageFragment objects, in
     * sequence.
     */
    public static class ArticleImageAdapter extends FragmentStatePagerAdapter {
        public ArticleImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return ArticleImageFragment.newInstance(position);
        }
    }

    public static class ArticleImageFragment extends Fragment {

        private int mPosition;

        public ArticleImageFragment() {
            super();
        }

        /**
         * Factory method for this fragment class. Constructs a new fragment for the given page number.
         */
        public static ArticleImageFragment newInstance(int pos) {
            ArticleImageFragment fragmentFirst = new ArticleImageFragment();
            Bundle args = new Bundle();
            args.putInt("position", pos);
            fragmentFirst.setArguments(args);
            return fragmentFirst;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if (getArguments() != null) {
                mPosition = (int) getArguments().getSerializable("position");
            }
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int position = 0;
            if (getArguments() != null) {
                position = (int) getArguments().getSerializable("position") + 1;
            }
            View rootView = inflater.inflate(R.layout.article_image_layout, null, false);

            return rootView;
        }
    }
}
