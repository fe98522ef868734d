/*
 * Shows the phone home screen. The layout is inflated into a static field that all instances
 * share, and later onCreateView calls detach that view and return it again. Each creation records
 * a page view, and update() is passed on to the live news grid fragment found in the child
 * fragment manager.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

public class FTPhoneHomeFragment extends SherlockFragment {

    private static final String TAG = "FTPhoneHomeFragment";

    private FTLiveNewsGridFragment mLiveNewsGridFragment;

    /**
     * Static, so a new fragment instance reuses the view an earlier instance built.
     */
    private static View view;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so it is removed from its old container before being
        // returned again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }

        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("PhoneHome");

        try {
            view = inflater.inflate(R.layout.ft_phone_home_layout, container, false);

            mLiveNewsGridFragment = (FTLiveNewsGridFragment)getChildFragmentManager().findFragmentById(R.id.ftLiveNewsFragment);
        } catch (InflateException e) {
        /* view is already there, just return it as it is */
        }

        return view;
    }


    public void update() {
        Log.d(TAG,"home fragment update "+mLiveNewsGridFragment);
        if(mLiveNewsGridFragment!=null) {
            mLiveNewsGridFragment.update();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);




    }
}
