/*
 * Base for the header fragments: it holds the header views that a subclass assigns when it creates
 * its view, and drives them for download progress, the switch button and category selection.
 * Progress and the switch button take turns, since showing progress hides the button.
 * createCategories, changeSwitchButtonImage, setupBackground, updatePageModeButton and
 * updateForOrientation are empty here for subclasses to fill.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.utils.Typefaces;

public class TWHeaderBaseFragment extends Fragment {

    protected LinearLayout linLayout;
    protected LinearLayout progressLayout;
    protected ProgressBar progressDownload;
    protected TextView txtProgressDownload;

    private static final String TAG = "TWHeaderBaseFragment";



    public void createCategories(TWDownloadHelper.DownloadMode downloadMode) {
    }


    /*
     * Public Methods
     */

    public void showDownloadProgress(boolean show)
    {
        if (show) {
            progressLayout.setVisibility(View.VISIBLE);
            // A maximum of 100 lets updateProgress pass a percentage straight through; hiding the
            // progress does not reset its value.
            progressDownload.setMax(100);
            btnSwitchNewspaper.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.GONE);
            btnSwitchNewspaper.setVisibility(View.VISIBLE);
        }
    }

    public void updateProgress(int progressPercentage) {
        // Hides the switch button on every update, even when showDownloadProgress was not called
        // first; a value of 42 shows "42%", and the value is not clamped here.
        btnSwitchNewspaper.setVisibility(View.GONE);
        progressDownload.setProgress(progressPercentage);
        txtProgressDownload.setText(progressPercentage+"%");
    }

    public void selectCategory(String cat) {
        Log.d(TAG, "selectCategory "+cat);
        for (int i=0; i<linLayout.getChildCount(); i++) {
            // Each child must be a TextView or the cast throws. The match ignores case, so
            // "nieuws" selects "Nieuws"; every matching label gets the selected style and font,
            // and all others get the unselected ones.
            TextView txtView = (TextView) linLayout.getChildAt(i);
            if (txtView.getText().toString().equalsIgnoreCase(cat)) {

                txtView.setTextAppearance(getActivity(), R.style.CategorySelectedTextViewStyle);
                Typeface typeFace = Typefaces.get(getActivity(), getActivity().getString(R.string.category_selected_font));
                txtView.setTypeface(typeFace);
                setupBackground(txtView,true);
            } else {
                txtView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
                Typeface typeFace = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
                txtView.setTypeface(typeFace);
                txtView.setSelected(false);
                setupBackground(txtView,false);
            }
        }

    }

    protected void setupBackground(TextView textView, boolean active) {
        // Hook for subclasses that style the category background
    }

    public void showSwitchButton(boolean show) {
        // Does nothing while the button has not been assigned, for example before the subclass
        // view exists; invalidate asks for a redraw after the visibility change.
        if (btnSwitchNewspaper != null) {
            if (show) {
                btnSwitchNewspaper.setVisibility(View.VISIBLE);
            } else {
                btnSwitchNewspaper.setVisibility(View.GONE);
            }

            btnSwitchNewspaper.invalidate();
        }
    }

    public void changeSwitchButtonImage(boolean showTo) {
    }

    public void unSelectedAllCategories() {

        Log.e(TAG, "UNSELECT ALL CATEGORIES!!");

        // Resets the style, unselected font and selected flag of every label, so a caller can then
        // mark a single label selected.
        for (int i=0; i<linLayout.getChildCount(); i++) {
            TextView txtView = (TextView) linLayout.getChildAt(i);
            txtView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);

            Typeface typeFace = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
            txtView.setTypeface(typeFace);

            txtView.setSelected(false);
        }
    }

    /*
     * Members
     */

    protected ImageButton btnSwitchNewspaper;

    public void updatePageModeButton(int pageMode) { }

    public void updateForOrientation(int orientation) { }
}
