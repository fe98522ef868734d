/*
 * Side menu with four fixed buttons (home, archive, region, settings) above a list that is rebuilt
 * from the current content package, its profiles and its HTML links. The setters store their value
 * and rebuild the list only once onResume has created the adapter. Before that point, the
 * setupAdapter call in onResume picks the stored values up. Taps on buttons, list rows and
 * supplements are passed on to the SideMenuActionListener, and each one is dropped while no
 * listener is set.
 */
package com.ixtazo.twpublishing.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.SideMenuAdapter;
import com.ixtazo.twpublishing.adapter.SideMenuObject;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.model.ProfilesByType;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.List;

/**
 * Implements SupplementClickListener so the adapter can report supplement taps; setupAdapter
 * registers this fragment again on every rebuild.
 */
public class SideMenuFragment extends Fragment implements SideMenuAdapter.SupplementClickListener {
    private static final String TAG = "SideMenuFragment";

    /**
     * The actions from the side menu.
     */
    public interface SideMenuActionListener {
        public void onHomeClicked();

        public void onArchiveClicked();

        public void onRegioClicked();

        public void onSettingsClicked();

        public void onReplicaClicked();

        public void onNextGenClicked();

        /**
         * Receives the mUrl of a list row whose action is ACTION_URL.
         */
        public void onUrlClicked(String url);

        /**
         * Receives the publication page id of a row whose action is ACTION_PUBLICATION_PAGE.
         */
        public void onPublicationPageIdClicked(int publicationPageId);

        /**
         * Reached only through onSupplementClicked when the adapter reports a supplement tap.
         */
        public void onOpenSupplementClicked(ContentPackagePublication supplement);
    }

    /**
     * Result type of getPublicationState, which returns DOWNLOADED or NOT_PRESENT.
     */
    private enum State {
        NOT_PRESENT,
        DOWNLOADING,
        DOWNLOADED
    }

    /**
     * The current content package id.
     */
    private int mContentPackageId;

    /**
     * The list view to show the side menu.
     */
    private ListView mListView;

    /**
     * The adapter.
     */
    private SideMenuAdapter mAdapter;

    /**
     * The listener.
     */
    private SideMenuActionListener mListener;

    /**
     * The html links.
     */
    private HtmlLinks mLinks;

    /**
     * The profiles by type
     */
    private ProfilesByType mProfiles;

    /**
     * Sets the listener.
     */
    public void setListener(SideMenuActionListener listener) {
        this.mListener = listener;
    }

    /**
     * Updates the html links.
     */
    public void setHtmlLinks(HtmlLinks links) {
        this.mLinks = links;
        if (mAdapter != null) {
            setupAdapter();
        }
    }

    /**
     * Updates the Profiles by type
     */
    public void setProfilesByType(ProfilesByType profiles){
        this.mProfiles = profiles;
        if (mAdapter != null) {
            setupAdapter();
        }
    }

    /**
     * Updates the current content package id.
     */
    public void setContentPackageId(int currentContentPackageId) {
        Log.d(TAG, "update with CP " + currentContentPackageId);

        // setupAdapter queries every package-dependent row with this id, so changing it refreshes
        // the view modes, supplements and availability flags.
        this.mContentPackageId = currentContentPackageId;

        if (mAdapter != null) {
            setupAdapter();
        }
    }

    /**
     * Creates the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The list is wired up later in onResume, not here.
        View layout = inflater.inflate(R.layout.layout_side_menu, null, false);
        // The fixed buttons are set up once per view, and only the list below them is rebuilt
        // later.
        setupButtons(layout);
        return layout;
    }

    /**
     * Resumes the fragment. Sets the adapter.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Not null here, because onCreateView always returns a layout.
        View layout = getView();

        // A new adapter is created on each resume, so the list is rebuilt from current state
        // whenever the fragment comes back. This also makes mAdapter non-null, which the setters
        // test before they rebuild.
        mAdapter = new SideMenuAdapter(getActivity());
        mListView = (ListView) layout.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);

        setupAdapter();
    }

    /**
     * Refresh adapter
     */
    public void refreshAdapter() {
        // Rebuilds the rows after data that setupAdapter reads has changed. It needs onResume to
        // have run first, because setupAdapter uses mAdapter and mListView.
        setupAdapter();
    }

