/*
 * Builds the reader's bottom bar: one equally weighted DSBottomBarView per publication page, plus
 * one more when supplements style 2 is on and the content package has supplements. createViews
 * pulls the page list and content package from the hosting TWHybridReaderActivity, so it needs the
 * view created and that data loaded. updateSelectedPosition then marks one view by swapping
 * backgrounds.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.view.DSBottomBarView;

import java.util.List;

public class TWBottomBarFragment extends Fragment{

	/** The tag of the fragment */
	private static final String TAG = "DSBottomBarFragment";
	/**The layout in which the bottombar views will get in*/
	private LinearLayout mBottomLayout;
	/**The list of all PublicationPages*/
	private List<PublicationPage> mPublicationPagesList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated without a parent; only mBottomLayout is kept, for createViews.
		View viewBottom = inflater.inflate(R.layout.to_bottom_layout, null);
		mBottomLayout = (LinearLayout) viewBottom.findViewById(R.id.bottomLayout);
		return viewBottom;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Load data and create the view's displayers
	 */
	public void createViews() {
		// Cleared first, so calling createViews again rebuilds the bar instead of adding more
		// views.
		mBottomLayout.removeAllViews();
		mPublicationPagesList = ((TWHybridReaderActivity)getActivity()).getPublicationPagesList();
		int contentPackageId = (int) ((TWHybridReaderActivity)getActivity()).getContentPackage().getContentPackageID();
		boolean supplementsAvailable = PublicationHelper.supplementsAvailable(contentPackageId, getActivity());
		if( mPublicationPagesList != null ){
			int size = mPublicationPagesList.size();
			
			// supplements style 2 adds an extra bar for the supplements
			if (TWAppManager.getSupplementsStyle(getActivity()) == 2 && supplementsAvailable ) {
				// For example, 10 pages with style 2 and supplements give 11 views.
				size++;
			}
			for (int i = 0; i < size; i++) {
				
				DSBottomBarView bottomBarView = new DSBottomBarView(getActivity());
				// Each view gets weight 1, so all views share the bar's width equally.
				bottomBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
				AQuery aq = new AQuery(bottomBarView);
				aq.image(getResources().getDrawable(R.drawable.bottom_view_background));
				mBottomLayout.addView(bottomBarView);
			}
			Log.e(TAG, "number of bottom views " + mBottomLayout.getChildCount());
			// The first view is selected after every rebuild. With a null page list the bar stays
			// empty.
			updateSelectedPosition(0);
		}
		mBottomLayout.postInvalidate();
	}
	
	/**
	 * Update the selectedPosition
	 * @param pSelectedPosition
	 * 			the position to be selected
	 */
	public void updateSelectedPosition(int pSelectedPosition){
		// At most one view is highlighted. A position outside the child range leaves every view
		// unselected.
		for (int i=0; i< mBottomLayout.getChildCount(); i++) {
			DSBottomBarView bottomBarView = (DSBottomBarView) mBottomLayout.getChildAt(i);
			if (i == pSelectedPosition) {
				
				bottomBarView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_view_background_selected));
				
			} else {
				bottomBarView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_view_background));
				
				
			}
				
		}
	}
	
	/**
	 * Does nothing; the page mode and the orientation do not change the bar.
	 */
	public void updatePageModeButton(int pPageMode) {
	}
	
	public void updateForOrientation(int orientation) {
	}
	
	
	

}
