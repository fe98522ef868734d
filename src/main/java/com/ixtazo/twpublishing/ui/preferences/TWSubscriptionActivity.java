package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;

/**
 * Hosts TWSubscriptionFragment (log in or out), which preference headers cannot name because it is
 * a support fragment. The subscription entry of the settings starts it; the intent's extras
 * (aboType) become the fragment's arguments.
 */
public class TWSubscriptionActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);

		if (savedInstanceState == null) {
			TWSubscriptionFragment fragment = new TWSubscriptionFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "subscription").commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.settings_subscription);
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
	public void onPause() {
		super.onPause();
		((TWApplication) getApplication()).startActivityTransitionTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		((TWApplication) getApplication()).stopActivityTransitionTimer();
	}
}
