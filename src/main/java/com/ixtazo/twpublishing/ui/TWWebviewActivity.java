/*
 * Shows one web page in a TWWebviewFragment below an action bar whose Up button closes the screen.
 * Callers pass the URL and title as intent extras under WEB_URL and WEB_TITLE, and onCreate reads
 * them once to set the title and load the page. Lifecycle methods handle analytics and the
 * application's transition timer.
 */
package com.ixtazo.twpublishing.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

/**
 * Webview activity.
 */
public class TWWebviewActivity extends SherlockFragmentActivity {

	public static String WEB_URL = "url";
	public static String WEB_TITLE = "webtitle";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_fragment);
		if(!TWAppManager.analyticsV2Available(getApplicationContext()))
			AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Web");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String webUrl = null;
		// Without extras the title is blank and nothing loads; with extras but no URL, only the
		// title is set.
		if (getIntent().getExtras() != null) {
			webUrl = getIntent().getExtras().getString(WEB_URL);
			getSupportActionBar().setTitle(getIntent().getExtras().getString(WEB_TITLE));
		} else {
			getSupportActionBar().setTitle("");
		}
		if (webUrl != null) {
			// The fragment is looked up from the layout set above rather than added here.
			TWWebviewFragment fragment = (TWWebviewFragment) getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
			fragment.loadUrl(webUrl);
		}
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
		TWApplication myApp = (TWApplication) this.getApplication();
		// Mirrors onPause, which starts the same application timer.
		myApp.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		TWApplication myApp = (TWApplication) this.getApplication();
		myApp.startActivityTransitionTimer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Up in the action bar just closes this activity instead of navigating to a parent; other
		// items go to the superclass.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
