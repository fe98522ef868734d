/*
 * Customises the dynamic header for the replica reader. Category labels are uppercased, given
 * active or inactive header backgrounds and sized to their text, and separators are plain white
 * bars. The space left for categories is worked out from the screen width. Each method overrides a
 * hook of TWHeaderDynamicFragment and draws into the header views found after the parent builds
 * the layout.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.ui.hybrid.TWHeaderDynamicFragment;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.TWDefaultSpinner;

public class FTReplicaHeaderBarFragment extends TWHeaderDynamicFragment {

    private static final String TAG = "FTReplicaHeaderBarFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates to_header_dynamic_layout and sets every header field, the supplements
        // button that createCategories shows included; linLayout and mSpinnerMore are filled here.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        linLayout = ((LinearLayout) root.findViewById(R.id.catLayout));
        mSpinnerMore = (TWDefaultSpinner) root.findViewById(R.id.spinnerMore);

        return root;
    }

    @Override
    protected void setupBackground(TextView textView, boolean active) {
        // Empty labels are left untouched.
        if (textView.getText().length() != 0) {
            String textviewText = textView.getText().toString();

            textView.setText(textviewText.toUpperCase());

            String text = FTTileCategoryMapper.getIdentiferForDisplayName(textviewText);

            if(text!=null) {
                text = text.toLowerCase();
            }
            // setBackground exists only from Jelly Bean on, so older versions use
            // setBackgroundDrawable.
            if (TWUtils.hasJellyBean()) {
                if (active) {
                        textView.setBackground(getResources().getDrawable(R.drawable.ft_header_active));

                } else {
                        textView.setBackground(getResources().getDrawable(R.drawable.ft_header));
                }
            } else {

                    if (active) {
                        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.ft_header_active));
                    } else {
                        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.ft_header));
                    }

            }

            // Width is the measured width of the uppercased text plus 25 pixels on each side, so
            // text measuring 100 px gets a 150 px label. The height from the existing layout
            // params is kept.
            int padding = 25;
            TextPaint paint = textView.getPaint();
            float len = paint.measureText(textView.getText().toString());
            int width = (int)len;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();

            width += (padding * 2);


            textView.setLayoutParams(new LinearLayout.LayoutParams(width, params.height));
            // Only a bottom padding of 5 px is set; horizontal room comes from the extra width.
            textView.setPadding(0, 0, 0, 5);
        }
    }

    @Override
    protected void addEmptyDivider(){
        TextView myTextView = new TextView(getActivity());

        // Builds a white separator 2 by 40 pixels, with no text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, 40);
        myTextView.setLayoutParams(params);
        myTextView.setBackgroundColor(getResources().getColor(android.R.color.white));
        myTextView.setGravity(Gravity.CENTER_VERTICAL);
        myTextView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
        Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
        myTextView.setTypeface(tf, R.style.SectionTextviewStyle);
        linLayout.addView(myTextView);
    }

    @Override
    protected void addDivider(String text) {
        addEmptyDivider();
    }


    @Override
    protected int spaceLeft() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;

        // A fixed 220-pixel allowance for the more button, given in raw pixels, not dp.
        int moreButtonWidth = 220;

        // A 1280-pixel-wide screen with categoriesWidth 600 leaves 460; the result goes negative
        // when the categories are wider than the space.
        return (int)(screenWidth - moreButtonWidth - categoriesWidth);
    }
}
