/*
 * Shows the PDF supplements of a content package as pages of thumbnails in a ViewPager with a
 * circle indicator: three per page in landscape, two in portrait. onCreate loads the list into a
 * static field and fixes the per-page count. PdfAdapter derives the page count from both, and each
 * SupplementsPageFragment takes its slice of the list by its position. A tap ends the activity
 * with RESULT_OPEN for a downloaded supplement or RESULT_DOWNLOAD otherwise, with the publication
 * id under SELECTED_PUBLICATION, leaving the caller to act on it.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.view.TWSupplementsView;
import com.viewpagerindicator.CirclePageIndicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class TWSupplementsActivity extends FragmentActivity {

    private static final String TAG = "TWSupplementsActivity";

    public static final String CONTENTPACKAGE_ID = "CONTENTPACKAGE_ID";

    public static final String SELECTED_PUBLICATION = "SelectedPublication";

    private PdfAdapter mAdapter;

    private ViewPager mViewPager;
    /**
     * Static so the static nested adapter and fragment can read it; it must be set before the
     * adapter is attached.
     */
    private static int mNumberOfThumbsPerPage;
    /**
     * Only loaded when the intent has extras; otherwise it keeps whatever an earlier instance
     * left.
     */
    private static List<ContentPackagePublication> mSupplementsArray;

    /**
     * Result codes passed to setResult when a supplement is tapped.
     */
    public static final int RESULT_OPEN = 1;
	public static final int RESULT_DOWNLOAD = 2;
	public static final int SUPPLEMENT_SELECT = 10;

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
        // activity resumed
        TWApplication myApp = (TWApplication) getApplication();
        myApp.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // activity paused
        ((TWApplication) this.getApplication()).startActivityTransitionTimer();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supplements_layout);

        // report to analytics
        if (!TWAppManager.analyticsV2Available(getApplicationContext())) {
            AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Supplements");
        }

        if (getIntent().getExtras() != null) {
            // A missing key yields 0.
            long contentpackageId = getIntent().getExtras().getLong(CONTENTPACKAGE_ID);

            mSupplementsArray = PublicationHelper.getAllPdfSupplementsForContentPackageId(contentpackageId,
                    TWSupplementsActivity.this);

            Log.d(TAG, "publications " + mSupplementsArray.size());

            for (ContentPackagePublication pub : mSupplementsArray) {
                Log.d(TAG, "pub " + pub.getPublicationType());
            }
        }

        // The orientation is read once here, and both the adapter and the fragments use the
        // resulting count.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mNumberOfThumbsPerPage = 3;
        } else {
            mNumberOfThumbsPerPage = 2;
        }

        mViewPager = (ViewPager) findViewById(R.id.supplementsViewPager);
        mViewPager.setOffscreenPageLimit(1);

        mAdapter = new PdfAdapter(getSupportFragmentManager());

        // The task does nothing in the background; onPostExecute runs on the main thread after
        // onCreate returns, and only then are the adapter and indicator attached.
        new setAdapterTask().execute();

        ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    private class setAdapterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mViewPager.setAdapter(mAdapter);
            CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
            titleIndicator.setViewPager(mViewPager);
        }
    }

    public static class PdfAdapter extends FragmentStatePagerAdapter {

        public PdfAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {

            int i = 1;

            // Page count is the item count divided by the page size and rounded up, with a minimum
            // of 1: 7 items at 3 per page gives 2.33, rounded to 3 pages; 6 gives exactly 2; 0 or
            // 2 items gives 1.
            if (mSupplementsArray.size() < mNumberOfThumbsPerPage) {
                i = 1;
            } else {

                double count = (double) mSupplementsArray.size() / mNumberOfThumbsPerPage;

                BigDecimal bd = new BigDecimal(count);
                bd = bd.setScale(0, RoundingMode.UP);

                i = bd.intValue();
            }

            return i;
        }

        @Override
        public Fragment getItem(int position) {
            SupplementsPageFragment fragment = SupplementsPageFragment.newInstance(position);
            return fragment;
        }
    }

    public static class SupplementsPageFragment extends Fragment {

        public static SupplementsPageFragment newInstance(int position) {

            SupplementsPageFragment pageFragment = new SupplementsPageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            pageFragment.setArguments(bundle);
            return pageFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        /**
         * Returns how many real thumbnails page i holds: with 7 items at 3 per page, pages 0, 1
         * and 2 get 3, 3 and 1. With 0 items, page 0 gets 0 and shows only placeholders.
         */
        private int numberOfSupplementsForPageIndex(int i) {

            int numberToReturn = mNumberOfThumbsPerPage;

            if (mSupplementsArray.size() <= mNumberOfThumbsPerPage && i == 0) {
                numberToReturn = mSupplementsArray.size();
            } else {
                numberToReturn = mSupplementsArray.size() - (mNumberOfThumbsPerPage * i);

                if (numberToReturn > mNumberOfThumbsPerPage) {
                    numberToReturn = mNumberOfThumbsPerPage;
                }
            }

            return numberToReturn;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.supplement_page_layout, container, false);

			int position = 0;

			if (getArguments() != null) {
				// newInstance stores the position with putInt, and getSerializable returns it
				// boxed as an Integer.
				position = (Integer) getArguments().getSerializable("position");
			}

			for (int i = 0; i < numberOfSupplementsForPageIndex(position); i++) {

				// Maps a slot to a list index, so slot 0 on page 2 at 3 per page reads item 6.
				int index = i + (mNumberOfThumbsPerPage * position);
				final ContentPackagePublication publication = mSupplementsArray.get(index);

				TWSupplementsView supplementsView = new TWSupplementsView(getActivity(), false);
				supplementsView.setPublication(publication);

				// Weight 1.0 gives each thumbnail an equal share of the row.
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				supplementsView.setLayoutParams(param);

				view.addView(supplementsView);

				supplementsView.setOnAction(new Runnable() {
					@Override
					public void run() {
						// The downloaded flag decides which result code the caller receives; both
						// paths finish without a transition animation.
						if (publication.getDownloaded()) {
							// open PDF
							// report to analytics
							AnalyticsUtils.getInstance(getActivity()).trackEvent("Supplement",
									"Click",
									"Open", 0);

							Intent returnIntent = new Intent();
							returnIntent.putExtra(SELECTED_PUBLICATION, publication.getPublicationID());

							getActivity().setResult(RESULT_OPEN, returnIntent);
							getActivity().finish();
							getActivity().overridePendingTransition(0, 0);
						} else {
							// download PDF
							// report to analytics
							AnalyticsUtils.getInstance(getActivity()).trackEvent(
									"Supplement", "Click", "Download",
									0);
							Intent returnIntent = new Intent();
							returnIntent.putExtra(SELECTED_PUBLICATION, publication.getPublicationID());

							getActivity().setResult(RESULT_DOWNLOAD, returnIntent);
							getActivity().finish();
							getActivity().overridePendingTransition(0, 0);
						}
					}
				});
			}

			// Pads a short last page with hidden views, so 1 item at 3 per page adds 2
			// placeholders and the visible thumbnail keeps the same width as on full pages.
			if (numberOfSupplementsForPageIndex(position) < mNumberOfThumbsPerPage) {

				// fill the rest of the page with hidden placeholders
				for (int k = 0; k < mNumberOfThumbsPerPage - numberOfSupplementsForPageIndex(position); k++) {
					TWSupplementsView supplementsView = new TWSupplementsView(getActivity(), false);
					supplementsView.setHidden();

					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
					supplementsView.setLayoutParams(param);
					view.addView(supplementsView);
				}
			}

			return view;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
		}
	}
}
