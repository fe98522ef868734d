/*
 * Builds the reader's header bar: a row of tappable section labels, a download progress area and a
 * newspaper switch button. onCreateView stores the views in fields inherited from
 * TWHeaderBaseFragment, so the base class's progress and selection methods work only after the
 * view exists. createCategories refills the row from one of four fixed label arrays, chosen by the
 * hosting TWHybridReaderActivity's package format and the download mode, and appends a supplements
 * label when there are any.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.ArrayList;

public class TWHeaderBarFragment extends TWHeaderBaseFragment {

    private static final String TAG = "DSHeaderBarFragment";

    /**
     * The weekend and daily sets differ only in their sixth label, the PDF sets move Regio to
     * fourth place, and the weekend PDF set holds just five labels.
     */
    String[] weekendCategories = {"Vooraan", "Nieuws", "Opinie", "Sport", "Economie", "Cultuur", "Regio"};
    String[] weekCategories = {"Vooraan", "Nieuws", "Opinie", "Sport", "Economie", "DS2", "Regio"};
    String[] weekPdfCategories = {"Vooraan", "Nieuws", "Opinie", "Regio", "Sport", "Economie", "DS2"};
    String[] weekendPdfCategories = {"Vooraan", "Nieuws", "Opinie", "Regio", "Sport"};


    /**
     * Sends an analytics event with category "Open-Menu", action "Click", the given string as
     * label and value 0.
     */
    public void fireTrackerEvent(String s) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Open-Menu","Click",s,0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent; each view found here goes into a shared base-class field read
        // by the progress, switch and selection methods.
        View view = inflater.inflate(R.layout.to_header_layout, null);
        linLayout = (LinearLayout)view.findViewById(R.id.catLayout);
        progressLayout = (LinearLayout)view.findViewById(R.id.layoutHeaderProgress);
        btnSwitchNewspaper = (ImageButton)view.findViewById(R.id.btnSwitchNewspaper);

        progressDownload = (ProgressBar)view.findViewById(R.id.headerProgressDownload);
        txtProgressDownload = (TextView)view.findViewById(R.id.txtHeaderProgress);

        // show or hide live news button
        if (!TWAppManager.isLiveNewsvailable(getActivity())) {
            // Hide the button
            view.findViewById(R.id.btnLiveNews).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void createCategories(TWDownloadHelper.DownloadMode downloadMode) {
        // Clearing first lets a repeat call after a mode change rebuild the row instead of
        // appending duplicate labels.
        linLayout.removeAllViews();

        String contentPackageFormat = ((TWHybridReaderActivity)getActivity()).getContentpackageFormat();

        // The format match ignores case, and a format other than weekend or daily adds no fixed
        // labels, though the supplements label can still appear; weekend in PDF mode gives five
        // labels, plus Bijlagen if supplements exist.
        if (contentPackageFormat.equalsIgnoreCase("weekend")) {
            if (downloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {

                // PDF
                for (int i=0; i<weekendPdfCategories.length; i++) {
                    addTextViewWithText(weekendPdfCategories[i]);
                }
            } else {
                for (int i=0; i<weekendCategories.length; i++) {
                    addTextViewWithText(weekendCategories[i]);
                }
            }
        } else if (contentPackageFormat.equalsIgnoreCase("daily")) {
            if (downloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {

                // PDF
                for (int i=0; i<weekPdfCategories.length; i++) {
                    addTextViewWithText(weekPdfCategories[i]);
                }
            } else {
                for (int i=0; i<weekCategories.length; i++) {
                    addTextViewWithText(weekCategories[i]);
                }
            }
        }

        // check if we must add supplements now
        ContentPackage currentContentPackage = ((TWHybridReaderActivity)getActivity()).getContentPackage();
        // The flag is true in every mode except PDF, so the supplement lookup follows the download
        // mode just as the fixed labels do.
        ArrayList<ContentPackagePublication> publicationsList = PublicationHelper.supplementPublicationsForContentPackage(currentContentPackage, (downloadMode != TWDownloadHelper.DownloadMode.DownloadModePDF));
        if (publicationsList != null && publicationsList.size() > 0) {
            addTextViewWithText("Bijlagen");
        }
    }


    /*
     * Private Methods
     */

    private void addTextViewWithText(String text) {

        TextView textView = new TextView(this.getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // A 10-pixel left margin spaces each label from the previous one; the label fills the row
        // height and is centred vertically.
        layoutParams.setMargins(10, 0, 0, 0);
        textView.setLayoutParams(layoutParams);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing every label first and marking the tapped one last leaves only the
                // tapped label selected, with the activity told in between.
                unSelectedAllCategories();
                ((TWHybridReaderActivity) getActivity()).categoryClicked(v);
                v.setSelected(true);
            }
        });

        textView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);

        // Set after the text appearance so this font file is the one shown, not a font the style
        // may apply.
        Typeface typeFace = Typefaces.get(getActivity(), "fonts/EscrowCond-Roman.ttf");
        textView.setTypeface(typeFace);

        linLayout.addView(textView);
    }

    @Override
    public void changeSwitchButtonImage(boolean showTo) {

        // True shows the switch-to-PDF drawable, false the switch-to-tablet drawable.
        if (showTo) {
            btnSwitchNewspaper.setImageDrawable(getResources().getDrawable(R.drawable.button_switchpdf_background));
        } else {
            btnSwitchNewspaper.setImageDrawable(getResources().getDrawable(R.drawable.button_switchtablet_background));
        }
    }
}