    /**
     * Sets the button texts and listener.
     */
    private void setupButtons(View layout) {
        // setup home
        LinearLayout layoutHome = (LinearLayout) layout.findViewById(R.id.layout_home);
        TextView titleHome = (TextView) layoutHome.findViewById(R.id.text);
        // Home keeps whatever image the layout gives it; only the other three rows set an icon
        // here.
        titleHome.setText(getString(R.string.side_menu_home));

        // Each button goes through a private helper that checks for a listener before passing the
        // tap on.
        layoutHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeClicked();
            }
        });

        // setup archive
        LinearLayout layoutArchive = (LinearLayout) layout.findViewById(R.id.layout_archive);
        TextView titleArchive = (TextView) layoutArchive.findViewById(R.id.text);
        titleArchive.setText(getString(R.string.side_menu_archive));
        ImageView imageArchive = (ImageView) layoutArchive.findViewById(R.id.image);
        imageArchive.setImageResource(R.drawable.menu_archive_icon);

        layoutArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                archiveClicked();
            }
        });

        // setup change region
        LinearLayout layoutChange = (LinearLayout) layout.findViewById(R.id.layout_change_region);
        TextView titleChange = (TextView) layoutChange.findViewById(R.id.text);
        titleChange.setText(getString(R.string.side_menu_change_region));
        ImageView imageChange = (ImageView) layoutChange.findViewById(R.id.image);
        imageChange.setImageResource(R.drawable.menu_regio_icon);

        layoutChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regionClicked();
            }
        });

        // setup change settings
        LinearLayout layoutSettings = (LinearLayout) layout.findViewById(R.id.layout_settings);
        TextView titleSettings = (TextView) layoutSettings.findViewById(R.id.text);
        titleSettings.setText(getString(R.string.side_menu_settings));
        ImageView imageSettings = (ImageView) layoutSettings.findViewById(R.id.image);
        imageSettings.setImageResource(R.drawable.menu_settings_icon);

        layoutSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsClicked();
            }
        });

        // style text
        Typeface tf = Typefaces.get(getActivity(), "fonts/MonitorConPro-Black.ttf");
        // Only the four fixed titles get this typeface here.
        titleHome.setTypeface(tf);
        titleArchive.setTypeface(tf);
        titleChange.setTypeface(tf);
        titleSettings.setTypeface(tf);
    }

    /**
     * Sets up the adapter.
     */
    private void setupAdapter() {
        // get all available supplements
        List<ContentPackagePublication> publications = PublicationHelper.getAllPdfSupplementsForContentPackageId(mContentPackageId, getActivity());
        Log.d(TAG, "publications " + publications.size());

        // Removes the rows from the previous build, so repeated calls do not duplicate entries.
        mAdapter.clear();
        // Set again on each rebuild. Supplement taps arrive in onSupplementClicked, not in the
        // list's item click handler.
        mAdapter.setOnSupplementClickListener(this);

        // Each mode's availability and download state are read separately, and each row receives
        // its downloaded flag and its negated availability flag.
        boolean pdfPublicationsAvailable = ContentPackageHelper.isPublicationAvailable(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModePDF, getActivity());
        boolean toPublicationsAvailable = ContentPackageHelper.isPublicationAvailable(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, getActivity());

        boolean pdfDownloaded = ContentPackageHelper.isPublicationDownloaded(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModePDF, getActivity());
        boolean toDownloaded = ContentPackageHelper.isPublicationDownloaded(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, getActivity());

        Log.e(TAG, "pdfDownloaded " + pdfDownloaded + " to downloaded " + toDownloaded);

        // view mode header with tablet view and paper view
        mAdapter.add(new SideMenuObject(getString(R.string.side_menu_view_mode)));
        // The tablet row passes true as its third argument and the paper row passes false. Their
        // actions, ACTION_TABLET and ACTION_PAPER, select the click handling below.
        mAdapter.add(new SideMenuObject(getString(R.string.side_menu_tablet_view), R.drawable.menu_tablet_icon, true, toDownloaded, !toPublicationsAvailable, SideMenuObject.Actions.ACTION_TABLET));
        mAdapter.add(new SideMenuObject(getString(R.string.side_menu_paper_view), R.drawable.menu_paper_icon, false, pdfDownloaded, !pdfPublicationsAvailable, SideMenuObject.Actions.ACTION_PAPER));


        // only add supplements when there are actually supplements
        if(publications!= null) {
            if(publications.size() > 0 ){
                // The number of unread, non-optional supplements is passed together with the list
                // to the single supplements row.
                int numberOfUnreadNonOptionalPublications = PublicationHelper.getUnreadAndNonOptionalSupplementsForContentPackageId(mContentPackageId, getActivity());
                mAdapter.add(new SideMenuObject(getString(R.string.side_menu_supplements), publications, numberOfUnreadNonOptionalPublications));
            }
        }

        // online header
        mAdapter.add(new SideMenuObject(getString(R.string.side_menu_online)));

        // A null profile list adds no rows. Each profile's Key must be non-null, because it is
        // upper-cased for display.
        if(mProfiles != null){
            for(ProfilesByType.ProfileByType profile : mProfiles){
                mAdapter.add(new SideMenuObject(profile.Key.toUpperCase(), profile.Description));
            }
        }

        // The go-to header and its rows are added only when at least one link exists, so a missing
        // or empty list adds nothing. Each link needs a non-null displayName for the upper-casing.
        if (mLinks != null && mLinks.htmlLinks != null && mLinks.htmlLinks.size() > 0) {
            mAdapter.add(new SideMenuObject(getString(R.string.side_menu_go_to)));

            for (HtmlLinks.HtmlLink link : mLinks.htmlLinks) {
                mAdapter.add(new SideMenuObject(link.displayName.toUpperCase(), link.publicationPageId, link.textColor, link.bgColor));
            }
        }

        // show all
        mAdapter.notifyDataSetChanged();

        // listen to clicks on the listview
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the rows in the order they were added above, headers
                // included.
                SideMenuObject object = mAdapter.getItem(position);
                // Only these four actions are handled. A row with any other action does nothing
                // when tapped here.
                switch (object.mAction) {
                    case ACTION_URL:
                        urlClicked(object.mUrl);
                        break;
                    case ACTION_PAPER:
                        replicaClicked();
                        break;
                    case ACTION_TABLET:
                        nextGenClicked();
                        break;
                    case ACTION_PUBLICATION_PAGE:
                        publicationPageIdClicked(object.mPublicationPageId);
                        break;
                }
            }
        });
    }

    /**
     * Reports a mode as DOWNLOADED when a main publication exists for the current content package
     * in that mode, and as NOT_PRESENT otherwise.
     */
    private State getPublicationState(TWDownloadHelper.DownloadMode mode) {
        // check if the publication is completely downloaded or not
        ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageId, mode, getActivity());
        if (mainPublication != null) {
            return State.DOWNLOADED;
        } else {
            return State.NOT_PRESENT;
        }
    }

    /**
     * Delegates action.
     */
    @Override
    public void onSupplementClicked(ContentPackagePublication supplement) {
        // Supplement taps that arrive before a listener is set are dropped.
        if (mListener != null) {
            mListener.onOpenSupplementClicked(supplement);
        }
    }

    /**
     * All the click helpers below follow the same rule: with no listener set, the tap is ignored.
     */
    private void homeClicked() {
        if (mListener != null) {
            mListener.onHomeClicked();
        }
    }

    private void archiveClicked() {
        if (mListener != null) {
            mListener.onArchiveClicked();
        }
    }

    private void regionClicked() {
        if (mListener != null) {
            mListener.onRegioClicked();
        }
    }

    private void settingsClicked() {
        if (mListener != null) {
            mListener.onSettingsClicked();
        }
    }

    private void replicaClicked() {
        if (mListener != null) {
            mListener.onReplicaClicked();
        }
    }

    private void nextGenClicked() {
        if (mListener != null) {
            mListener.onNextGenClicked();
        }
    }

    private void urlClicked(String url) {
        if (mListener != null) {
            mListener.onUrlClicked(url);
        }
    }

    private void publicationPageIdClicked(int publicationPageId) {
        if (mListener != null) {
            mListener.onPublicationPageIdClicked(publicationPageId);
        }
    }
}
