package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.NBSupplementView;

/**
 * Adapter for side menu.
 */
public class SideMenuAdapter extends ArrayAdapter<SideMenuObject> {

    /**
     * Debugging tag
     */
    private static final String TAG = "SideMenuAdapter";

    /**
     * Listener to handle click of supplements
     */
    private SupplementClickListener mListener;

    /**
     * Layout inflater to inflate views
     */
    private final LayoutInflater mInflater;

    /**
     * Interface definition for a callback to be invoked when a supplement is clicked.
     */
    public interface SupplementClickListener {
        /**
         * Called whenever something has been clicked
         *
         * @param pckg package that is clicked
         */
        public void onSupplementClicked(ContentPackagePublication pckg);
    }

    /**
     * Set listener for supplement click events
     *
     * @param listener listener that should receive the events
     */
    public void setOnSupplementClickListener(SupplementClickListener listener) {
        mListener = listener;
    }

    /**
     * Basic constructor by instantiating the layout inflater
     *
     * @param context application context to retrieve resources
     */
    public SideMenuAdapter(Context context) {
        // getView is overridden and inflates the row itself, so ArrayAdapter's own inflation with
        // this layout is not used.
        super(context, R.layout.layout_row_icon_text);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Indicates whether a side menu item at a given position is enabled or cannot be clicked.
     *
     * @param position of element in list
     * @return true if element can be clicked, false otherwise
     */
    @Override
    public boolean isEnabled(int position) {
        // Rows with mDisabled set, which includes every header, cannot be clicked.
        SideMenuObject object = getItem(position);
        return !object.mDisabled;
    }

    /**
     * Get view of a particular side menu item.
     *
     * @param position    of element in list
     * @param convertView view to be converted to a side menu item
     * @param parent      parent view
     * @return side menu item view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SideMenuObject object = getItem(position);
        RowViewHolder holder;

        // Create view holder if not yet done
        if (convertView == null) {
            holder = new RowViewHolder();
            convertView = mInflater.inflate(R.layout.layout_row_icon_text, null);
            holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.layout);
            holder.mTextView = (TextView) convertView.findViewById(R.id.text);
            holder.mTextViewBadge = (TextView) convertView.findViewById(R.id.badge);
            holder.mImageViewIcon = (ImageView) convertView.findViewById(R.id.image);
            holder.mImageViewCheck = (ImageView) convertView.findViewById(R.id.check);
            holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.mContent =(LinearLayout) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder) convertView.getTag();
        }

        // A row may be recycled from another object, so every visible property below is set on
        // each bind, in both branches of each choice.
        final Typeface tf = Typefaces.get(getContext(), "fonts/MonitorConPro-Black.ttf");
        holder.mTextView.setTypeface(tf, object.isHeader ? Typeface.BOLD : Typeface.NORMAL);

        // Set title if any, else empty
        holder.mTextView.setText((object.mTitle != null) ? object.mTitle : "");
        // Disabled rows use 23sp text, all others 19sp.
        holder.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (object.mDisabled) ? 23 : 19);

        // Set image icon if any, else empty
        holder.mImageViewIcon.setImageResource((object.mImage > 0) ? object.mImage : android.R.color.transparent);
        holder.mImageViewIcon.setVisibility((object.mImage > 0) ? View.VISIBLE : View.GONE);

        // Set enabled depending on type of object
        holder.mLinearLayout.setEnabled(!object.mDisabled);

        // Colors are lists of red, green and blue in that order. They need at least three entries
        // in the 0–255 range Color.rgb expects, e.g. [255, 0, 0] gives red.
        if (object.mBackgroundColor != null) {
            // Get and set background color
            int red = object.mBackgroundColor.get(0);
            int green = object.mBackgroundColor.get(1);
            int blue = object.mBackgroundColor.get(2);

            int color = Color.rgb(red, green, blue);
            holder.mLinearLayout.setBackgroundColor(color);
        } else {
            // Set default background drawable
            holder.mLinearLayout.setBackgroundResource(R.drawable.selector_side_menu_list_element);
        }

        // Same three-entry list format as mBackgroundColor.
        if (object.mTextColor != null) {
            // Get and set text color
            int red = object.mTextColor.get(0);
            int green = object.mTextColor.get(1);
            int blue = object.mTextColor.get(2);

            int color = Color.rgb(red, green, blue);
            holder.mTextView.setTextColor(color);
        } else {
            // Headers are white, other disabled items dark grey, the rest white
            if(object.isHeader) {
                holder.mTextView.setTextColor(Color.WHITE);
            } else {
                if (object.mDisabled) {
                    holder.mTextView.setTextColor(Color.DKGRAY);
                } else {
                    holder.mTextView.setTextColor(Color.WHITE);
                }
            }
        }

        Log.d(TAG, "downloaded " + object.isDownloaded);

        // A row not downloaded shows the download icon, and a downloaded, checked row shows the
        // checkmark. A downloaded, unchecked row hides the icon, and disabled rows never show it.
        if (!object.isDownloaded) {
            holder.mImageViewCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.download_icon_cell_white));
        } else if(object.mChecked) {
            holder.mImageViewCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.checkmark_icon));
        }

        if (object.mDisabled) {
            holder.mImageViewCheck.setVisibility(View.GONE);
        } else {
            if (object.isDownloaded) {
                holder.mImageViewCheck.setVisibility((object.mChecked) ? View.VISIBLE : View.GONE);
            } else {
                holder.mImageViewCheck.setVisibility(View.VISIBLE);
            }
        }

        // The badge is hidden when the count is zero or negative.
        holder.mTextViewBadge.setText((object.mActiveSupplements > 0) ? ("" + object.mActiveSupplements) : "");
        holder.mTextViewBadge.setVisibility((object.mActiveSupplements > 0) ? View.VISIBLE : View.GONE);

        // Supplement views are rebuilt on every bind, so a recycled row drops the supplements of
        // its previous object. A null or empty list adds nothing.
        holder.mContent.removeAllViews();
        if (object.mSupplements != null) {
            LinearLayout wrapper = null;

            // Create new supplements
            for (int i = 0; i < object.mSupplements.size(); i++) {
                final ContentPackagePublication publication = object.mSupplements.get(i);

                // A new wrapper for every pair of supplements
                if (i % 2 == 0) {
                    wrapper = new LinearLayout(getContext());
                }

                final NBSupplementView supplementsView = new NBSupplementView(getContext(), false);
                supplementsView.setPublication(publication);
                // Weight 1 makes a pair share the wrapper width equally; a lone last item takes
                // the whole width.
                supplementsView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                supplementsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // setOnSupplementClickListener must have been called before a supplement
                        // can be clicked.
                        mListener.onSupplementClicked(publication);
                    }
                });

                wrapper.addView(supplementsView);

                if (i % 2 == 1 || i == (object.mSupplements.size() - 1)) {
                    holder.mContent.addView(wrapper);
                }
            }
        }

        return convertView;
    }

    /**
     * Static class used to improve performance when going to check use a view to its layout outlet. This pattern holds
     * a pointer to all the views within a layout and removes the need to perform any type of search function.
     */
    public static class RowViewHolder {
        public LinearLayout mLinearLayout;
        public TextView mTextView;
        public TextView mTextViewBadge;
        public ImageView mImageViewIcon;
        public ImageView mImageViewCheck;
        public ProgressBar mProgressBar;
        public LinearLayout mContent;
    }
}
