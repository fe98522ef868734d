/*
 * Builds the phone side menu list and turns row clicks into calls on the host activity, which must
 * implement OnMenuSelectedListener. onActivityCreated adds rows to FTMenuAdapter in a fixed order,
 * and onMenuItemClicked maps positions back by hard-coded numbers, so the two must change
 * together. Clicks arrive both through onListItemClick and through the adapter's own position
 * callback, and both take the same path. Each handled click also logs an analytics event under
 * "PhoneMenu".
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.FTMenuAdapter;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

public class FTPhoneMenuFragment extends SherlockListFragment {

    private static final String TAG = "FTPhoneMenuFragment";

    OnMenuSelectedListener mListener;


    public void fireTrackerEvent(String label) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("PhoneMenu", "Click", label, 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast runs at attach time, so a host activity without the interface is rejected
            // at once with a clearer message instead of failing on the first click.
            mListener = (OnMenuSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMenuSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wrapping the activity in the dark app theme makes the menu inflate dark whatever theme
        // the activity uses.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_TWPublishing_Dark);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        return localInflater.inflate(R.layout.ft_phone_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FTMenuAdapter menuAdapter = new FTMenuAdapter(getActivity());
        menuAdapter.setOnMenuAdapterListener(new FTMenuAdapter.OnMenuAdapterListener() {
            @Override
            public void onPositionClicked(int position) {
                onMenuItemClicked(position);
            }
        });


        // The resulting positions are 0 home, 1 divider, 2 to 7 the six categories, 8 divider, 9
        // newspaper, 10 archive, 11 settings and 12 footer.
        menuAdapter.addHomeItem();
        menuAdapter.addDividerItem();
        menuAdapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "POLITICS"));
        menuAdapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "BUSINESS"));
        menuAdapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "CURRENT AFFAIRS"));
        menuAdapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "ART & LIVING"));
        menuAdapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "INNOVATION"));
        menuAdapter.addCategoryItem(new FTLiveNewsPackage(getActivity(), "EDUCATION"));

        menuAdapter.addDividerItem();
        menuAdapter.addButtonItem("NEWSPAPER");
        menuAdapter.addButtonItem("ARCHIVE");
        menuAdapter.addButtonItem("SETTINGS");


        menuAdapter.addEmptyFooter();


        setListAdapter(menuAdapter);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        onMenuItemClicked(position);
    }

    private void onMenuItemClicked(int position) {
        Log.e(TAG,"list click "+position);
        // The dividers, the footer and any other position (1, 8, 12) fall through every branch and
        // do nothing.
        if(position==0) {
            fireTrackerEvent("Home");
            mListener.openLiveNewsHomeFragment();
        }else if(position>=2&&position<=7) {
            // Positions 2 to 7 are the six category rows; the package the adapter returns for the
            // row supplies both the analytics label and the category to open.
            FTLiveNewsPackage package1 = ((FTMenuAdapter)getListAdapter()).getCategoryForPosition(position);

            fireTrackerEvent(package1.getPackageName());
            mListener.openLiveNewsCategory(package1);
        }else if(position==9) {
            fireTrackerEvent("Newspaper");
            mListener.openReplicaReader();
        }else if(position==10) {
            fireTrackerEvent("Archive");
            mListener.openArchive();
        }else if(position==11) {
            fireTrackerEvent("Settings");
            mListener.openSettings();
        }

    }


    public interface OnMenuSelectedListener {
        public void openLiveNewsHomeFragment();
        public void openLiveNewsCategory(FTLiveNewsPackage newsPackage);
        public void openReplicaReader();
        public void openArchive();
        public void openSettings();
    }
}
