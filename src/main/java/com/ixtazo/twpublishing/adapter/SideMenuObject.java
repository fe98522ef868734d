package com.ixtazo.twpublishing.adapter;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.util.List;

/**
 * A container used by adapter to show correct rows in the menu layout.
 */
public class SideMenuObject {

    /**
     * Program action
     */
    public static enum Actions {
        ACTION_NONE,
        ACTION_TABLET,
        ACTION_PAPER,
        ACTION_URL,
        ACTION_PUBLICATION_PAGE
    }

    /**
     * Title of side menu object.
     */
    public String mTitle = null;

    /**
     * Image resource of side menu object.
     */
    public int mImage = -1;

    /**
     * An object is disabled when it is a header and clicking this object should not result in an action.
     */
    public boolean mDisabled = false;

    /**
     * Defines whether object is checked or not.
     */
    public boolean mChecked = false;

    /**
     * Url that is related to this object.
     */
    public String mUrl = null;

    /**
     * Id of publication page.
     */
    public int mPublicationPageId = -1;

    /**
     * Action that should be performed on this object.
     */
    public Actions mAction = Actions.ACTION_NONE;

    /**
     * Supplements related to this object.
     */
    public List<ContentPackagePublication> mSupplements = null;

    /**
     * Color of side menu object text
     */
    public List<Integer> mTextColor = null;

    /**
     * Color of side menu object background
     */
    public List<Integer> mBackgroundColor = null;

    /**
     * Number of active supplements, shown as a badge
     */
    public int mActiveSupplements = 0;

    /**
     * Headers use bold text and, unless mTextColor is set, white text.
     */
    public boolean isHeader;

    /**
     * When false the row shows the download icon. The url and page constructors set it true, and
     * since they leave mChecked false, those rows show no icon.
     */
    public boolean isDownloaded;

    public boolean openUrl;

    public boolean mOpenPageInNextGen;

    /**
     * Constructor for a header.
     *
     * @param title title of object
     */
    public SideMenuObject(String title) {
        // Header row: disabled, so not clickable, and without an icon because mImage stays -1.
        this();

        mTitle = title;
        mDisabled = true;
        isHeader = true;
    }

    /**
     * Constructor for an url side menu object.
     *
     * @param title title of object
     * @param url   to visit
     */
    public SideMenuObject(String title, String url) {
        // Url rows are enabled and unchecked, and show the subcategory icon.
        this();

        mTitle = title;
        mUrl = url;
        mAction = Actions.ACTION_URL;
        mImage = R.drawable.menu_subcategory_icon;
        isDownloaded = true;
    }

    /**
     * Constructor for page side menu object.
     *
     * @param title      title of object
     * @param pageNumber page number of object
     * @param textColor  text color of object
     */
    public SideMenuObject(String title, int pageNumber, List<Integer> textColor, List<Integer> backgroundColor) {
        // Each color list is read as [red, green, blue]; null keeps the default text color and
        // background. pageNumber is stored as mPublicationPageId.
        this();

        mTitle = title;
        mPublicationPageId = pageNumber;
        mAction = Actions.ACTION_PUBLICATION_PAGE;
        mTextColor = textColor;
        mBackgroundColor = backgroundColor;
        mImage = R.drawable.menu_subcategory_icon;
        isDownloaded = true;
    }

    /**
     * Constructor for a header.
     *
     * @param title    title of object
     * @param packages list of packages that should be shown under this header
     */
    public SideMenuObject(String title, List<ContentPackagePublication> packages, int activeSupplements) {
        // Supplement header: packages are drawn two per line under the title. activeSupplements
        // appears as a badge only when above zero, and packages may be null.
        this();

        mTitle = title;
        isHeader = true;
        mSupplements = packages;
        mDisabled = true;
        mActiveSupplements = activeSupplements;
    }

    /**
     * Constructor of default side menu object.
     *
     * @param title   title of object
     * @param resId   resource id of image
     * @param checked indicates whether object is checked or not
     * @param action  action that should be executed if object is applied (view)
     */
    public SideMenuObject(String title, int resId, boolean checked, boolean downloaded, boolean disabled, Actions action) {
        // The only constructor that can create a disabled row that is not a header. Unless given a
        // text color, such a row gets dark grey text.
        this();

        mTitle = title;
        mImage = resId;
        mChecked = checked;
        isDownloaded = downloaded;
        mAction = action;
        mDisabled = disabled;
    }

    /**
     * Constructor used by other constructors, it makes sure empty constructor is not available by default.
     */
    private SideMenuObject() {
    }
}
