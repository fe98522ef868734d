package com.ixtazo.twpublishing.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.utils.TWUtils;

/**
 * Archive screen of the tablet homes: hosts TWArchiveFragment, which handles the up button.
 */
public class TWArchiveActivity extends SherlockFragmentActivity {

	private static final String TAG = "TWArchiveActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TWArchiveFragment(), "archive").commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.archive);
	}

	/**
	 * ActionBarSherlock passes menu items only to Sherlock fragments, so the up button is handled
	 * here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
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
		if (myApp.wasInBackground) {
			Log.d(TAG, "APP WAS IN BACKGROUND!!");
			Intent in = new Intent();
			in.setAction(TWUtils.actionRefreshFilter(getApplicationContext()));
			sendBroadcast(in);
		}
		myApp.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		((TWApplication) this.getApplication()).startActivityTransitionTimer();
	}
}
