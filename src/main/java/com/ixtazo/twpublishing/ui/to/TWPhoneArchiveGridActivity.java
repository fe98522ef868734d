package com.ixtazo.twpublishing.ui.to;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.utils.TWUtils;

/**
 * Phone archive of DSAMainActivity: hosts TWPhoneArchiveGridFragment and returns the chosen
 * content package as result 11 with the int extra "cp".
 */
public class TWPhoneArchiveGridActivity extends SherlockFragmentActivity implements TWPhoneArchiveGridFragment.onPhoneArchiveListener {

	private static final String TAG = "TWPhoneArchiveGridActivity";

	private static final int ARCHIVE_CP_OPEN = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			TWPhoneArchiveGridFragment fragment = new TWPhoneArchiveGridFragment();
			Bundle args = new Bundle();
			args.putString("DOWNLOAD_TOKEN", getIntent().getStringExtra("DOWNLOAD_TOKEN"));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "archive").commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("archive_title"));
	}

	@Override
	public void onContentPackageSelected(int contentPackageId) {
		Intent data = new Intent();
		data.putExtra("cp", contentPackageId);
		setResult(ARCHIVE_CP_OPEN, data);
		finish();
	}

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
