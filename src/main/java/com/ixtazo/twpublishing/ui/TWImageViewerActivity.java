/*
 * Shows a full-screen, swipeable pager of images from a serialized list of content items passed in
 * the intent, with an HTML caption for the current page in a WebView overlay. onCreate stores the
 * list and the source flags (PDF, night edition, content package id) in static fields, and the
 * static adapter and ImageFragment read them, so onCreate must set them before any page is built.
 * Each ImageFragment loads its image from a URL through AQuery or from a local file whose location
 * depends on those flags. The caption is toggled by the button, by tapping the caption area, or by
 * a delayed handler message after touching the WebView, which a followed link cancels. Tapping the
 * image or the background closes the activity without animation.
 */
package com.ixtazo.twpublishing.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.HackyViewPager;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class TWImageViewerActivity extends FragmentActivity implements View.OnTouchListener, Handler.Callback {

	private static final String TAG = "DSImageViewerActivity";
	public static final String FROM_PDF = "from_pdf";
	public static final String FROM_NIGHT_EDITION = "from_nightedition";
	public static final String OPEN_INDEX = "open_index";
	public static final String OPEN_LANDSCAPE = "open_landscape";
	public static final String IMAGES = "images";
    public static final String CONTENTPACKAGE_ID = "contentpackage_id";

	/**
	 * Static so ImageFragment can choose the PDF file path; it is overwritten by each onCreate
	 * that has extras.
	 */
	public static boolean mFromPdf;

	public static boolean mFromNightEdition;

	private static boolean mOpenLandscape;

	/**
	 * Static so the static adapter and its fragments can read the items; with no intent extras it
	 * keeps whatever an earlier instance stored.
	 */
	private static ArrayList<TWContentItem> mContentItems;
    /**
     * Read only when the images are not from a PDF, and otherwise keeps its previous value.
     */
    private static int contentPackageId;
	private HackyViewPager mViewPager;
	private IconPageIndicator mIndicator;
	private WebView webCaption;
	private TextView txtHideCaption;
	private RelativeLayout layoutButtonCaption;
	/**
	 * The user's caption choice; it starts false (caption shown) and carries over to every page
	 * that has caption text.
	 */
	private boolean mCaptionHidden;

	private WebViewClient client;

    /**
     * Created with this activity as callback, so CLICK_ON_URL and CLICK_ON_WEBVIEW messages arrive
     * in handleMessage.
     */
    private final Handler handler = new Handler(this);

    private static final int CLICK_ON_WEBVIEW = 1;
    private static final int CLICK_ON_URL = 2;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageviewer_layout);

		if(!TWAppManager.analyticsV2Available(getApplicationContext())) {
			AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("FullScreenImageBrowser");
		}

		webCaption = (WebView) findViewById(R.id.webCaption);
		webCaption.setBackgroundColor(Color.TRANSPARENT);
		webCaption.setOnTouchListener(this);
		mIndicator = (IconPageIndicator) findViewById(R.id.indicator);

		// Returning false lets the WebView load the link itself; the message only cancels the
		// pending caption toggle scheduled in onTouch.
		client = new WebViewClient() {
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//A link is clicked (or no), the caption is hidden or show anyway, need to stop the timer
				handler.sendEmptyMessage(CLICK_ON_URL);
				return false;
			}
		};

		webCaption.setWebViewClient(client);

		txtHideCaption = (TextView) findViewById(R.id.txtHideCaption);
		layoutButtonCaption = (RelativeLayout) findViewById(R.id.layoutButtonCaption);
		layoutButtonCaption.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCaptionHidden = !mCaptionHidden;
				hideCaption(mCaptionHidden);
			}
		});

		boolean showCaptionButton = TWAppManager.hasImageViewerCaptionButton(TWImageViewerActivity.this);
		layoutButtonCaption.setVisibility(showCaptionButton ? View.VISIBLE : View.GONE);

		RelativeLayout layoutCaption = (RelativeLayout) findViewById(R.id.layoutCaption);
		layoutCaption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCaptionHidden = !mCaptionHidden;
				hideCaption(mCaptionHidden);
			}
		});
		// A tap on the background outside the pages closes the viewer without a transition
		// animation.
		RelativeLayout imageViewerLayout = (RelativeLayout) findViewById(R.id.imageViewerLayout);
		imageViewerLayout.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,0);
			}
		});
		mViewPager = (HackyViewPager) findViewById(R.id.imageViewPager);

		// Keeps one page on each side of the current one alive.
		mViewPager.setOffscreenPageLimit(1);

		// A missing OPEN_INDEX reads as 0, and -1 also leaves 0, so for example extras without
		// that key open the first image.
		int openIndex = 0;
		if(this.getIntent().getExtras()!=null) {
			mContentItems = (ArrayList<TWContentItem>) getIntent().getExtras().getSerializable(IMAGES);
			mFromPdf = getIntent().getExtras().getBoolean(FROM_PDF);
			mFromNightEdition = getIntent().getExtras().getBoolean(FROM_NIGHT_EDITION);
			mOpenLandscape = getIntent().getExtras().getBoolean(OPEN_LANDSCAPE);
            if (!mFromPdf) {
                contentPackageId = getIntent().getExtras().getInt(CONTENTPACKAGE_ID);
            }
			int newIndex = getIntent().getExtras().getInt(OPEN_INDEX);
			if(newIndex!=-1) {
				openIndex = newIndex;
			}
		}

		// The adapter takes its page count and items from mContentItems, so the list must already
		// be set here.
		DSImageAdapter mAdapter = new DSImageAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager,openIndex);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			// A page with non-empty HTML shows the caption in white, respecting mCaptionHidden;
			// otherwise the caption and its button label are hidden.
			@Override public void onPageSelected(int position) {
				TWContentItem contentItem = mContentItems.get(position);
				Log.d(TAG, "CONTENT " + contentItem.getHtmlText());
				if(contentItem!=null && contentItem.getHtmlText()!=null && contentItem.getHtmlText().length()>0) {
					hideCaptionAndTextAvailable(true);
					webCaption.loadDataWithBaseURL(null,"<font color='white'>"+contentItem.getHtmlText()+"</font>","text/html","utf-8",null);
				} else {
					hideCaptionAndTextAvailable(false);
				}
			}

			@Override public void onPageScrollStateChanged(int state) { }
		});

		final int index = openIndex;
		// The jump to the start page runs in a later main-thread message, after onCreate returns;
		// false means no scroll animation.
		mViewPager.post(new Runnable() {
			public void run() {
				mViewPager.setCurrentItem(index, false);
			}
		});

        // Dims the system bars on ICS and later, and on older versions only when
        // TWUtils.hasHoneycomb() is true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            if(TWUtils.hasHoneycomb()){
                mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }

		//Set caption for first page.
		TWContentItem contentItem = mContentItems.get(openIndex);
		Log.d(TAG, "CONTENT " + contentItem.getHtmlText());
		if(contentItem!=null && contentItem.getHtmlText()!=null && contentItem.getHtmlText().length()>0) {
			hideCaptionAndTextAvailable(true);
			webCaption.loadDataWithBaseURL(null,"<font color='white'>"+contentItem.getHtmlText()+"</font>","text/html","utf-8",null);
		} else {
			hideCaptionAndTextAvailable(false);
			webCaption.loadData("",null,null);
		}
	}

	@Override protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override public void onResume() {
		super.onResume();
		TWApplication myApp = (TWApplication)getApplication();
		
		// After returning from the background, broadcasts the refresh-filter action so receivers
		// can reload.
		if (myApp.wasInBackground){ 
			Log.d(TAG, "APP WAS IN BACKGROUND!!"); 
			Intent in = new Intent();
		    in.setAction(TWUtils.actionRefreshFilter(getApplicationContext()));
		    sendBroadcast(in);
		}
		// Pairs with startActivityTransitionTimer in onPause.
		myApp.stopActivityTransitionTimer();
		// Orientation is changed only when the app sets a custom image orientation. On Honeycomb
		// tablets the checks run in order PDF (any rotation), landscape flag, night edition
		// (portrait), then landscape by default; other devices allow any rotation.
		if (TWAppManager.hasCustomImageDisplayOrientation(getApplicationContext())) {
			if(TWUtils.isHoneycombTablet(this)) {
				if(mFromPdf) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				} else if(mOpenLandscape) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else if(mFromNightEdition) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		}
	}

	@Override public void onPause() {
		super.onPause();
		((TWApplication)getApplication()).startActivityTransitionTimer();
	}

	/**
	 * Divides by the density ratio to 160 dpi; for example, 300 px at 320 dpi gives 300 / 2 = 150
	 * dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Updates only the views and never changes mCaptionHidden: true shows the show_caption label
	 * on black and removes the caption layout, false shows hide_caption on transparent.
	 */
	private void hideCaption(boolean hideCaption) {
		if(hideCaption) {
			txtHideCaption.setText(R.string.show_caption);
		} else {
			txtHideCaption.setText(R.string.hide_caption);
		}
		RelativeLayout layoutCaption = (RelativeLayout) findViewById(R.id.layoutCaption);
		layoutCaption.setVisibility(hideCaption ? View.GONE : View.VISIBLE);
		txtHideCaption.setBackgroundColor(hideCaption ? getResources().getColor(android.R.color.black) : getResources().getColor(android.R.color.transparent));
	}

	/**
	 * Without text the caption is forced hidden, but mCaptionHidden is left alone, so the next
	 * page that has a caption again follows the user's last choice.
	 */
	private void hideCaptionAndTextAvailable(boolean textAvailable) {
		Log.d(TAG, "hideCaptionAndTextAvailable " + textAvailable);
		if(textAvailable) {
			hideCaption(mCaptionHidden);
		} else {
			hideCaption(true);
		}
		txtHideCaption.setVisibility(textAvailable ? View.VISIBLE : View.GONE);
	}

    /**
     * On ACTION_DOWN a toggle is scheduled 500 ms later; if the touch follows a link, CLICK_ON_URL
     * removes it first. Returning false leaves the event to the WebView.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //At this point, a link is not clicked (or no), this just a click on the webview.
        //This may be a click on a link, if a link is clicked, a new instruction in handler will stop
        //this one.
        if (v.getId() == R.id.webCaption && event.getAction() == MotionEvent.ACTION_DOWN) {
            handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW, 500);
        }
        //Not consuming event.
        return false;
    }

    /**
     * Returns true only for the two caption message codes and false for any other message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        if (msg.what == CLICK_ON_URL ) {
            //Stop the timer, a link is clicked.
            handler.removeMessages(CLICK_ON_WEBVIEW);
            result = true;
        } else if (msg.what == CLICK_ON_WEBVIEW) {
            // Flips the flag, so each plain tap on the caption alternates between hidden and
            // shown.
            mCaptionHidden = !mCaptionHidden ? true : false;
            hideCaption(mCaptionHidden);
            result = true;
        }
        return result;
    }

    /**
     * One page of the pager; its content item travels in the arguments bundle as a Serializable,
     * so a fragment recreated by the state pager gets the same item back.
     */
    public static class ImageFragment extends Fragment {
		private static final String PICTURE_INFO = "picture_info";

		private PhotoView imageView;
		TWContentItem mContentItem;
		PhotoViewAttacher mAttacher;

		static ImageFragment newInstance(TWContentItem item) {
			ImageFragment f = new ImageFragment();
			Bundle args = new Bundle();
			args.putSerializable(PICTURE_INFO,item);
			f.setArguments(args);
			return f;
		}

		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without arguments it falls back to an empty TWContentItem.
			mContentItem = (TWContentItem)(getArguments() != null ? getArguments().getSerializable(PICTURE_INFO) : new TWContentItem());
		}

		@Override public void onDestroyView() {
			super.onDestroyView();
		}

		@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.picturelayout, container, false);

			RelativeLayout mainPictureViewLayout = (RelativeLayout) v.findViewById(R.id.mainPictureViewLayout);
			mainPictureViewLayout.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
					getActivity().overridePendingTransition(0,0);
				}
			});

			boolean isOnlineImage = mContentItem.isOnlineImage();
			imageView = (PhotoView) v.findViewById(R.id.imageView);

			try {
				if (isOnlineImage) {
					AQuery aq = new AQuery(getActivity());
					// Loads with memory and file caching on; the callback sets the bitmap and,
					// when the attacher exists, calls update so zoom bounds match the new image,
					// since the download can finish after the attacher is made.
					aq.id(imageView).image(mContentItem.getContentItemUrl(),
                            true, true, 0, 0, new BitmapAjaxCallback() {
						@Override public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							if (iv != null) {
								iv.setImageBitmap(bm);
								if (mAttacher != null) {
									mAttacher.update();
								}
							}
						}
					});
				} else {
					// Night edition uses the item's file name as a path; non-PDF items use the
					// package's unzip folder plus "Image-0-0-<id>.jpg" (id 42 gives
					// Image-0-0-42.jpg); PDF items use the item path.
					File target;
					if(mFromNightEdition) {
						target = new File(mContentItem.getFileName());
					} else if(!mFromPdf) {
	                    File file = ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageId,
                                getActivity(), Boolean.FALSE);
	                    target = new File(file,"Image-0-0-"+mContentItem.getContentItemId()+".jpg");
					} else {
						target = new File(mContentItem.getContentItemPath());
					}
					// Decodes at a target width of 1280 to limit bitmap memory.
					Bitmap bmp = BitmapAjaxCallback.getResizedImage(target.getAbsolutePath(), null, 1280, false, 0);
					imageView.setImageBitmap(bmp);
				}
				imageView.setZoomable(true);
				// Created after a local bitmap has been set, so it measures the loaded image.
				mAttacher  = new PhotoViewAttacher(imageView);
				imageView.setOnClickListener(new android.view.View.OnClickListener() {
					@Override public void onClick(View v) {
						if(getActivity()!=null){
							getActivity().finish();
							getActivity().overridePendingTransition(0, 0);
						}
					}
				});

				mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override public void onPhotoTap(View view, float v, float v2) {
						if(getActivity()!=null){
							getActivity().finish();
							getActivity().overridePendingTransition(0, 0);
						}
					}
				});
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
			return v;
		}
	}

	/**
	 * The state adapter keeps only saved state for pages that are off screen, and rebuilds their
	 * fragments through getItem.
	 */
	public static class DSImageAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

		public DSImageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mContentItems.size();
		}

		@Override
		public Fragment getItem(int position) {
			return ImageFragment.newInstance(mContentItems.get(position));
		}

		@Override public int getIconResId(int index) {
			// Every page uses the same indicator icon.
			return R.drawable.image_indicator;
		}

	}

}
