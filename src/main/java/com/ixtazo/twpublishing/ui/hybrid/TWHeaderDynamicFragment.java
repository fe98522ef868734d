/*
 * Builds the reader's top header. It inflates the header layout, shows or hides the live news,
 * supplement and page-mode buttons, and lays out the current publication's page categories as a
 * row of tappable text views. createCategories measures each category name against the width left
 * on screen, and names that do not fit go into a drop-down spinner instead; spaceLeft and
 * addTextViewWithText share the running categoriesWidth total. Taps in the row or the spinner are
 * passed to the hosting TWHybridReaderActivity, and selectCategory sets a flag so its own spinner
 * selections are not reported back. The download progress bar and the supplement badge are also
 * driven from here.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWSpinnerDropdownAdapter;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.TWDefaultSpinner;

import java.util.ArrayList;
import java.util.List;

public class TWHeaderDynamicFragment extends TWHeaderBaseFragment {

    private static final String TAG = "TWHeaderDynamicFragment";

    public static final String ACTION_UPDATE_SUPPLEMENTS_BUTTON_BADGE = "udpate_supplements_button_badge";

    private Button btnSupplement;
    private ImageButton btnSwitchPageMode;
    /**
     * Read once in onCreateView; spaceLeft reserves 50 px for the live news button when this is
     * true.
     */
    private boolean livenewsAvailable;
    /**
     * Starts false and is set true in createCategories once supplements exist; spaceLeft then
     * reserves 150 px for the supplement button, so it must be set before the category layout loop
     * runs.
     */
    private boolean supplementsAvailable;
    /**
     * Running total of measured width plus padding for each category added to the row, reset to 0
     * at the start of each createCategories pass.
     */
    protected float categoriesWidth;
    private ContentPackage mContentPackage;
    protected TWDefaultSpinner mSpinnerMore;
    /**
     * Overflow categories that did not fit in the row; rebuilt on each createCategories pass and
     * used as the spinner's data.
     */
    private ArrayList<TWSpinnerMenuItem> mMoreCategories;
    /**
     * Set by selectCategory just before it moves the spinner, so the next onItemSelected callback
     * is not reported to the activity as a user tap; the callback clears it again.
     */
    private boolean mSpinnerCategorySelected;
    private TextView mBtnSupplementBadge;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout is inflated with no parent, so its root layout params are not resolved
        // against the container.
        View mainView = inflater.inflate(R.layout.to_header_dynamic_layout, null);
        linLayout = (LinearLayout) mainView.findViewById(R.id.catLayout);
        btnSwitchNewspaper = (ImageButton) mainView.findViewById(R.id.btnSwitchNewspaper);

        btnSwitchPageMode = (ImageButton) mainView.findViewById(R.id.btnSwitchPageMode);

        progressLayout = (LinearLayout) mainView.findViewById(R.id.layoutHeaderProgress);
        progressDownload = (ProgressBar) mainView.findViewById(R.id.headerProgressDownload);
        txtProgressDownload = (TextView) mainView.findViewById(R.id.txtHeaderProgress);
        mSpinnerMore = (TWDefaultSpinner) mainView.findViewById(R.id.spinnerMore);
        mBtnSupplementBadge = (TextView) mainView.findViewById(R.id.btnSupplementBadge);

        livenewsAvailable = TWAppManager.isLiveNewsvailable(getActivity());
        ((ImageButton) mainView.findViewById(R.id.btnLiveNews)).setVisibility(livenewsAvailable ? View.VISIBLE : View.GONE);

        // The supplement button stays hidden until createCategories finds at least one PDF
        // supplement for the content package.
        supplementsAvailable = false;
        btnSupplement = (Button) mainView.findViewById(R.id.btnSupplement);
        btnSupplement.setVisibility(View.GONE);
        Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
        btnSupplement.setTypeface(tf);
        btnSupplement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TWHybridReaderActivity) getActivity()).openMainOrSupplements();
            }
        });
        // This runs last so btnSwitchPageMode is already assigned when its visibility and icon are
        // set.
        showReplicaSwitchButton(TWAppManager.isReplicaSpreadSwitchButtonAvailable(getActivity()));

        return mainView;
    }

    public void showReplicaSwitchButton(boolean show) {
        // The button only exists after onCreateView, so calls made earlier do nothing.
        if (btnSwitchPageMode != null) {
            btnSwitchPageMode.setVisibility(show ? View.VISIBLE : View.GONE);
            btnSwitchPageMode.invalidate();
            // Refreshes the icon from the stored page mode each time visibility changes.
            updatePageModeButton(TWPreferencesHelper.getReplicaPageMode(getActivity()));
        }
    }

    @Override
    public void updatePageModeButton(int pageMode) {
        if (btnSwitchPageMode != null) {
            // Shows icon_spread while the stored mode is single and icon_page for any other mode.
            btnSwitchPageMode.setImageDrawable(pageMode == TWPreferencesHelper.REPLICA_PAGE_MODE_SINGLE ? getResources().getDrawable(R.drawable.icon_spread) : getResources().getDrawable(R.drawable.icon_page));
            btnSwitchPageMode.invalidate();
        }
    }

    @Override
    public void updateForOrientation(int orientation) {
        // Portrait always hides the page-mode switch; landscape shows it only if the app setting
        // allows it.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showReplicaSwitchButton(TWAppManager.isReplicaSpreadSwitchButtonAvailable(getActivity()));
        } else {
            showReplicaSwitchButton(false);
        }
    }

    @Override
    public void createCategories(TWDownloadHelper.DownloadMode downloadMode) {
        if (((TWHybridReaderActivity) getActivity()) != null) {
            TWHybridReaderActivity activity = (TWHybridReaderActivity) getActivity();
            ContentPackagePublication publication = activity.getPublication();
            // A missing publication is treated as id 0, and the check below then skips all header
            // building.
            long publicationId = publication == null ? 0 : publication.getPublicationID();

            if (publicationId != 0) {
                mContentPackage = ((TWHybridReaderActivity) getActivity()).getContentPackage();
                if (mContentPackage != null) {
                    String publicationTitleFormat = ((TWHybridReaderActivity) getActivity()).getPublication().getPublicationTitleFormat();

                    boolean isMain = false;
                    // The header counts as the main edition when its type is "main" and it is
                    // either in position 1 or uses the "tabletoptimized" title format, compared
                    // case-insensitively.
                    if (((TWHybridReaderActivity) getActivity()).getPublication().getPublicationType().equalsIgnoreCase("main")
                            && (((TWHybridReaderActivity) getActivity()).getPublication().getPublicationPosition() == 1 || publicationTitleFormat.equalsIgnoreCase("tabletoptimized"))) {
                        isMain = true;
                    }

                    long contentPackageId = ((TWHybridReaderActivity) getActivity()).getContentPackage().getContentPackageID();
                    List<ContentPackagePublication> publications = PublicationHelper.getAllPdfSupplementsForContentPackageId(contentPackageId, getActivity());
                    if (publications != null && publications.size() > 0) {
                        supplementsAvailable = true;
                        btnSupplement.setVisibility(View.VISIBLE);
                        String supplementText = "";
                        // On the main edition the button is labelled for supplements and shows the
                        // unread badge; on a supplement it is labelled for the main edition and
                        // the badge is hidden. The click handler calls openMainOrSupplements
                        // either way.
                        if (isMain) {
                            supplementText = getResources().getString(R.string.reader_supplements);
                            updateSupplementsBadgeValue();
                        } else {
                            supplementText = getResources().getString(R.string.reader_main);
                            mBtnSupplementBadge.setVisibility(View.GONE);
                        }
                        btnSupplement.setText(TWAppManager.isReplicaCategoryUppercase(getActivity()) ? supplementText.toUpperCase() : supplementText);
                    }

                    // When categories are turned off the supplement button is still set up above,
                    // but the row and spinner are left unbuilt.
                    if (!TWAppManager.showCategoriesReader(getActivity())) {
                        mSpinnerMore.setVisibility(View.GONE);
                        return;
                    }

                    List<PublicationPage> pages = null;
                    if (downloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                        TWApplication application = ((TWApplication) getActivity().getApplicationContext());
                        String[] arguments = new String[]{String.valueOf(publicationId)};
                        // The query keeps this publication's pages whose category is not 'Ad'; the
                        // remaining arguments name PAGE_CATEGORY and MIN(PAGE_NUMBER), which reads
                        // as one page per category ordered by where each category first appears.
                        pages = application.daoSession.getPublicationPageDao().query("PUBLICATION_ID=? AND PAGE_CATEGORY != 'Ad'", arguments, "PAGE_CATEGORY", null, "MIN(PAGE_NUMBER)");

                    } else {
                        pages = ((TWHybridReaderActivity) getActivity()).getPublicationPagesList();
                    }

                    // Clearing the row and resetting the width total together keep spaceLeft
                    // consistent with the views actually shown.
                    linLayout.removeAllViews();
                    categoriesWidth = 0;

                    List<String> categories = new ArrayList<String>();
                    mMoreCategories = new ArrayList<TWSpinnerMenuItem>();
                    // Each page's raw category is mapped to a display name; duplicates and a fixed
                    // set of names, compared case-insensitively, are dropped, so categories keeps
                    // first-seen order with no repeats.
                    for (PublicationPage page : pages) {
                        String categoryName = PublicationPageHelper.mapPageCategory(getActivity(), page.getPageCategory(), mContentPackage);
                        if (!categories.contains(categoryName) && !categoryName.equalsIgnoreCase("ad") && !categoryName.equalsIgnoreCase("advertentie")
                                && !categoryName.equalsIgnoreCase("jobat") && !categoryName.equalsIgnoreCase("andere") && !categoryName.equalsIgnoreCase("seintjes")) {
                            categories.add(categoryName);
                        }
                    }

                    for (int i = 0; i < categories.size(); i++) {
                        String category = categories.get(i);
                        int categoryLenght = getLengthTextView(category);
                        // Worked case: with 500 px left, a 120 px category is added to the row;
                        // with 100 px left it goes to the spinner instead.
                        if (spaceLeft() > categoryLenght) {
                            if (i == 0) {
                                addEmptyDivider();
                            }
                            addTextViewWithText(category);
                            if ((i != pages.size() - 1)) {
                                addDivider(TWAppManager.getCategoryDividerText(getActivity()));
                            } else if (i == (pages.size() - 1)) {
                                addEmptyDivider();
                            }
                        } else {
                            // Not enough room left: move the previous category and this one into the "more" spinner
                            if (i > 0 && spaceLeft() < categoryLenght) {
                                TWSpinnerMenuItem lastCategory = new TWSpinnerMenuItem(categories.get(i - 1));
                                if (lastCategory != null) {
                                    boolean addCategory = true;
                                    if (mMoreCategories.size() > 0) {
                                        for (TWSpinnerMenuItem item : mMoreCategories) {
                                            if (item.getMenuName().equalsIgnoreCase(lastCategory.getMenuName())) {
                                                addCategory = false;
                                            }
                                        }
                                    }
                                    if (addCategory)
                                        mMoreCategories.add(lastCategory);
                                    removeCategory(lastCategory.getMenuName());
                                }
                            }
                            // The current category always goes to the spinner on this branch,
                            // after any moved predecessor.
                            mMoreCategories.add(new TWSpinnerMenuItem(category));
                        }
                    }
                    // The spinner is shown only when something overflowed; otherwise it is hidden.
                    if (mMoreCategories.size() > 0) {
                        mSpinnerMore.setVisibility(View.VISIBLE);
                        addMoreItemsToSpinner();
                    } else if (mSpinnerMore != null) {
                        mSpinnerMore.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Does nothing in this class; because it is protected, a subclass can override it to add
     * something at the start or end of the row.
     */
    protected void addEmptyDivider() {

    }

    /**
     * Returns the widest measured category, including padding, or 0 for an empty list.
     */
    private int getMaxLengthForCategories(List<String> categories) {
        int maxLength = 0;
        for (int i = 0; i < categories.size(); i++) {
            int length = getLengthTextView(categories.get(i));
            if (length > maxLength) {
                maxLength = length;
            }
        }
        return maxLength;
    }

    protected int spaceLeft() {
        // Worked case: with 1280 px screen width, supplements and live news both on, and 300 px of
        // categories already placed, the result is 1280 - 200 - 150 - 50 - 300 = 580. The result
        // can be negative.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        screenWidth -= 200;
        if (supplementsAvailable) {
            screenWidth -= 150;
        }
        if (livenewsAvailable) {
            screenWidth -= 50;
        }
        return (int) (screenWidth - categoriesWidth);


    }

    private void reloadSpinnerAdapter() {
        // Does nothing when there are no overflow items, so the spinner keeps whatever adapter it
        // had. A new adapter otherwise resets the spinner to its first item.
        if (mMoreCategories != null && mMoreCategories.size() > 0) {
            TWSpinnerDropdownAdapter adapter = new TWSpinnerDropdownAdapter(getActivity(), R.layout.spinner_item, mMoreCategories);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mSpinnerMore.setAdapter(adapter);
        }
    }

    private void addMoreItemsToSpinner() {
        reloadSpinnerAdapter();
        mSpinnerMore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Calls from selectCategory set the flag first, so only user choices reach
                // categoryClickedWithText; the flag is cleared on every callback.
                if (!mSpinnerCategorySelected) {
                    TWSpinnerMenuItem menuItem = (TWSpinnerMenuItem) parent.getItemAtPosition(pos);
                    ((TWHybridReaderActivity) getActivity()).categoryClickedWithText(menuItem.getMenuName());
                }
                mSpinnerCategorySelected = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Measures the text with the same style and font as a real category view, plus the configured
     * header padding, without adding the view to the layout, so createCategories can test the fit
     * before placing it.
     */
    private int getLengthTextView(String text) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
        Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
        textView.setTypeface(tf, R.style.SectionTextviewStyle);
        TextPaint textPaint = textView.getPaint();
        float len = textPaint.measureText(String.valueOf(textView.getText()));
        return (int) len + TWAppManager.getHeaderCategoryPadding(getActivity());
    }

    protected void addTextViewWithText(String text) {
        TextView textView = new TextView(getActivity());
        // The uppercase option changes only the shown text; the width check in createCategories
        // measured the name as given.
        textView.setText(TWAppManager.isReplicaCategoryUppercase(getActivity()) ? text.toUpperCase() : text);
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping a category that is already selected does nothing; otherwise every
                // category is cleared before the activity handles the tap.
                if (!((TextView) v).isSelected()) {
                    unSelectedAllCategories();
                    ((TWHybridReaderActivity) getActivity()).categoryClicked(v);
                }
            }
        });
        textView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
        Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
        textView.setTypeface(tf, R.style.SectionTextviewStyle);
        textView.setTypeface(tf);
        linLayout.addView(textView);
        TextPaint textPaint = textView.getPaint();
        float len = textPaint.measureText(String.valueOf(textView.getText()));
        // Worked case: with text 80 px wide and padding 30, categoriesWidth grows by 110 while the
        // view itself is 100 px wide, because the view gets the padding minus 10, clamped at 0.
        categoriesWidth += (int) len + TWAppManager.getHeaderCategoryPadding(getActivity());
        int widthParam = TWAppManager.getHeaderCategoryPadding(getActivity()) - 10;
        widthParam = widthParam < 0 ? 0 : widthParam;
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams((int) (widthParam + len), ViewGroup.LayoutParams.MATCH_PARENT);
        ((LinearLayout.LayoutParams) params).setMargins(TWAppManager.getHeaderLeftMargin(getActivity()), 0, 0, 0);
        textView.setLayoutParams(params);
        setupBackground(textView, false);
    }

    private void removeCategory(String text) {
        View viewToRemove = null;
        // Matches the text case-insensitively, and the last matching child wins; every child,
        // dividers included, is a TextView, so the cast holds.
        for (int i = 0; i < linLayout.getChildCount(); i++) {
            final TextView txtView = (TextView) linLayout.getChildAt(i);
            if (txtView.getText().toString().equalsIgnoreCase(text)) {
                viewToRemove = txtView;
            }
        }
        linLayout.removeView(viewToRemove);
    }


    protected void addDivider(String text) {
        TextView textView = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // An empty divider gets a 5 px left margin, a "/" divider gets 10 px on both sides, and
        // any other text keeps default margins.
        if (text.length() == 0) {
            layoutParams.setMargins(5, 0, 0, 0);
        } else {
            if (text.equals("/")) {
                layoutParams.setMargins(10, 0, 10, 0);
            }
        }
        textView.setLayoutParams(layoutParams);
        textView.setText(text);
        textView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
        Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
        textView.setTypeface(tf, R.style.SectionTextviewStyle);
        linLayout.addView(textView);
    }

    @Override
    public void showDownloadProgress(boolean visible) {
        if (visible) {
            progressLayout.setVisibility(View.VISIBLE);
            // Setting the maximum to 100 makes the values passed to updateProgress percentages,
            // which match the "%" label.
            progressDownload.setMax(100);
            btnSwitchNewspaper.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.GONE);
            btnSwitchNewspaper.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateProgress(int progress) {
        // The newspaper switch is hidden on every update, so it stays hidden even if progress
        // arrives without showDownloadProgress(true) first.
        btnSwitchNewspaper.setVisibility(View.GONE);
        progressDownload.setProgress(progress);
        txtProgressDownload.setText(progress + "%");
    }

    @Override
    public void unSelectedAllCategories() {
        super.unSelectedAllCategories();
        // Rebuilding the adapter moves the spinner back to its first item after the row is
        // cleared.
        reloadSpinnerAdapter();
    }

    @Override
    public void selectCategory(String category) {
        boolean moreSelected = false;
        // A category found in the overflow list is selected in the spinner with the flag set, so
        // the callback this triggers is not treated as a tap. A category that is not found resets
        // the spinner instead, and the base class then marks the row view.
        if (mMoreCategories != null && mMoreCategories.size() > 0) {
            for (TWSpinnerMenuItem menuItem : mMoreCategories) {
                if (menuItem.getMenuName().equalsIgnoreCase(category)) {
                    moreSelected = true;
                    mSpinnerCategorySelected = true;
                    int index = mMoreCategories.indexOf(menuItem);
                    mSpinnerMore.setSelection(index);
                }
            }
        }
        if (!moreSelected) {
            reloadSpinnerAdapter();
        }
        super.selectCategory(category);
    }

    protected void updateSupplementsBadgeValue() {
        // Only runs when the badge is enabled. It needs mContentPackage, which createCategories
        // sets before calling this. A count above zero is shown on the badge, and zero hides it.
        if (TWAppManager.showSupplementBadge(getActivity())) {
            int numberOfUnreadNonOptionalPublications = PublicationHelper.getUnreadAndNonOptionalSupplementsForContentPackageId(mContentPackage.getContentPackageID(), getActivity());
            if (mBtnSupplementBadge != null) {
                if (numberOfUnreadNonOptionalPublications > 0) {
                    mBtnSupplementBadge.setText(String.valueOf(numberOfUnreadNonOptionalPublications));
                    mBtnSupplementBadge.setVisibility(View.VISIBLE);
                } else {
                    mBtnSupplementBadge.setVisibility(View.GONE);
                }
            }
        }
    }

}
