/*
 * Runs the phone app from its startup screen to the newspaper reader, then picks a supplement from
 * the action bar's list navigation, where supplements come after the page categories.
 * newspaperOpened builds each activity from the intent the one before it started, since
 * Robolectric does not launch them, and waits on the asynchronous steps with TestApp.await. One
 * test checks that the last entry downloads and opens supplement 2112; the other, that once
 * downloaded it opens again after the main edition has been selected.
 */
package com.ixtazo.twpublishing.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;
import com.ixtazo.twpublishing.ui.hybrid.ReaderRun;
import com.ixtazo.twpublishing.ui.hybrid.TWPdfReaderFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The phone reader's sections list, where the supplements follow the page categories. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSupplementsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopServer();
    }

    /** Start, the phone home, the side menu's NEWSPAPER: the region's latest issue downloaded and read. */
    private static FTPhoneHomeActivity newspaperOpened() throws Exception {
        // The region is set before startup, so the issue that gets opened is the one whose
        // supplement is 2112.
        ReaderRun.antwerpRegion();
        final Activity startup = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
        // A one-element array, so the anonymous Condition can hand back the intent it finds.
        final Intent[] next = new Intent[1];
        TestApp.await(new TestApp.Condition() {
            public boolean met() {
                // getNextStartedActivity consumes the intent, so it is stored as it is found, for
                // building the home below.
                return (next[0] = shadowOf(startup).getNextStartedActivity()) != null;
            }
        }, 15000);
        final FTPhoneHomeActivity home = Robolectric.buildActivity(FTPhoneHomeActivity.class, next[0]).setup().get();
        ListView menu = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame)).getListView();
        // getChildAt only reaches rows that are laid out, so this needs the menu to have at least
        // ten visible rows.
        menu.performItemClick(menu.getChildAt(9), 9, 9);
        TestApp.await(new TestApp.Condition() {
            public boolean met() {
                // Waits until the PDF reader fragment fills the container; waitForDownloads then
                // waits for the issue itself.
                return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TWPdfReaderFragment;
            }
        }, 15000);
        ReaderRun.waitForDownloads(home);
        return home;
    }

    @Test
    public void supplementChosenInTheSectionsListIsDownloadedAndOpened() throws Exception {
        FTPhoneHomeActivity home = newspaperOpened();
        ActionBar bar = home.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        // The sections adapter is the home's private field named adapter, read by reflection; its
        // last entry is the supplement, and "(Download)" marks it as not yet downloaded.
        SpinnerAdapter sections = ReflectionHelpers.getField(home, "adapter");
        int last = sections.getCount() - 1;
        assertEquals("Culture guide (Download)", ((TextView) sections.getDropDownView(last, null, null)).getText().toString());

        bar.setSelectedNavigationItem(last);
        // Runs the navigation callback, which must put up a progress dialog for the download.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ReaderRun.waitForDownloads(home);
        assertEquals(2112, home.getPublication().getPublicationID());
        assertEquals(1, home.getPublicationPagesList().size());
    }

    @Test
    public void downloadedSupplementOpensAgainAfterTheMainEdition() throws Exception {
        FTPhoneHomeActivity home = newspaperOpened();
        ActionBar bar = home.getSupportActionBar();
        // Read from the action bar here instead of the adapter; both name the same list.
        int last = bar.getNavigationItemCount() - 1;
        bar.setSelectedNavigationItem(last);
        ShadowLooper.idleMainLooper();
        ReaderRun.waitForDownloads(home);

        // Entry 0 goes back to the main edition, whose publication id is not 2112.
        bar.setSelectedNavigationItem(0);
        ShadowLooper.idleMainLooper();
        assertTrue(home.getPublication().getPublicationID() != 2112);

        // No download wait this time: the supplement is already on the device, so one looper idle
        // is enough to reopen it.
        bar.setSelectedNavigationItem(last);
        ShadowLooper.idleMainLooper();
        assertEquals(2112, home.getPublication().getPublicationID());
        assertEquals(1, home.getPublicationPagesList().size());
        // The reader fragment is still added after the switch back.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container).isAdded());
    }
}
