/*
 * Shows the newest live-news package by placing a reader fragment into this fragment's own
 * container. Once the activity exists, it looks up the latest live-news content package and its
 * tablet-optimized publication. It then replaces the container's content with an HtmlFragment that
 * shows neither a cover nor a download button.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;

public class FTLiveNewsCategoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_fragment_container, null);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because it goes through the activity's fragment
        // manager, which needs the inflated fragment_container in place.
        setupReaderFragment();
    }

    public void setupReaderFragment(){
        ContentPackage latestCp = ContentPackageHelper.latestLiveNewsContentPackage(getActivity());
        // A stored live-news package is required here; its id is narrowed to int before use.
        int latestCpId = (int) latestCp.getContentPackageID();
        int publicationId = PublicationHelper.getTabletOptimizedPublicationIdForContentPackage(getActivity(), latestCpId);
        Bundle args = new Bundle();
        args.putBoolean("showCover",false);
        args.putInt("contentPackageId", latestCpId);
        args.putInt("publicationId", publicationId);
        args.putBoolean("showDownloadButton",false);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        HtmlFragment readerFragment =  new HtmlFragment();
        readerFragment.setArguments(args);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replacing rather than adding keeps a single reader in the container when setup runs
        // again.
        transaction.replace(R.id.fragment_container, readerFragment,"test");
        transaction.commit();


    }
}
