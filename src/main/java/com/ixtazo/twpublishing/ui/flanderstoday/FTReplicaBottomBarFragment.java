/*
 * Builds the replica reader's bottom bar: a row of numbered page labels separated by thin
 * dividers, plus a button that switches page mode. createViews rebuilds the row from the page list
 * of the host TWHybridReaderActivity. Selection lives only in each label's selected state and is
 * matched by the label's text. Label taps and the mode button report to the host activity through
 * OnReplicaBottomListener, and updateForOrientation decides whether the mode button is visible.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.hybrid.TWBottomBarFragment;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.List;

public class FTReplicaBottomBarFragment extends TWBottomBarFragment {

    private static final String TAG = "DSBottomBarFragment";

    private List<PublicationPage> mPublicationPagesList;

    private LinearLayout mBottomLayout;

    private OnReplicaBottomListener mListener;

    private ImageButton btnSwitchPageMode;

    private boolean mBarIsSetup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_flanderstoday_replica_bottom, null);

        mBottomLayout = ((LinearLayout) root.findViewById(R.id.bottomLayout));
        btnSwitchPageMode = (ImageButton)root.findViewById(R.id.btnSwitchPageMode);
        btnSwitchPageMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null) {
                    mListener.switchPageMode();
                }
            }
        });
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at attach with a clear message when the host activity does not implement
            // OnReplicaBottomListener.
            mListener = (OnReplicaBottomListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnReplicaBottomListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void createViews() {
        Log.e(TAG,"bottom create views "+mBarIsSetup);
        // Clearing first makes repeated calls safe; without it each call would append a second set
        // of labels.
        mBottomLayout.removeAllViews();

        int numberOfPages = 0;
        // The host activity must be a TWHybridReaderActivity; any other activity throws
        // ClassCastException here.
        mPublicationPagesList = ((TWHybridReaderActivity)getActivity()).getPublicationPagesList();
        int contentPackageId = ((int)((TWHybridReaderActivity)getActivity()).getContentPackage().getContentPackageID());
        boolean supplementsAvailable = PublicationHelper.supplementsAvailable(contentPackageId, getActivity());
        // With a null page list the bar stays empty and no label is selected.
        if (mPublicationPagesList != null) {
            numberOfPages = mPublicationPagesList.size();

            // Supplements style 2 with supplements present adds one more label after the pages,
            // numbered like a page, so 3 pages give labels 1, 2, 3 and 4.
            if(TWAppManager.getSupplementsStyle(getActivity())==2&&supplementsAvailable) {
                numberOfPages += 1; //add A button if supplements are available
            }

            // Dividers go only between labels, so n labels make 2n - 1 children; 4 labels give 7.
            for (int i = 0; i < numberOfPages; i++) {
                String pageNumberText = "" + (i + 1);

                addTextViewWithText(pageNumberText);
                if (i != (numberOfPages -1)) {
                    addEmptyDivider();
                }
            }


            // Position 0 selects the label "1".
            updateSelectedPosition(0);
        }

        mBottomLayout.postInvalidate();
    }

    public void showReplicaSwitchButton(boolean show) {
        // The button is null until onCreateView has run, so a call before then does nothing.
        if(btnSwitchPageMode!=null) {
            btnSwitchPageMode.setVisibility(show ? View.VISIBLE : View.GONE);
            btnSwitchPageMode.invalidate();

            updatePageModeButton(TWPreferencesHelper.getReplicaPageMode(getActivity()));
        }
    }

    @Override
    public void updatePageModeButton(int pageMode) {
        // In single-page mode the button shows the double-page image; in any other mode it shows
        // the single-page image.
        btnSwitchPageMode.setImageDrawable(pageMode == TWPreferencesHelper.REPLICA_PAGE_MODE_SINGLE ? getResources().getDrawable(R.drawable.replica_bottom_doublepage) : getResources().getDrawable(R.drawable.replica_bottom_singlepage));
        btnSwitchPageMode.invalidate();
    }

    /**
     * The separator is a 2-pixel-wide white TextView with no text, so it never matches a page
     * number in updateSelectedPosition. Because it is a TextView, the casts over all children stay
     * valid.
     */
    protected void addEmptyDivider(){
        TextView myTextView = new TextView(getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, (int)TWUtils.convertDpToPixel(7, getActivity()), 0, (int)TWUtils.convertDpToPixel(7, getActivity()));
        myTextView.setLayoutParams(params);
        myTextView.setBackgroundColor(getResources().getColor(android.R.color.white));
        myTextView.setGravity(Gravity.CENTER_VERTICAL);
        myTextView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
        Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
        myTextView.setTypeface(tf, R.style.SectionTextviewStyle);
        mBottomLayout.addView(myTextView);
    }

    protected void addTextViewWithText(String text) {
        TextView myTextView = new TextView(getActivity());

        // Page labels are digits, so the uppercase option leaves them unchanged.
        myTextView.setText(TWAppManager.isReplicaCategoryUppercase(getActivity()) ? text.toUpperCase() : text);
        myTextView.setGravity(Gravity.CENTER);

        myTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label that is already selected does nothing. Otherwise every child
                // is cleared, this label is selected, and its number is turned back into a
                // zero-based page, so label "3" reports page 2.
                if (!((TextView) v).isSelected()) {
                    unSelectedAllCategories();
                    v.setSelected(true);

                    String position = ((TextView) v).getText().toString();

                    int pos = Integer.valueOf(position);

                    Log.d(TAG,"mListener "+mListener);
                    if(mListener!=null) {
                        mListener.onBottomPageClicked(pos - 1);
                    }
                }
            }
        });

        myTextView.setTextAppearance(getActivity(), R.style.ReplicaBottomTextViewStyle);

        Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
        myTextView.setTypeface(tf, R.style.ReplicaBottomTextViewStyle);
        myTextView.setTypeface(tf);
        mBottomLayout.addView(myTextView);

        // Each label is 44 dp wide and as tall as the bar, with the left margin the app uses for
        // header items.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) TWUtils.convertDpToPixel(44, getActivity()), LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(TWAppManager.getHeaderLeftMargin(getActivity()), 0, 0, 0);
        myTextView.setLayoutParams(params);
    }


    public void unSelectedAllCategories(){
        Log.e(TAG,"UNSELECT ALL PAGES!!");
        // The cast to TextView holds for every child because labels and dividers are both
        // TextViews.
        for(int i = 0; i < mBottomLayout.getChildCount(); i++){
            ((TextView)mBottomLayout.getChildAt(i)).setSelected(false);
        }
    }

    @Override
    public void updateSelectedPosition(int position) {
        Log.d(TAG,"BOTTOM updateSelectedPosition "+position);
        for (int i = 0; i < mBottomLayout.getChildCount(); i++) {
            TextView barView = ((TextView)mBottomLayout.getChildAt(i));

            // Matching goes by text instead of index because dividers sit between labels; position
            // 2 selects label "3", which is child index 4.
            if(barView.getText().toString().equalsIgnoreCase(""+(position+1))) {
                barView.setSelected(true);
            }else{
                barView.setSelected(false);
            }
        }
    }

    @Override
    public void updateForOrientation(int orientation) {
        // Only landscape can show the button, and only when the app enables it there; portrait
        // always hides it.
        if(orientation== Configuration.ORIENTATION_LANDSCAPE) {
            showReplicaSwitchButton(TWAppManager.isReplicaSpreadSwitchButtonAvailable(getActivity()));
        }else{
            showReplicaSwitchButton(false);
        }
    }

    public interface OnReplicaBottomListener {
        public void onBottomPageClicked(int pagePosition);
        public void switchPageMode();
    }
}
