package com.ixtazo.twpublishing.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.utils.TWUtils;

/**
 * Archive screen of the tablet homes: hosts TWArchiveFragment. A plain FragmentActivity, so the
 * fragment's own menu (delete hint, up button) reaches the action bar.
 */
public class TWArchiveActivity extends FragmentActivity {

	private static final String TAG = "TWArchiveActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TWArchiveFragment(), "archive").commit();
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.archive);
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
