/*
 * Shows the live news list as an overlay and lets the user page through the articles. On creation
 * it adds the overview fragment under a fixed tag and starts an asynchronous JSON request. The
 * listener parses the response into TWNewsArticle objects, or uses an empty list on failure, and
 * hands the list to that fragment, which it looks up again by tag. Tapping an item calls
 * showArticleDetail, which swaps the overview for a detail pager on the back stack. mDetailOpen
 * records which screen is shown and decides whether the back button is visible.
 */
package com.ixtazo.twpublishing.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWNewsArticle;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWLiveNewsActivity extends FragmentActivity {

	private final static String TAG = "DSLiveNewsActivity";

	/**
	 * Both request callbacks use this tag to find the overview fragment again, so it must match
	 * the tag passed to add in onCreate.
	 */
	private static final String OVERVIEW_FRAGMENT_TAG = "OVERVIEW_FRAGMENT_TAG";

	private Button backButton;

	/**
	 * True while the detail pager is shown. updateViewHeader reads it to decide whether the back
	 * button is visible.
	 */
	private boolean mDetailOpen;

	/**
	 * Holds the articles from the latest response. It is replaced on every success or failure,
	 * passed whole to the detail fragment, and set to null in onDestroy.
	 */
	private ArrayList<TWNewsArticle> articlesArray;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.livenews_layout);
        
        // The page view goes through AnalyticsUtils only when analyticsV2Available returns false.
        // The EasyTracker calls in onStart and onStop run in either case.
        if (!TWAppManager.analyticsV2Available(this.getApplicationContext())) {
        	AnalyticsUtils.getInstance(this.getApplicationContext()).trackPageView("Snelnieuws");
        }
        
        // Must be assigned before updateViewHeader runs at the end of onCreate, because that
        // method dereferences it.
        this.backButton = (Button)this.findViewById(R.id.liveBackButton);
        
        /* When the user touches anywhere on the fragment's UI, we dismiss the view */
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.clickableLayout);

        // Any touch on this layout closes the activity, and returning true consumes the event.
        // overridePendingTransition(0, 0) suppresses the exit animation.
        mainLayout.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) 
            {
                finish();
                overridePendingTransition(0, 0);
                return true;
            }
        });
        
        // When the activity is recreated, the fragment manager restores the overview fragment with
        // its tag, so it is added only on a fresh start to avoid a second copy.
        if (savedInstanceState == null)
        {
        	TWLiveNewOverviewFragment fragment = new TWLiveNewOverviewFragment();
        	this.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentLayoutContainer, fragment, TWLiveNewsActivity.OVERVIEW_FRAGMENT_TAG)
                .commit();
        }
        
        // The request starts after the overview fragment is added because both callbacks look it
        // up by OVERVIEW_FRAGMENT_TAG.
        this.loadLiveNews();
        
        Bundle dataBundle = this.getIntent().getExtras();
    	
        if (dataBundle != null) {
    		// getInt returns 0 when the key is missing. Any value other than
    		// Configuration.ORIENTATION_LANDSCAPE, including that 0, locks the screen to sensor
    		// portrait.
    		int requestedOrientation = this.getIntent().getExtras().getInt("orientation");
    		Log.e(TAG, "requested orientation: " + requestedOrientation);
    		
    		if (requestedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    		} else {
    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    			
    		}
    	}
        
        // mDetailOpen is still false here, so the back button starts hidden.
        this.updateViewHeader();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker sees this activity's visible span.
		EasyTracker.getInstance(this).activityStart(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
    public void onResume()
	{
	    super.onResume();
	    TWApplication myApp = ((TWApplication)this.getApplication());
	    // Resume stops the application's activity transition timer and onPause starts it again, so
	    // the timer runs only between this activity pausing and some activity resuming.
	    myApp.stopActivityTransitionTimer();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
    public void onPause()
	{
	    super.onPause();
	    TWApplication myApp = ((TWApplication)this.getApplication());
	    myApp.startActivityTransitionTimer();   
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		this.articlesArray = null;
		super.onDestroy();
	}

	/** Calls the service to load the latest news */
	private void loadLiveNews() {

		// The endpoint comes from TWAppManager for this context.
		String url = TWAppManager.getLiveNewsUrl(this);

		/** No internet connection: 1 day backup */
		int cacheTime = -1;
        // cacheTime stays -1 while a network is available. Offline it becomes 24*60*60*1000 =
        // 86,400,000 ms, a toast is shown, and the value goes to executeAsync as its last
        // argument.
        if (!TWUtils.haveNetworkConnection(this))
        {
        	/** 1 day in milliseconds */
        	cacheTime = 24 * 60 * 60 * 1000;
			new TWToast(this, R.string.news_no_internet).show();
        }
        
        RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> listener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {

			@Override
			public void onQuerySuccess(JSONObject result) {
				// A fresh list on each success means an earlier result is never mixed into the new
				// one.
				TWLiveNewsActivity.this.articlesArray = new ArrayList<TWNewsArticle>();
	            try
			    {
	            	// The expected shape is items → category → item array. A missing level throws
	            	// JSONException, which is caught below, so the list stays empty and the
	            	// fragment is not updated.
	            	JSONArray array = result.getJSONObject("items").getJSONObject("category").getJSONArray("item");
			            
			        for (int i=0;i<array.length();i++)
			        {
			            JSONObject jsonObject = array.getJSONObject(i);
			            TWNewsArticle newsArticle = new TWNewsArticle();
			            // The helpers return null or false for missing keys instead of throwing,
			            // so one incomplete item does not abort parsing.
			            newsArticle.setHasImage(TWLiveNewsActivity.this.booleanForStringKey("hasImage", jsonObject));
			            newsArticle.setArticleId(TWLiveNewsActivity.this.stringForKey("mwid", jsonObject));
			            newsArticle.setTitle(TWLiveNewsActivity.this.stringForKey("title", jsonObject));
			            newsArticle.setDescription(TWLiveNewsActivity.this.stringForKey("description", jsonObject));
			            newsArticle.setTextDescription(TWLiveNewsActivity.this.stringForKey("textdescription", jsonObject));
			            newsArticle.setLink(TWLiveNewsActivity.this.stringForKey("link", jsonObject));
			            
			            String pubDate = TWLiveNewsActivity.this.stringForKey("pubDate", jsonObject);
			            if (pubDate != null)
			            {
			            	// The same formatter parses the compact yyyyMMddHHmmss digits and
			            	// then, after applyPattern, prints only hour and minute. For example,
			            	// a value ending in 134500 becomes "13:45". A malformed value throws
			            	// ParseException, which ends the whole loop.
			            	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			            	Date date = formatter.parse(pubDate);
			            	formatter.applyPattern("HH:mm");
			            	
			            	newsArticle.setPubDate(formatter.format(date));
			            }
			            
			            // Items without a title are dropped, so indices in the list refer only to
			            // titled articles.
			            if (newsArticle.getTitle() != null)
			            {
			            	TWLiveNewsActivity.this.articlesArray.add(newsArticle);
			            }
			        }	
			       
			        TWLiveNewOverviewFragment fragment = (TWLiveNewOverviewFragment) TWLiveNewsActivity.this.getSupportFragmentManager()
						    .findFragmentByTag(TWLiveNewsActivity.OVERVIEW_FRAGMENT_TAG);
				    
				    fragment.updateWithArray(TWLiveNewsActivity.this.articlesArray);
			            
			    } catch (JSONException e) {
			        e.printStackTrace();
			    } catch (ParseException e) {
			        e.printStackTrace();
			    }
				
			}
	        

			@Override
			public void onQueryFailure() {
				// On failure the overview still receives an empty list, which replaces any earlier
				// content, and the user sees the no-internet toast.
				TWLiveNewsActivity.this.articlesArray = new ArrayList<TWNewsArticle>();
				
				TWLiveNewOverviewFragment fragment = (TWLiveNewOverviewFragment) TWLiveNewsActivity.this.getSupportFragmentManager()
					    .findFragmentByTag(TWLiveNewsActivity.OVERVIEW_FRAGMENT_TAG);
			    
			    fragment.updateWithArray(TWLiveNewsActivity.this.articlesArray);
			    
			    new TWToast(TWLiveNewsActivity.this, R.string.news_no_internet).show();
				
			}
			
		};

        // If creating the client or starting the request throws, the exception is only printed and
        // neither callback runs.
        try {
            TWApiClient client = new TWApiClient(getApplicationContext());
            client.executeAsync(url, JSONObject.class, listener, cacheTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Gets the string value bound to a specific key and json object
	 * 
	 * @param key
	 * @param json
	 * 
	 * @return
	 */
	private String stringForKey(String key, JSONObject json) 
	{
	    // Returns null when the key is absent or getString throws, so callers treat that field as
	    // unset.
	    String data = null;
	    
	    try
	    {
	        if (json.has(key))
	        {
	            if (json.getString(key)!= null)
	            {
	                data = json.getString(key);
	            }
	        }
	       
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    
	    return data;
	}
	
	/**
	 * Gets the boolean value bound to a specific key and json object,
	 * true when the string value is "1"
	 * 
	 * @param key
	 * @param json
	 * 
	 * @return
	 */
	private boolean booleanForStringKey(String key, JSONObject json) 
	{
	    // Only the exact string "1" gives true. Values such as "0", "true" or a missing key give
	    // false.
	    boolean flag = false;
	    
	    try
	    {
	        if (json.has(key))
	        {
	            if (json.getString(key)!= null && json.getString(key).equals("1"))
	            {
	                flag = true;
	            }
	        }
	       
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    
	    return flag;
	}

	/**
	 * mCurrentIndex is a position in articlesArray. The detail fragment receives that index
	 * together with the whole list so it can page to neighbouring articles.
	 */
	public void showArticleDetail(int mCurrentIndex)
	{
		this.mDetailOpen = true;
		
		this.updateViewHeader();
		// Create new fragment and transaction
        FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// New fragment
        TWLiveNewsDetailFragment newFragment = TWLiveNewsDetailFragment.newInstance(mCurrentIndex, this.articlesArray);

        // The transaction goes on the back stack, so system back or popBackStack returns to the
        // overview fragment.
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
   
		// Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        fragmentTransaction.replace(R.id.fragmentLayoutContainer, newFragment);
        
		fragmentTransaction.addToBackStack(null);
	    fragmentTransaction.commit();
	}

	public void backClicked(View view) {
		
		// Popping the detail transaction restores the overview, after which the back button is
		// hidden.
		this.getSupportFragmentManager().popBackStack();
		
		this.mDetailOpen = false;
		this.updateViewHeader();
	}
	
	private void updateViewHeader()
	{
		// GONE rather than INVISIBLE, so the hidden button takes no layout space.
		this.backButton.setVisibility(this.mDetailOpen ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Runs after the system back handling; flips mDetailOpen and refreshes the button.
		this.mDetailOpen = !this.mDetailOpen;
		this.updateViewHeader();
	}

}
