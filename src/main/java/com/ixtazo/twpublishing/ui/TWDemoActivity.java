/*
 * Shows a swipeable demo of eleven full-page slide images in a ViewPager, with an action-bar up
 * button that closes the screen. Each page fragment is created from its zero-based pager position
 * and loads the drawable named "slide_" plus that position plus one. The activity also reports the
 * screen to analytics and works with the application object around pauses. onPause starts the
 * application's transition timer, and onResume checks wasInBackground, broadcasts a refresh action
 * if it is set, and then stops that timer.
 */
package com.ixtazo.twpublishing.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;

public class TWDemoActivity extends FragmentActivity  {

	private final static String TAG = "TWDemoActivity";

	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home_demo_layout);
		
		// The page view goes to the legacy AnalyticsUtils tracker only when analytics V2 is
		// reported unavailable; EasyTracker is started and stopped in onStart and onStop in every
		// case.
		if(!TWAppManager.analyticsV2Available(getApplicationContext())) {
			AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Demo");
		}
		
		mViewPager = (ViewPager) findViewById(R.id.demoViewPager);		
		// Two pages on each side of the current one stay alive, so neighbouring slides are already
		// inflated when the user swipes to them.
		mViewPager.setOffscreenPageLimit(2);
		
	    MyAdapter adapter = new MyAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(adapter);
        ActionBar actionBar = getActionBar();
        // The up button is handled in onOptionsItemSelected, which finishes this activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Demo");
    }

 	
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);

    }
    
    @Override
	public void onResume() {
		super.onResume();
    	TWApplication myApp = ((TWApplication) getApplication());
    	  		
        // The flag is read before stopActivityTransitionTimer is called, and that timer was
        // started in onPause, so each pause and resume pair starts the timer and then stops it.
        if(myApp.wasInBackground) {
        	Log.d(TAG, "APP WAS IN BACKGROUND!!");
			Intent i = new Intent();
			i.setAction(TWUtils.actionRefreshFilter(getApplicationContext()));
		    // This refresh broadcast is sent only when the application reports that it was in the
		    // background.
		    sendBroadcast(i);

        }
        myApp.stopActivityTransitionTimer();
	}
    
    @Override
    public void onPause() {
        super.onPause();
        ((TWApplication) this.getApplication()).startActivityTransitionTimer();
	}
    
    public static class MyAdapter extends FragmentStatePagerAdapter {
		public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // There is a fixed count of 11 pages, so positions 0 through 10 map to drawables
            // slide_1 through slide_11 in DemoPageFragment.
            return 11;
        }

        @Override
        public Fragment getItem(int position) {
            return DemoPageFragment.newInstance(position);
        }
    }

    public static class DemoPageFragment extends Fragment {
        public DemoPageFragment() {}

        public static DemoPageFragment newInstance(int position) {
        	DemoPageFragment pageFragment = new DemoPageFragment();
            Bundle bundle = new Bundle();
            // The position is kept in the arguments Bundle so the page survives re-creation by
            // FragmentStatePagerAdapter, which uses the public no-argument constructor.
            bundle.putInt("position", position);
            pageFragment.setArguments(bundle);
            return pageFragment;
        }

        @Override 
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	// Without arguments the page defaults to 1; otherwise it is the position plus one, so
        	// position 4 loads slide_5.
        	int page = 1;
        	if(getArguments() != null) {        		
        		page = (Integer) getArguments().getSerializable("position");
        		page++;
        	}
            View view = inflater.inflate(R.layout.home_demo_page_layout, container, false);
            
            AQuery aq = new AQuery(view);
            
            String imageName =  "drawable/slide_" + page; 
            try {
            	int id = getResources().getIdentifier(imageName, null, getActivity().getPackageName()); 
            	aq.id(R.id.pageImageview).image(id);
            } catch(OutOfMemoryError e) {
            	e.printStackTrace();
            }
            
            return view;
        }
    }

    
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
