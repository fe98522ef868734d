/*
 * Renders one article in a JavaScript-enabled WebView by filling placeholders in an asset HTML
 * template. onActivityCreated reads the content ID, publication ID and category from the
 * arguments, then finds the article and its position among that category's articles.
 * updateWithContent loads the text item, collects enrichment items and renders once. It then
 * starts two ad downloads whose callbacks store the top or bottom banner HTML and render again.
 * The page calls back through a JS alert carrying an image index, which opens the full-screen
 * viewer, and through JSBridge, which forwards photo, video and link taps to the host activity.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtazo.twpublishing.R;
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
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWArticleOverlayFragment;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWPhoneArticleFragment extends SherlockFragment {
	private static final String TAG = "DSArticleOverlayFragment";
	/**
	 * Argument keys. onActivityCreated reads PUBLICATION_ID with getLong and CONTENT_ID with
	 * getInt, so callers must store the values with those types.
	 */
	public static final String PUBLICATION_ID = "publicationID";
	public static final String PUBLICATION_PAGE_ID = "publicationPageID";
	public static final String PAGE_CATEGORY = "pageCategory";
	public static final String CONTENT_ID = "contentID";
	/**
	 * The article's text item. updateContent dereferences it, so rendering starts only after
	 * updateWithContent has found it non-null.
	 */
	private ContentItem mContentItem;
    /**
     * Enrichment items, rebuilt by getExtraContent before the first render. updateContent scans
     * their types to show or hide the extra buttons.
     */
    private ArrayList<ContentItem> mExtraContentItems;
	private WebView mWebview;
	private List<Content> contents;
	/**
	 * The article's position in contents. It is -1 when indexOf finds no equal element.
	 */
	private int mCurrentIndex;
	private int mPublicationId;
	private int mContentId;
	/**
	 * The host activity, set in onAttach. JSBridge calls are forwarded to it.
	 */
	TWArticleOverlayFragment.ArticleDialogListener mListener;
	/**
	 * Banner HTML from the ad callbacks. It stays null until a download succeeds, and null is
	 * rendered as an empty banner.
	 */
	private String htmlAdBottom;
	private String htmlAdTop;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast runs at attach time, so a host that does not implement the listener fails at
        // once rather than on a later page tap.
        try {
            mListener = (TWArticleOverlayFragment.ArticleDialogListener) activity;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception.
            throw new ClassCastException(activity.toString()
                    + " must implement ArticleDialogListener");
        }
    }

	public TWPhoneArticleFragment() {
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.article_phone_layout, null);

		AnalyticsUtils.getInstance(getActivity().getApplicationContext())
				.trackPageView("ArticlePopup");


        mWebview = (WebView) view.findViewById(R.id.webView1);
        // Needed for the template's scripts and for the JSBridge calls.
        mWebview.getSettings().setJavaScriptEnabled(true);

        // These two settings together lay the page out at its wide viewport and then zoom out so
        // it fits the screen width.
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);

        mWebview.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.e(TAG, "message "+ cm.message());
                return super.onConsoleMessage(cm);
            }
        });

        mWebview.setWebViewClient(new WebViewClient() {
            // Online, the link goes to TWWebviewActivity and returning true stops this WebView
            // from navigating. Offline, it returns false, so the WebView loads the URL in place.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e(TAG, "ARTICLE DETAIL " + url);
                boolean newContent = false;
                if (TWUtils.haveNetworkConnection(getActivity())) {
                    newContent = true;
                    // open the link in the webview activity
                    Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                    intent.putExtra(TWWebviewActivity.WEB_URL, url);
                    startActivity(intent);

                }
                return newContent;
            }
        });

        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.d(TAG, "message " + message);
                try {
                    openFullscreenImageViewer(Integer.valueOf(message));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "alert message is not an index " + message);
                }
                result.confirm();
                return true;
            }
        });

        // Exposed to the page as "JSBridge". Only its @JavascriptInterface methods are callable
        // from script.
        mWebview.addJavascriptInterface(new JSBridge(), "JSBridge");

		return view;
	}


    /**
     * Builds the gallery from the same getImageContentItems list that updateContent turns into the
     * page's JSON, but uses local file paths. The page's "index" values therefore line up with
     * open_index.
     */
    private void openFullscreenImageViewer(int index) {

        List<ContentItem> contentItemImages = ContentHelper.getImageContentItems(mContentId, getActivity());
        ArrayList<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();
        for (ContentItem contentItem : contentItemImages) {
            TWContentItem newContentItem = new TWContentItem(contentItem.getContentItemId());
            newContentItem.setContentType("ContentItemImage");
            newContentItem.setContentItemPath(ContentHelper.filePathForContentItemId(mPublicationId, (int) contentItem.getContentItemId(), getActivity()).getAbsolutePath());
            newContentItem.setHtmlText(contentItem.getHtmlText());
            contentItemsArray.add(newContentItem);
        }

        Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
        intent.putExtra("images", contentItemsArray);
        intent.putExtra("from_pdf", true);
        intent.putExtra("open_index", index);

        getActivity().startActivity(intent);
    }

	/**
	 * A null content, or an article with no text item, leaves the page unrendered.
	 */
	private void updateWithContent(Content content) {

		if (content != null) {

			mContentId = (int) content.getContentID();
			mContentItem = ContentHelper.getTextContentItem(mContentId,
					getActivity());

			if (mContentItem != null) {
				((TWPhoneArticleActivity) getActivity()).getSupportActionBar()
						.setSubtitle(content.getCategory());
				// Must run before updateContent, which iterates mExtraContentItems.
				getExtraContent();
				updateContent();

				// There are two independent helpers, so the page can be loaded up to three times:
				// first here, then once per banner that arrives. A failed bottom download also
				// re-renders, while a failed top download only logs.
				TWAdvertiseHelper advertiseTopHelper = new TWAdvertiseHelper(
						getActivity());
				advertiseTopHelper
						.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
							@Override
							public void onApiException(TWApiException exception) {
								Log.e(TAG, "ADVERTISE ERROR - " + exception);
							}

							@Override
							public void onAdvertiseResult(Advertise advertise) {
								Log.e(TAG, "ADVERTISE TOP OK- "
										+ advertise.getBodyXhtml());
								htmlAdTop = advertise.getBodyXhtml();
								updateContent();
							}
						});
				advertiseTopHelper
						.downloadAdvertiseForNewsDetail("top");

				TWAdvertiseHelper advertiseBottomHelper = new TWAdvertiseHelper(
						getActivity());
				advertiseBottomHelper
						.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
							@Override
							public void onApiException(TWApiException exception) {
								Log.e(TAG, "ADVERTISE ERROR - " + exception);
								updateContent();
							}

							@Override
							public void onAdvertiseResult(Advertise advertise) {
								Log.e(TAG, "ADVERTISE BOTTOM OK- "
										+ advertise.getBodyXhtml());
								htmlAdBottom = advertise.getBodyXhtml();
								updateContent();
							}
						});
				advertiseBottomHelper
						.downloadAdvertiseForNewsDetail("bottom");
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);

		if (getArguments() != null) {

			int contentID = getArguments().getInt(CONTENT_ID);
			mPublicationId = (int) getArguments().getLong(PUBLICATION_ID);
			String pageCategory = getArguments().getString(PAGE_CATEGORY);
			Content content = ContentHelper.getContentForContentID(contentID,
					getActivity());

			// prendo articoli x categoria
			contents = ContentHelper.getAllArticlesForCategory(pageCategory,
					mPublicationId, getActivity());

			// contents must be non-null here. When the article is not in its category list, the
			// index becomes -1.
			mCurrentIndex = contents.indexOf(content);
			updateWithContent(content);
		}
	}

	/**
	 * Flattens enrichments. For each drawable page content item of the article, it appends that
	 * item's extra ContentItems and skips null or empty lists. The list is recreated on every
	 * call, so repeated calls do not accumulate duplicates.
	 */
	private void getExtraContent() {
		List<PublicationPageContentItem> extraContentItems = PublicationPageHelper
				.getAllDrawableExtraContentForContentId(mContentId,
						getActivity());
        Log.d(TAG, "extraContentItems " + extraContentItems.size());
        mExtraContentItems = new ArrayList<ContentItem>();

        for (PublicationPageContentItem contentItem : extraContentItems) {
			long pageContentItemId = contentItem
					.getPublicationPageContentItemID();

			List<ContentItem> extraContentItemsForPageContentItem = PublicationPageHelper
					.getExtraContentItemsForPublicationPageContentItemId(
							pageContentItemId, getActivity());

			if (extraContentItemsForPageContentItem != null
					&& extraContentItemsForPageContentItem.size() > 0) {

				Log.d(TAG, "extraContentItemsForPageContentItem "+ extraContentItemsForPageContentItem.size());
                    mExtraContentItems.addAll(extraContentItemsForPageContentItem);
			}
		}
	}

    private void updateContent() {

        // Ad callbacks can arrive after the fragment is detached. getActivity() is then null, so
        // rendering is skipped.
        if (getActivity() == null) {
            return;
        }

        try {
            List<ContentItem> contentItemImages = ContentHelper.getImageContentItems(mContentId, getActivity());
            Log.d(TAG, "contentItemImages " + contentItemImages.size());

            // If the template cannot be read, the IOException is caught at the end and nothing is
            // loaded.
            String content = TWUtils.loadFile("article/articleTemplate.html", false,
                    getActivity());

			// The image gallery is shown only when the feature is enabled and the article has
			// images. Otherwise its block is hidden by an inline style.
			if(TWAppManager.pdfArticleImagesAvailable(getActivity())&&contentItemImages.size()!=0){

				content = content.replace("@PHOTOHIDDEN@", "");
				JSONArray array = new JSONArray();
				StringBuilder s = new StringBuilder(100);
				for (ContentItem contentItem : contentItemImages) {
					JSONObject json = new JSONObject();
					try {
						json.put("url", ContentHelper.filePathForContentItemId(
								mPublicationId,
								(int) contentItem.getContentItemId(),
								getActivity()));
						// The index is the position in the list; for example, the third image gets
						// 2. It is the same number openFullscreenImageViewer receives back through
						// the alert.
						json.put("index",contentItemImages.indexOf(contentItem));
						json.put("caption", contentItem.getHtmlText());
						array.put(json);

					} catch (JSONException e) {
						e.printStackTrace();
					}


					// One empty span per image serves as a pager indicator. For example, 3 images
					// give three spans, while a single image gets none.
					s.append("<span></span>");

				}
				Log.d(TAG, "array " + array.toString());

				content = content.replace("@IMAGES@", array.toString());

				if (contentItemImages.size() > 1) {
					content = content
							.replace("@INDICATORS@", s.toString());
				} else {
					content = content.replace("@INDICATORS@", "");
				}

			} else {
				content = content.replace("@PHOTOHIDDEN@",
						"style=\"display: none;\"");
			}

			String articleTitle = mContentItem.getTitle();

            ((TWPhoneArticleActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(articleTitle != null ? articleTitle : ""));

			// The stored preference becomes a CSS length; for example, 16 becomes "16px".
			int fontSize = TWPreferencesHelper.getFontSize(getActivity());

			content = content.replace("@FONTSIZE@", fontSize + "px");

			if (articleTitle != null && articleTitle.length() > 0) {
				content = content.replace("@TITLE@",
						articleTitle);
			} else {
				content = content.replace("@TITLE@", "");
			}

			String htmlText = mContentItem.getHtmlText();

			if (htmlText != null && htmlText.length() > 0) {
				// String.replace is case-sensitive, so only escaped bold tags written exactly
				// "&lt;B&gt;" and "&lt;/B&gt;" are removed.
				htmlText = htmlText.replace("&lt;B&gt;", "").replace(
						"&lt;/B&gt;", "");
				content = content.replace("@TEXT@", htmlText);
			} else {
				content = content.replace("@TEXT@", "");
			}

			String shortText = mContentItem.getIntroText();
			String authorText = mContentItem.getAuthor();
			// The intro text takes precedence over the author in the @AUTHOR@ slot. An intro of
			// exactly "<h2></h2>" (ignoring case) counts as empty.
			if (shortText != null && !shortText.isEmpty()
					&& !shortText.equalsIgnoreCase("<h2></h2>")) {
				content = content.replace("@AUTHOR@", shortText);
			} else if (authorText != null && !authorText.isEmpty()) {
				content = content.replace("@AUTHOR@", authorText);
			} else {
				content = content.replace("@AUTHOR@", "");
			}

			if (htmlAdBottom != null) {
				content = content.replace("@BANNERBOTTOM@", htmlAdBottom);
			} else {
				content = content.replace("@BANNERBOTTOM@", "");
			}
			if (htmlAdTop != null) {
				content = content.replace("@BANNERTOP@", htmlAdTop);
			} else {
				content = content.replace("@BANNERTOP@", "");
			}

			// With enrichment disabled, all three extra buttons are hidden whatever items exist.
			if (!TWAppManager.isReplicaEnrichmentAvailable(getActivity())) {
				Log.d(TAG, "enrichment not enabled!");
				content = content.replace("@EXTRA_PHOTO_HIDDEN@",
						"style=\"display: none;\"");
				content = content.replace("@EXTRA_VIDEO_HIDDEN@",
						"style=\"display: none;\"");
				content = content.replace("@EXTRA_WWW_HIDDEN@",
						"style=\"display: none;\"");
			} else {

                boolean imagesFound = false;
                boolean videoFound = false;
                boolean linkFound = false;

                // Types are compared ignoring case, and any other type is ignored.
                for (ContentItem contentItem : mExtraContentItems) {

                    if (contentItem.getContentType().equalsIgnoreCase("image/url")) {
                        imagesFound = true;
                    } else if (contentItem.getContentType().equalsIgnoreCase("video/url")) {
                        videoFound = true;
                    } else if (contentItem.getContentType().equalsIgnoreCase("ad/url")) {
                        linkFound = true;
                    }

                }

				if (!imagesFound) {
					content = content.replace("@EXTRA_PHOTO_HIDDEN@",
							"style=\"display: none;\"");
				} else {
					content = content.replace("@EXTRA_PHOTO_HIDDEN@", "");
				}

				if (!videoFound) {
					content = content.replace("@EXTRA_VIDEO_HIDDEN@",
							"style=\"display: none;\"");
				} else {
					content = content.replace("@EXTRA_VIDEO_HIDDEN@", "");
				}

				if (!linkFound) {
					content = content.replace("@EXTRA_WWW_HIDDEN@",
							"style=\"display: none;\"");
				} else {
					content = content.replace("@EXTRA_WWW_HIDDEN@", "");
				}
			}

			// The asset base URL lets relative references in the template resolve inside
			// assets/article/.
			mWebview.loadDataWithBaseURL("file:///android_asset/article/",
					content, "text/html", "UTF-8", null);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads a whole asset with one read() into a buffer sized by available(). The result is
	 * decoded with ByteArrayOutputStream.toString(), which uses the platform default charset.
	 */
	public String LoadFile(String FileName, boolean IsRaw) throws IOException {

		InputStream iS;

		iS = getActivity().getResources().getAssets().open(FileName);
		byte[] buffer = new byte[iS.available()];
		iS.read(buffer);
		ByteArrayOutputStream oS = new ByteArrayOutputStream();
		oS.write(buffer);
		oS.close();
		iS.close();

		return oS.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * A pager page that inflates the article image layout. Its position argument is stored with
	 * putInt and read back through getSerializable cast to Integer.
	 */
	public static class ArticleImageFragment extends Fragment {

		private int mPosition;

		/**
		 * Factory that stores the page position in the arguments bundle.
		 */
		public static ArticleImageFragment newInstance(int position) {
			ArticleImageFragment pageFragment = new ArticleImageFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			pageFragment.setArguments(bundle);
			return pageFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			if (getArguments() != null)
				mPosition = (Integer) getArguments().getSerializable("position");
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
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			int position = 0;
			if (getArguments() != null)
				position = ((Integer) getArguments().getSerializable("position"))
						.intValue() + 1;

			View view = inflater.inflate(R.layout.article_image_layout, null,
					false);

			return view;
		}

	}

	/**
	 * The pager always reports two pages, each a new ArticleImageFragment built from its position.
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

    /**
     * Each method is called from page script and forwards the current mContentId with a type
     * string that the activity's showEnrichmentForContentId recognises.
     */
    class JSBridge {
        @JavascriptInterface
        public void openLink(){
            mListener.showEnrichmentForContentId(mContentId, "ad/url");
       }
        @JavascriptInterface
        public void openVideo(){
            mListener.showEnrichmentForContentId(mContentId, "video/url");
        }
        @JavascriptInterface
        public void openPhotos(){
            mListener.showEnrichmentForContentId(mContentId, "image/url");
        }
    }
}
