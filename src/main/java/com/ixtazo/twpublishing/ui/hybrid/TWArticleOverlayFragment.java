/*
 * Shows one article in a dialog over the reader and lets the user page through every article of
 * the same category. onActivityCreated reads the arguments, loads the category's articles and
 * picks the starting one. For each article, updateWithContent loads its text item, collects extra
 * content items and starts two ad downloads. updateContent fills an HTML template from assets and
 * loads it into the WebView, and runs again each time an ad arrives. Script in the template calls
 * back through JSBridge for enrichments and through alerts for the full-screen image viewer, and
 * mCurrentIndex survives recreation through onSaveInstanceState.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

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

@TargetApi(11)
public class TWArticleOverlayFragment extends DialogFragment
{

	/**
	 * Argument keys. onActivityCreated reads CONTENT_ID with getInt and PUBLICATION_ID with
	 * getLong, so callers must store them with those same types or the default zero is read.
	 */
	public static final String PUBLICATION_PAGE_ID = "publicationPageID";
	public static final String CONTENT_ID = "contentID";
	public static final String PAGE_CATEGORY = "pageCategory";
	public static final String PUBLICATION_ID = "publicationID";

	private static final String TAG = "TWArticleOverlayFragment";
	private WebView mWebview;
	/**
	 * Articles of the page category in list order; mCurrentIndex points into this list and the
	 * back and forward buttons move through it.
	 */
	private List<Content> contents;

	/**
	 * Rebuilt by getExtraContent for every article; the content types of these items decide which
	 * enrichment buttons updateContent shows.
	 */
	private ArrayList<ContentItem> mExtraContentItems;

	private TextView txtCategory;
	/**
	 * Index into contents. It is written to the saved state and read back on recreation, so the
	 * article the user paged to comes back rather than the one first opened.
	 */
	private int mCurrentIndex;
	/**
	 * ID of the article on screen. updateWithContent sets it first, because image lookups, the
	 * extra content query and JSBridge callbacks all read it.
	 */
	private int mContentId;
	private int mPublicationId;
	private ImageButton btnForward;
	private ImageButton btnBack;
	private ContentItem mContentItem;

	/**
	 * Ad markup from the latest successful downloads, or null until an answer arrives; null
	 * becomes an empty banner. These fields are not reset when another article is shown, so an
	 * earlier ad stays until a new one arrives.
	 */
	private String htmlAdTop;
	private String htmlAdBottom;

	/**
	 * The hosting activity, set in onAttach; JSBridge forwards enrichment requests to it.
	 */
	ArticleDialogListener mListener;

	
	
	/**
	 * Sends an "ArticlePopup" / "Click" analytics event with the given label. It is skipped while
	 * detached, since the application context is taken from the activity.
	 */
	public void fireTrackerEvent(String event){
		if (getActivity() != null){
			AnalyticsUtils lAnalyticsUtils  = AnalyticsUtils.getInstance(getActivity().getApplicationContext());
			lAnalyticsUtils.trackEvent("ArticlePopup", "Click", event, 0);
		}
	}
	
	/**
	 * Must be implemented by the hosting activity. pType is one of "ad/url", "video/url" or
	 * "image/url", as passed by JSBridge.
	 */
	public interface ArticleDialogListener
	{

		public void showEnrichmentForContentId(int pContentId, String pType);

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Failing here with the activity named in the message surfaces a wrong host at attach
			// time instead of at the first enrichment tap.
			mListener = (ArticleDialogListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement ArticleDialogListener");
		}
	}

	@Override
	public void onDestroy()
	{
		Log.e(TAG, "DESTROY POPUP " + getActivity());
		// The cast runs unconditionally, so this popup may only be hosted by a
		// TWHybridReaderActivity that is still attached.
		TWHybridReaderActivity activity = (TWHybridReaderActivity) getActivity();
		activity.articlePopupClosed();
		super.onDestroy();
	}
	
	

	@Override
	@SuppressLint("SetJavaScriptEnabled") 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.article_dialog_layout, container);
		
		
		AnalyticsUtils lAnalyticsUtils  = AnalyticsUtils.getInstance(getActivity().getApplicationContext());
		lAnalyticsUtils.trackPageView("ArticlePopup");

		
		 txtCategory = (TextView) view.findViewById(R.id.txtCategory);
		 mWebview = (WebView) view.findViewById(R.id.webView1);
		 
		 
		 
		 WebSettings ws = mWebview.getSettings();
			// The template needs JavaScript both to call JSBridge and to raise the alerts that
			// carry image indexes.
			ws.setJavaScriptEnabled(true);

			

			mWebview.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Returning true stops the WebView from following any link, so the page
					// changes only through loadDataWithBaseURL in updateContent.
					return true;
				}
			});
			// Exposes the bridge to template script as the global JSBridge; only its
			// @JavascriptInterface methods are callable.
			mWebview.addJavascriptInterface(new JSBridge(), "JSBridge");
			
			
			// the article template reports the tapped image index through an alert
			mWebview.setWebChromeClient(new WebChromeClient() {
			    @Override
			    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			    {
			        Log.d(TAG, "message "+message);
			        
			        try
			        {
			            // For example, alert("2") opens the viewer at image 2. A non-numeric
			            // message is only logged.
			            openFullscreenImageViewer(Integer.valueOf(message) );
			        } catch (NumberFormatException e)
			        {
			            Log.w(TAG, "alert message is not an image index: " + message);
			        }
			        
			        // Confirming and returning true closes the alert without showing the system
			        // dialog.
			        result.confirm();
			        return true;
			    }
			});
	
		 // An outside tap dismisses the dialog like the close button does, and both lead to
		 // onDestroy notifying the reader.
		 getDialog().setCanceledOnTouchOutside(true);
		 
		 btnBack = (ImageButton) view.findViewById(R.id.buttonBack);
		 btnBack.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Clamped at the first article, so a tap at index 0 just reloads it; updateContent
				// normally hides the button there.
				if (mCurrentIndex > 0) {
					mCurrentIndex--;
				}
				Content content = contents.get(mCurrentIndex);
				updateWithContent(content);
			}
		});
		 
		 btnForward = (ImageButton) view.findViewById(R.id.buttonForward);
		 btnForward.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Same clamp at the end. With 5 articles, index 4 stays 4.
					if (mCurrentIndex < contents.size() -1) {
						mCurrentIndex++;
					}
					Content content = contents.get(mCurrentIndex);
					updateWithContent(content);
				}
			});
		 
		 
		ImageButton btnClose = (ImageButton) view.findViewById(R.id.buttonClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        dismiss();
		    }
		});
		return view;
	}
	
	/**
	 * Wraps every image item of the current article as a TWContentItem with its absolute file path
	 * and opens the viewer at index. The list comes from the same helper call as in updateContent,
	 * so the index sent back by the template matches its position here.
	 */
	private void openFullscreenImageViewer(int index)
	{
		fireTrackerEvent("ImageFullscreen");
		List<ContentItem> contentItemImages = ContentHelper.getImageContentItems(mContentId, getActivity());
		// now convert to TWContentItem
		if (contentItemImages != null)
		{
			ArrayList<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();
			for (ContentItem contentItem : contentItemImages)
			{
				TWContentItem newContentItem = new TWContentItem(contentItem.getContentItemId());
				newContentItem.setContentType("ContentItemImage");
				newContentItem.setContentItemPath(ContentHelper.filePathForContentItemId(mPublicationId, (int) contentItem.getContentItemId(), getActivity()).getAbsolutePath());
				contentItemsArray.add(newContentItem);
			}

			Intent mIntent = new Intent(getActivity(), TWImageViewerActivity.class);
			mIntent.putExtra("images", contentItemsArray);
			mIntent.putExtra("from_pdf", true);
			mIntent.putExtra("open_index", index);
			getActivity().startActivity(mIntent);
		}

	}

	private void updateWithContent(Content content)
	{
		// Set before the lookups, because getExtraContent and updateContent read mContentId, not
		// the argument.
		mContentId = (int) content.getContentID();
		mContentItem = ContentHelper.getTextContentItem(mContentId, getActivity());
		// beware of null content items
		if (mContentItem != null)
		{
			txtCategory.setText(content.getCategory());
			getExtraContent();
			// Renders at once with whatever ad markup is stored. Each ad callback below renders
			// the whole page again once its own field is set, so top and bottom can arrive in
			// either order.
			updateContent();
			
			TWAdvertiseHelper advertiseTopHelper = new TWAdvertiseHelper(getActivity());
			advertiseTopHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {

				@Override
				public void onApiException(TWApiException exception)
				{
					Log.e(TAG, "ADVERTISE ERROR - " + exception);
				}

				@Override
				public void onAdvertiseResult(Advertise advertiseObject)
				{
					Log.e(TAG, "ADVERTISE TOP OK- " + advertiseObject.getBodyXhtml());
					htmlAdTop = advertiseObject.getBodyXhtml();
					updateContent();
				}
			});
			advertiseTopHelper.downloadAdvertiseForNewsDetail("top");

			
			TWAdvertiseHelper advertiseBottomHelper = new TWAdvertiseHelper(getActivity());
			advertiseBottomHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {

				
				@Override
				public void onApiException(TWApiException exception)
				{
					Log.e(TAG, "ADVERTISE ERROR - " + exception);
					// A failed bottom ad still triggers a render, while a failed top ad only logs.
					updateContent();
				}
				
				@Override
				public void onAdvertiseResult(Advertise advertiseObject)
				{
					Log.e(TAG, "ADVERTISE BOTTOM OK- " + advertiseObject.getBodyXhtml());
					htmlAdBottom  = advertiseObject.getBodyXhtml();
					updateContent();
				}}
			);
			advertiseBottomHelper.downloadAdvertiseForNewsDetail("bottom");
		}
	}

	/**
	 * Replaces mExtraContentItems with all ContentItems attached to the article's drawable extra
	 * page items. Lookups that return null or an empty list are skipped, so the result is at worst
	 * an empty list.
	 */
	private void getExtraContent()
	{
		List<PublicationPageContentItem> extraContentItems = PublicationPageHelper.getAllDrawableExtraContentForContentId(mContentId, getActivity());
		Log.d(TAG, "extraContentItems " + extraContentItems.size());

		mExtraContentItems = new ArrayList<ContentItem>();

		for (PublicationPageContentItem contentItem : extraContentItems)
		{
			long pageContentItemId = contentItem.getPublicationPageContentItemID();
			List<ContentItem> extraContentItemsForPageContentItem = PublicationPageHelper.getExtraContentItemsForPublicationPageContentItemId(pageContentItemId, getActivity());
			if (extraContentItemsForPageContentItem != null && extraContentItemsForPageContentItem.size() > 0)
			{
				Log.d(TAG, "extraContentItemsForPageContentItem " + extraContentItemsForPageContentItem.size());
				mExtraContentItems.addAll(extraContentItemsForPageContentItem);
			}

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "activity created "+savedInstanceState);
		if (getArguments() != null)
		{
			int contentId = getArguments().getInt(CONTENT_ID);
			mPublicationId = (int) getArguments().getLong(PUBLICATION_ID);
			String pageCategory = getArguments().getString(PAGE_CATEGORY);
		
			contents = ContentHelper.getAllArticlesForCategory(pageCategory, mPublicationId, getActivity());
			Content content = null;
			// After recreation the saved index takes precedence over the CONTENT_ID argument.
			if (savedInstanceState != null) {
				mCurrentIndex = savedInstanceState.getInt("currentIndex");
				content = contents.get(mCurrentIndex);
			} else {
				content = ContentHelper.getContentForContentID(contentId,
						getActivity());
				// Depends on Content equality; if no element matches, the index is -1.
				mCurrentIndex = contents.indexOf(content);
			}
			// A failed lookup leaves the dialog without content.
			if (content != null) {
				updateWithContent(content);
			}
			
		}
	}

	public void closeClicked(View v)
	{
		// Dismisses through the Dialog itself, unlike the close button, which calls the fragment's
		// dismiss().
		getDialog().dismiss();
		
	}

	/**
	 * Each method asks the listener to show the enrichment of one type for the current article.
	 * WebView calls these on its own bridge thread, not on the UI thread.
	 */
	class JSBridge
	{

		@JavascriptInterface
		public void openLink()
		{
			mListener.showEnrichmentForContentId(mContentId, "ad/url");
		}

		@JavascriptInterface
		public void openVideo()
		{
			mListener.showEnrichmentForContentId(mContentId, "video/url");
		}

		@JavascriptInterface
		public void openPhotos()
		{
		
			mListener.showEnrichmentForContentId(mContentId, "image/url");
		}
	};

	
	
	
	/*
	 * Fills the article template with the article text, images, ads and enrichment buttons.
	 */
	private void updateContent()
	{
		String htmlData;

		try
		{
			// Every call reloads the template and replaces each placeholder. String.replace
			// changes every occurrence, so a placeholder used twice in the template gets the same
			// value.
			List<ContentItem> contentItemImages = ContentHelper.getImageContentItems(mContentId, getActivity());
			htmlData = TWUtils.loadFile("article/articleTemplate.html", false, getActivity());

			// The photo block is hidden when the feature is off for the app or the article has no
			// images.
			if (!TWAppManager.pdfArticleImagesAvailable(getActivity()) || contentItemImages.size() == 0)
			{
				htmlData = htmlData.replace("@PHOTOHIDDEN@", "style=\"display: none;\"");
			} else
			{
				htmlData = htmlData.replace("@PHOTOHIDDEN@", "");
				// Each image becomes a JSON object with url, index and caption, and adds one
				// indicator span. Three images give indexes 0, 1 and 2 and three spans.
				JSONArray images = new JSONArray();
				
				StringBuilder indicators = new StringBuilder(100); 
				
				for (ContentItem contentItem : contentItemImages)
				{
					JSONObject rsAdvertisement = new JSONObject();
					
					try
					{
						rsAdvertisement.put("url", ContentHelper.filePathForContentItemId(mPublicationId, (int) contentItem.getContentItemId(), getActivity()));
						// This is the number the template sends back in its alert to open the
						// viewer.
						rsAdvertisement.put("index", contentItemImages.indexOf(contentItem));
						rsAdvertisement.put("caption", contentItem.getHtmlText());
						images.put(rsAdvertisement);
					} catch (JSONException e)
					{	
						e.printStackTrace();
					}
					indicators.append("<span></span>");
				} 
				htmlData = htmlData.replace("@IMAGES@", images.toString());
				htmlData = htmlData.replace("@INDICATORS@", indicators.toString());
				
			}
			String title  = mContentItem.getTitle();
		  
			// Tablets get 20px text and 30px titles; other devices get 15px and 25px.
			if (TWUtils.isHoneycombTablet(getActivity())) {
				htmlData = htmlData.replace("@FONTSIZE@", "20px");
				htmlData = htmlData.replace("@TITLESIZE@", "30px");
			} else {
				htmlData = htmlData.replace("@FONTSIZE@", "15px");
				htmlData = htmlData.replace("@TITLESIZE@", "25px");
			}
			
			

			if (title != null && title.length() > 0)
			{
				htmlData = htmlData.replace("@TITLE@", title);
			} else
			{
				htmlData = htmlData.replace("@TITLE@", "");
			}
			
			String text = mContentItem.getHtmlText();
			if (text != null && text.length() > 0)
			{
				// Drops bold tags that appear escaped as literal text, keeping the words between
				// them.
				text = text.replace("&lt;B&gt;", "").replace("&lt;/B&gt;", "");
				htmlData = htmlData.replace("@TEXT@", text);
			} else
			{
				htmlData = htmlData.replace("@TEXT@", "");
			}
			
			String shortText = mContentItem.getIntroText();
			String author = mContentItem.getAuthor();
			// The byline slot prefers the intro text, unless it is empty or just "<h2></h2>"; then
			// it uses the author, and otherwise leaves it blank.
			if (shortText != null && !shortText.isEmpty() && !shortText.equalsIgnoreCase("<h2></h2>")){
				htmlData = htmlData.replace("@AUTHOR@", shortText);
			} else if (author != null && !author.isEmpty()) {
				htmlData = htmlData.replace("@AUTHOR@", author);
			} else {
				htmlData = htmlData.replace("@AUTHOR@", "");
			}
			if (htmlAdBottom != null) {
				htmlData = htmlData.replace("@BANNERBOTTOM@", htmlAdBottom);
			} else {
				htmlData = htmlData.replace("@BANNERBOTTOM@", "");
			}
			if (htmlAdTop != null) {
				htmlData = htmlData.replace("@BANNERTOP@", htmlAdTop);
			} else {
				htmlData = htmlData.replace("@BANNERTOP@", "");
			}
			

			// Enrichment buttons are hidden with an inline style. When the feature is on, each
			// button appears only if an extra item of that type exists.
			if (!TWAppManager.isReplicaEnrichmentAvailable(getActivity())) {
				Log.d(TAG, "enrichment not enabled!");
				htmlData = htmlData.replace("@EXTRA_PHOTO_HIDDEN@", "style=\"display: none;\"");
				htmlData = htmlData.replace("@EXTRA_VIDEO_HIDDEN@", "style=\"display: none;\"");
				htmlData = htmlData.replace("@EXTRA_WWW_HIDDEN@", "style=\"display: none;\"");
				
			} else {
				boolean hasImages = false;
				boolean hasVideo = false;
				boolean hasLink = false;
				for (ContentItem contentItem : mExtraContentItems)
				{
					// Types are compared ignoring case, against the same strings JSBridge passes
					// to the listener. getContentType must not return null.
					if (contentItem.getContentType().equalsIgnoreCase("image/url"))
					{
						hasImages = true;
					} else if (contentItem.getContentType().equalsIgnoreCase("video/url"))
					{
						hasVideo = true;
					} else if (contentItem.getContentType().equalsIgnoreCase("ad/url"))
					{
						hasLink = true;
					}
				}
				if (!hasImages)
				{
					htmlData = htmlData.replace("@EXTRA_PHOTO_HIDDEN@", "style=\"display: none;\"");
				} else
				{
					htmlData = htmlData.replace("@EXTRA_PHOTO_HIDDEN@", "");
				}
				if (!hasVideo)
				{
					htmlData = htmlData.replace("@EXTRA_VIDEO_HIDDEN@", "style=\"display: none;\"");
				} else
				{
					htmlData = htmlData.replace("@EXTRA_VIDEO_HIDDEN@", "");
				}
				if (!hasLink)
				{
					htmlData = htmlData.replace("@EXTRA_WWW_HIDDEN@", "style=\"display: none;\"");
				} else
				{
					htmlData = htmlData.replace("@EXTRA_WWW_HIDDEN@", "");
				}
			}

			// The asset base URL lets relative paths in the template resolve against
			// assets/article/.
			mWebview.loadDataWithBaseURL("file:///android_asset/article/", htmlData, "text/html", "UTF-8", null);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		
		// INVISIBLE keeps the buttons' space in the layout. With 5 articles, index 0 shows only
		// forward and index 4 only back.
		btnBack.setVisibility(mCurrentIndex > 0 ? View.VISIBLE : View.INVISIBLE);
		btnForward.setVisibility(mCurrentIndex < contents.size() -1 ? View.VISIBLE : View.INVISIBLE);


	}

	/**
	 * Reads a whole asset in one read call, into a buffer sized by available(). The bytes are
	 * decoded with the platform default charset.
	 */
	public String LoadFile(String fileName, boolean loadFromRawFolder) throws IOException
	{
		InputStream iS = getActivity().getResources().getAssets().open(fileName);
		byte[] buffer = new byte[iS.available()];
		iS.read(buffer);
		ByteArrayOutputStream oS = new ByteArrayOutputStream();
		oS.write(buffer);
		oS.close();
		iS.close();
		return oS.toString();
	}

	/**
	 * Pager adapter with exactly two pages, each an ArticleImageFragment created for its position.
	 */
	public static class ArticleImageAdapter extends FragmentStatePagerAdapter
	{

		public ArticleImageAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return 2;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = ArticleImageFragment.newInstance(position);
			return fragment;
		}
	}

	public static class ArticleImageFragment extends Fragment
	{
		private int mPosition;

		/**
		 * Stores the position in the arguments bundle, so it is restored when the pager recreates
		 * the fragment.
		 */
		public static ArticleImageFragment newInstance(int pPosition)
		{
			ArticleImageFragment pageFragment = new ArticleImageFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("position", pPosition);
			pageFragment.setArguments(bundle);

			return pageFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			if (getArguments() != null)
				mPosition = (Integer) getArguments().getSerializable("position");
		}

		@Override
		public void onStart()
		{
			super.onStart();

		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			if (getArguments() != null)
			{
				int displayNumber = (Integer) getArguments().getSerializable("position") + 1;
			}
			// Inflated without a parent, so the pager attaches the returned view itself.
			View view = inflater.inflate(R.layout.article_image_layout, null, false);
			
			return view;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "savedInstanceState "+savedInstanceState);
		// Must be set in onCreate, before the dialog is built: no title bar, Holo dialog theme.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
	}
	
	 
	 @Override
	 public void onSaveInstanceState(Bundle outState) {
	     
		super.onSaveInstanceState(outState);
		 // Read back in onActivityCreated to restore the article the user paged to.
		 outState.putInt("currentIndex", mCurrentIndex);
	 }

}
