/*
 * Hosts TWPhoneRegioFragment for choosing a region, with an Up button that finishes the screen
 * without an exit animation. It starts the application's transition timer on pause and stops it on
 * resume, the same pairing as TWPhoneHomeActivity, so the timer is stopped whenever either screen
 * comes to the front.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;

public class TWPhoneRegioActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment_container);

		// After recreation the fragment manager restores the tagged fragment itself, so adding it
		// again would stack a duplicate.
		if (savedInstanceState == null) {
			TWPhoneRegioFragment regioFragment = new TWPhoneRegioFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, regioFragment, "regio").commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.region_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(0, 0);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		((TWApplication) this.getApplication()).startActivityTransitionTimer();
	};

	@Override
	public void onResume() {
		super.onResume();

		((TWApplication) this.getApplication()).stopActivityTransitionTimer();
	}

}
