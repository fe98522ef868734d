/*
 * Builds a navigation menu list from five kinds of rows, shown in the order the add methods are
 * called: a home label, category buttons backed by a live news package, text buttons, dividers and
 * an empty footer. Each add method wraps its data in an FTMenuObject tagged with a view type and
 * notifies the list. getView then reads that tag to pick a per-type builder, which inflates a
 * layout only when no recycled view is passed in. Button and category clicks report their position
 * to the listener given to setOnMenuAdapterListener, and getCategoryForPosition maps a position
 * back to its package.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.ArrayList;

public class FTMenuAdapter extends BaseAdapter {

    /**
     * Ids must stay in the range 0 to TYPE_MAX_COUNT - 1, because the list reuses a recycled view
     * only for rows with the same id and sizes its recycling pools from getViewTypeCount.
     */
    private static final int TYPE_BUTTON = 0;
    private static final int TYPE_HOME = 1;
    private static final int TYPE_CATEGORY = 2;
    private static final int TYPE_DIVIDER = 3;
    private static final int TYPE_EMPTY = 4;
    /**
     * Derived from the highest id, so it is 4 + 1 = 5, one slot per type; a type added above
     * TYPE_EMPTY must change this line too.
     */
    private static final int TYPE_MAX_COUNT = TYPE_EMPTY + 1;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ArrayList<FTMenuObject> menuObjects;
    /**
     * Null until setOnMenuAdapterListener is called; button and category clicks call it directly,
     * so it has to be set before the menu can be tapped.
     */
    private OnMenuAdapterListener mListener;

    public void setOnMenuAdapterListener(OnMenuAdapterListener listener) {
        mListener = listener;
    }

    public interface OnMenuAdapterListener {
        public void onPositionClicked(int position);
    }

    public FTMenuAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuObjects = new ArrayList<FTMenuObject>();
    }

    public void addDividerItem() {
        FTMenuObject menuObject = new FTMenuObject(TYPE_DIVIDER);
        menuObjects.add(menuObject);

        // Each add appends to the end and refreshes the attached list at once, so the menu shows
        // rows in the order of these calls.
        notifyDataSetChanged();
    }

    public void addHomeItem() {
        FTMenuObject menuObject = new FTMenuObject(TYPE_HOME, "HOME");
        menuObjects.add(menuObject);

        notifyDataSetChanged();
    }

    public void addCategoryItem(FTLiveNewsPackage liveNewspackage) {
        FTMenuObject menuObject = new FTMenuObject(TYPE_CATEGORY, liveNewspackage);
        menuObjects.add(menuObject);

        notifyDataSetChanged();
    }

    public void addButtonItem(String text) {
        FTMenuObject menuObject = new FTMenuObject(TYPE_BUTTON, text);
        menuObjects.add(menuObject);

        notifyDataSetChanged();
    }

    public void addEmptyFooter() {
        FTMenuObject menuObject = new FTMenuObject(TYPE_EMPTY);
        menuObjects.add(menuObject);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menuObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return menuObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the list gets no stable per-row identity from this adapter.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The tag stored when the row was added decides both the builder in getView and which
        // recycled views the list hands back, so a builder can assume convertView was inflated
        // from its own layout.
        FTMenuObject menuObject = (FTMenuObject) getItem(position);
        return menuObject.getViewType();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        View result;
        switch (type) {
            case TYPE_BUTTON:
                result = getButtonView(position, convertView, parent);
                break;
            case TYPE_HOME:
                result = getHomeView(position, convertView, parent);
                break;
            case TYPE_CATEGORY:
                result = getCategoryView(position, convertView, parent);
                break;
            case TYPE_DIVIDER:
                result = getDividerView(position, convertView, parent);
                break;
            case TYPE_EMPTY:
                result = getEmptyFooterView(position, convertView, parent);
                break;
            default:
                throw new IllegalStateException("Invalid view type ID " + getItemViewType(position));
        }

        return result;
    }

    @Override
    public boolean isEnabled(int position) {
        // Divider and footer rows are neither clickable nor selectable; home, button and category
        // rows stay enabled.
        return !(this.getItemViewType(position) == TYPE_DIVIDER)
                && !(this.getItemViewType(position) == TYPE_EMPTY);
    }

    private View getButtonView(final int position, View convertView, ViewGroup parent) {
        View result = convertView;

        if (convertView == null) {
            result = mInflater.inflate(R.layout.ft_menu_button_cell, parent, false);
        }

        FTMenuObject menuObject = (FTMenuObject) getItem(position);
        Button btn = (Button) result.findViewById(R.id.btnGreyMenu);
        // Text comes from addButtonItem and must be non-null, since it is lowercased below to find
        // the icon.
        btn.setText(menuObject.getText());
        Typeface tf = Typefaces.get(mContext, "fonts/FlandersArtSans-Regular.otf");
        btn.setTypeface(tf);

        // A new listener is attached on every bind, replacing the one on a recycled button, so a
        // click always reports the position this row is showing now.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPositionClicked(position);
            }
        });

        Resources resources = mContext.getResources();
        // The drawable name is built from the lowercased text, e.g. "Settings" gives
        // ft_settings_icon; getIdentifier returns 0 when no such drawable exists.
        int imageResource = resources.getIdentifier(
                "ft_" + menuObject.getText().toLowerCase() + "_icon",
                "drawable",
                mContext.getPackageName());

        if (imageResource != 0) {
            btn.setCompoundDrawablesWithIntrinsicBounds(resources
                    .getDrawable(imageResource), null, null, null);
        }

        return result;
    }

    private View getCategoryView(final int position, View convertView, ViewGroup parent) {
        View result = convertView;

        if (convertView == null) {
            result = mInflater.inflate(R.layout.ft_menu_category_cell, parent, false);
        }

        FTMenuObject menuObject = (FTMenuObject) getItem(position);
        Button btn = (Button) result.findViewById(R.id.btnCategoryMenu);
        // Category rows show the package's name; the package comes from addCategoryItem and must
        // be non-null here.
        btn.setText(menuObject.getLiveNewspackage().getPackageName());
        Typeface tf = Typefaces.get(mContext, "fonts/FlandersArtSans-Regular.otf");
        btn.setTypeface(tf);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPositionClicked(position);
            }
        });

        Resources resources = mContext.getResources();
        // setBackground exists only from Jelly Bean on, so older releases use
        // setBackgroundDrawable to apply the same drawable.
        if(TWUtils.hasJellyBean()) {
            btn.setBackground(resources.getDrawable(R.drawable.ft_phone_menu_category));
        } else {
            btn.setBackgroundDrawable(resources.getDrawable(R.drawable.ft_phone_menu_category));
        }

        return result;
    }

    /**
     * Footer and divider rows hold no data, so the same inflated layout is returned for every
     * position.
     */
    private View getEmptyFooterView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        if (convertView == null) {
            result = mInflater.inflate(R.layout.ft_menu_empty_cell, parent, false);
        }

        return result;
    }

    private View getHomeView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        if (convertView == null) {
            result = mInflater.inflate(R.layout.ft_menu_home_cell, parent, false);
        }

        FTMenuObject menuObject = (FTMenuObject) getItem(position);
        TextView txtMenuHome = (TextView) result.findViewById(R.id.txtMenuHome);
        txtMenuHome.setText(menuObject.getText());
        Typeface tf = Typefaces.get(mContext, "fonts/FlandersArtSans-Regular.otf");
        txtMenuHome.setTypeface(tf);

        return result;
    }

    private View getDividerView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        if (convertView == null) {
            result = mInflater.inflate(R.layout.ft_menu_divider_cell, parent, false);
        }

        return result;
    }

    /**
     * Only category rows carry a package, so this returns null for home, button, divider and
     * footer positions.
     */
    public FTLiveNewsPackage getCategoryForPosition(int position) {
        return menuObjects.get(position).getLiveNewspackage();
    }

    /**
     * Immutable per-row record; each constructor fills the fields its row type needs and leaves
     * the others null.
     */
    private class FTMenuObject {

        private final int viewType;
        private final String text;
        private final FTLiveNewsPackage liveNewspackage;

        public FTMenuObject(int viewType) {
            this.viewType = viewType;
            this.text = null;
            this.liveNewspackage = null;
        }

        public FTMenuObject(int viewType, String text) {
            this.viewType = viewType;
            this.text = text;
            this.liveNewspackage = null;
        }

        public FTMenuObject(int viewType, FTLiveNewsPackage liveNewsPackage) {
            this.viewType = viewType;
            this.text = null;
            this.liveNewspackage = liveNewsPackage;
        }

        public int getViewType() {
            return viewType;
        }

        public String getText() {
            return text;
        }

        public FTLiveNewsPackage getLiveNewspackage() {
            return liveNewspackage;
        }

    }

}
