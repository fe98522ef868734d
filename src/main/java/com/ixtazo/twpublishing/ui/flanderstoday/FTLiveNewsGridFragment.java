/*
 * A fragment that shows a fixed grid of six live-news category tiles and passes the tapped
 * category to its host activity. onAttach takes the host as the click listener, onCreateView finds
 * the grid, and onActivityCreated calls update(). update() binds an adapter and a click handler
 * only when an activity is attached and a latest live-news content package is stored. Tile
 * positions line up with the order of the list built in update().
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.FTLiveNewsAdapter;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;

import java.util.ArrayList;

public class FTLiveNewsGridFragment extends Fragment {

    /**
     * The host activity must implement this interface, because onAttach casts the activity to it.
     */
    public static interface OnLiveNewsGridListener {
        public void openLiveNewsCategory(FTLiveNewsPackage liveNewsPackage);
    }
    /**
     * Set in onAttach and called by the grid's click handler, so a tap reaches whichever activity
     * the fragment is attached to.
     */
    OnLiveNewsGridListener mListener;
    
    private GridView mGridView;
    
    protected static final String TAG = "FTLiveNewsGridFragment";
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that lacks the interface fails here, with a ClassCastException naming the
        // activity, instead of later when a tile is tapped.
        try {
        	mListener = (OnLiveNewsGridListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLiveNewsGridListener");
        }
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ft_livenews_layout, null);
		// mGridView is assigned only here, so update() must run after onCreateView. Calling it
		// from onActivityCreated keeps that order.
		mGridView = (GridView)rootView.findViewById(R.id.gridview);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		update();
	}
	
	public void update() {
		Log.d(TAG,"update live news grid");
		// Declared final so the click listener can capture it. The order of adds is the order of
		// tiles, and grid positions index straight into this list.
		final ArrayList<FTLiveNewsPackage> liveNewsPackages = new ArrayList<FTLiveNewsPackage>();
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(), "Politics"));
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(), "Business"));
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(), "Current Affairs"));
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(), "Art & living"));
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(), "Innovation"));
        liveNewsPackages.add(new FTLiveNewsPackage(getActivity(), "Education"));
        
        // When the fragment is detached, nothing is bound to the grid.
        if (getActivity() != null) {
        	ContentPackage latestCp = ContentPackageHelper.latestLiveNewsContentPackage(getActivity());
        	// With no stored live-news content package, the grid gets neither an adapter nor a
        	// click listener, so it stays empty.
        	if (latestCp != null) {
	        	FTLiveNewsAdapter adapter = new FTLiveNewsAdapter(getActivity());
	        	adapter.setSource(liveNewsPackages, (int)latestCp.getContentPackageID());
	        	mGridView.setAdapter(adapter);
	        	mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				    	// The position maps directly to the list. For example, tapping the third
				    	// tile gives position 2, which passes the "Current Affairs" package.
				    	mListener.openLiveNewsCategory(liveNewsPackages.get(position));
				    }
				});
        	}
        }        
	}
}
