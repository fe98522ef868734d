/*
 * Lists live news articles through TWLiveNewsAdapter; a row tap logs an analytics event and asks
 * the host TWLiveNewsActivity to open the article. The position is shifted by one below an advert
 * row, so list rows map back to article indices. The adapter sits in a static field that
 * updateWithArray replaces and onDestroy clears.
 */
package com.ixtazo.twpublishing.ui;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.TWLiveNewsAdapter;
import com.ixtazo.twpublishing.api.model.TWNewsArticle;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

import java.util.ArrayList;

public class TWLiveNewOverviewFragment extends ListFragment {

	private static final String TAG = "TWLiveNewOverviewFragment";

	private static TWLiveNewsAdapter mAdapter;

	/**
	 * Needs an attached activity for its context.
	 */
	public void fireTrackerEvent(String action) {
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("SnelNieuws", "Click", action, 0);
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		fireTrackerEvent("NieuwsDetail");
		// rows below the advert row show the article before their position, as in the adapter
		if (position > 2 && mAdapter.getItemViewType(2) == 1)
			position--;
		((TWLiveNewsActivity)getActivity()).showArticleDetail(position);
	}

	/**
	 * Builds a new adapter on each call, so it must run while the fragment is attached.
	 */
	public void updateWithArray(ArrayList<TWNewsArticle> articlesArray) {		
		mAdapter = new TWLiveNewsAdapter(getActivity(), R.layout.livenews_row_layout, articlesArray);
		setListAdapter(mAdapter);
	}

	@Override
	public void onDestroy() {
		// Detaches the list from the adapter before dropping the static reference.
		setListAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}
}
