/*
 * Follows a region change on a phone, from settings to the home's issue list. The home begins on
 * the default region, whose latest content package is 1002. The Region header opens
 * TWPhoneRegioActivity, which loads two regions from the server. Choosing Antwerp stores its
 * download token and name locally and its region on server profile 101. After a pause and resume,
 * the home fetches the new region's package list and 1101 becomes the latest package.
 */
package com.ixtazo.twpublishing.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.PaywallTest;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.PublishingServer;

/** Choosing the region on a phone: the server's regions, the chosen one's token, then its issues. */
@RunWith(RobolectricTestRunner.class)
public class RegionTest {

    /**
     * Kept so the test can read the profiles and calls the server records.
     */
    private PublishingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void choosingAntwerpStoresItsTokenAndTheHomeThenListsItsIssue() throws Exception {
        // The home is built from the intent PaywallTest.startApp supplies.
        ActivityController<FTPhoneHomeActivity> home = Robolectric.buildActivity(FTPhoneHomeActivity.class, PaywallTest.startApp()).setup();
        final TWApplication app = (TWApplication) home.get().getApplication();
        assertEquals(1002, ContentPackageHelper.latestContentPackage(app).getContentPackageID());

        // settings, Region
        home.get().openSettings();
        TWPreferencesActivity settings = Robolectric.buildActivity(TWPreferencesActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        // The header at position 2 is Region; its intent is taken from the header rather than from
        // a click.
        Intent region = ((PreferenceActivity.Header) settings.getListView().getItemAtPosition(2)).intent;
        TWPhoneRegioActivity regions = Robolectric.buildActivity(TWPhoneRegioActivity.class, region).setup().get();
        final ListView list = (ListView) regions.findViewById(android.R.id.list);
        // The regions arrive asynchronously, so the list is polled until both are in; the current
        // region, Brussels, starts checked.
        assertTrue(TestApp.await(() -> list.getCount() == 2, 15000));
        assertEquals("Brussels", ((TWRegio) list.getItemAtPosition(0)).getName());
        assertEquals("Antwerp", ((TWRegio) list.getItemAtPosition(1)).getName());
        assertTrue(list.isItemChecked(0));

        shadowOf(list).performItemClick(1);
        // The token is stored asynchronously, so the test polls for it before checking the server
        // profile and the stored name.
        assertTrue(TestApp.await(() -> "ft-antwerp".equals(TWPreferencesHelper.getDownloadToken(app)), 15000));
        assertEquals("ft-antwerp", server.profiles(101).get("Regio"));
        assertEquals("Antwerp", TWPreferencesHelper.getRegioName(app));

        // back in the app after a while away: the home refreshes the issue list of the new region
        home.pause();
        // Waits for the app to set wasInBackground after the pause, so the resume below counts as
        // a return to the app.
        assertTrue(TestApp.await(() -> app.wasInBackground, 15000));
        home.resume();
        // Checks for null first, since there may be no latest package at some point in the
        // refresh; the timeout is 30 seconds.
        assertTrue(TestApp.await(() -> ContentPackageHelper.latestContentPackage(app) != null
                && ContentPackageHelper.latestContentPackage(app).getContentPackageID() == 1101, 30000));
        // The list request names the new token ft-antwerp, profile 101 and the value 30.
        assertTrue(server.calls().contains("GET /Data/DataService.svc/GetContentPackageList/ft-antwerp/101/30"));
    }
}
