package com.ixtazo.twpublishing.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Placeholder in the right panel of TWHomeActivity while startup runs; showRightFragment
 * replaces it with TWHomeOverlayInternetFragment.
 */
public class TWHomeOverlayFragment extends Fragment {

	public static TWHomeOverlayFragment newInstance() {
		return new TWHomeOverlayFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		ProgressBar progress = new ProgressBar(getActivity());
		root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return root;
	}
}
