package com.ixtazo.twpublishing.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.utils.TWUtils;

/**
 * Help screen: the navigation tips when the app has them, and the FAQ page from the faq url.
 */
public class TWHelpDialogActivity extends SherlockActivity {

	private static final String TAG = "TWHelpDialogActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_dialog_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.phone_menu_help);

		if (TWAppManager.isNavigationTipsAvailable(this)) {
			findViewById(R.id.txtNavigationTips).setVisibility(View.VISIBLE);
		}

		WebView webView = (WebView) findViewById(R.id.helpWebview);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(TWAppManager.getFaqUrl(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(0, 0);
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
