/*
 * Robolectric tests that download an issue from the tablet and phone home screens against the
 * server held in the inherited server field, then check the progress dialog, the reader intent,
 * the paywall and the failure path. Each test builds a home through IssueTestBase and starts a
 * download with a click, a menu tap or a direct call. It then polls with TestApp.await, because
 * the download goes on while the test waits. Tests take the calls count before and after a second
 * open to show that an issue already downloaded opens without a new request.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.ixtazo.twpublishing.IssueTestBase;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.ui.phone.TWHomeDownloadFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Downloading an issue from the homes: progress, the point where the reader opens, the paywall, a failure. */
@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTest extends IssueTestBase {

    /**
     * Counts recorded server calls that contain the fragment as a substring, not as an exact
     * match, so any call whose text includes the fragment is counted. With no calls yet it returns
     * 0.
     */
    private int calls(String call) {
        int n = 0;
        for (String c : server.calls()) {
            if (c.contains(call)) n++;
        }
        return n;
    }

    /**
     * Tablet path. The preferred reader is set to PDF before the click, so the reader intent must
     * carry that mode. The reader must open exactly once during the download, and a later tap on
     * the cover must open it again without another Request_Download.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletDownloadShowsProgressOpensTheReplicaOnceAndADownloadedIssueOpensAtOnce() throws Exception {
        final FTHomeActivity home = home(FTHomeActivity.class);
        Button button = (Button) home.findViewById(R.id.btnDownload);
        assertEquals("DOWNLOAD", button.getText().toString());
        // Stored as the enum ordinal under UD_PREFERED_READER; OPEN_MODE on the reader intent is
        // compared against the same ordinal below.
        TWPreferencesHelper.saveIntValue(home, DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
        button.performClick();

        // getLatestDialog gives the most recently shown dialog, so this has to run right after the
        // click, before anything else shows one.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(home.getString(R.string.downloading_newspaper), shadowOf(progress).getMessage());
        // Waits up to 30 s for the home to start an activity; the reader is expected while the
        // download is still running.
        Intent reader = started(home, 30000);
        assertEquals(TWHybridReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1002, reader.getIntExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, 0));
        assertEquals(DownloadMode.DownloadModePDF.ordinal(), reader.getIntExtra(TWHybridReaderActivity.OPEN_MODE, -1));
        // it opened past 20 % with the first pages in, and the progress went away
        assertTrue(progress.getProgress() > 20);
        assertTrue(ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(1002, home));
        assertFalse(progress.isShowing());

        // The reader was already taken off the started queue above, so a null here after the
        // download ends shows the listener did not start it a second time.
        assertTrue(TestApp.await(() -> !downloading(home), 20000));
        assertNull("opened once", shadowOf(home).getNextStartedActivity());
        assertTrue(server.downloadStates().containsValue("confirmed"));
        assertEquals("OPEN", button.getText().toString());

        // Request count before the cover tap; an unchanged count afterwards shows the downloaded
        // issue opened from disk.
        int downloads = calls("Request_Download");
        home.findViewById(R.id.ftCoverLayout).performClick();
        assertEquals(TWHybridReaderActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(downloads, calls("Request_Download"));
    }

    /**
     * Phone path. The reader is shown inside the home rather than started as a new activity.
     * Switching to menu position 0 and back must show it again with no further download request.
     */
    @Test
    public void phoneNewspaperItemDownloadsTheReplicaIntoTheHomeAndThenOpensItAtOnce() throws Exception {
        final FTPhoneHomeActivity home = home(FTPhoneHomeActivity.class);
        tapMenu(home, 9);
        // Runs the queued fragment transaction so the container holds the new fragment before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // the download screen starts the download by itself
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TWHomeDownloadFragment);
        assertTrue(downloading(home));
        assertTrue(TestApp.await(() -> showsReader(home), 30000));
        assertTrue(html(page(home.getWindow().getDecorView(), 30211)).contains("preview_30211.png"));
        assertTrue(TestApp.await(() -> !downloading(home), 20000));
        // Lets pending background work finish before counting, so a late HTMLZip request would
        // still be counted.
        TestApp.awaitBackgroundWork();
        // a phone takes the replica only, also after the start's live-news download
        assertEquals(0, calls("HTMLZip/1002"));

        // Leaves the reader for menu position 0, then returns to position 9, to show that
        // reopening reuses the stored issue.
        tapMenu(home, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showsReader(home));
        int downloads = calls("Request_Download");
        tapMenu(home, 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsReader(home));
        assertEquals(downloads, calls("Request_Download"));
        // read again on opening: the pages and the advert the download put beside them
        assertEquals(4, ((ViewPager) home.findViewById(R.id.pdfViewPager)).getAdapter().getCount());
    }

    /**
     * Issue 1001 needs an entitlement. With none, the login dialog appears and no download is
     * requested. With one free download counted locally, exactly one request is sent, the server
     * refuses it, and the login dialog comes back.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void paidIssueWithoutEntitlementOpensThePaywall() throws Exception {
        final FTHomeActivity home = home(FTHomeActivity.class);
        ContentPackage paid = ContentPackageHelper.contentPackageForContentPackageId(1001, home);
        home.downloadOrOpenContentPackage(paid);
        // Commits the dialog fragment transaction so the fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("login") instanceof TWLoginDialogFragment);
        assertEquals(0, calls("Request_Download"));
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("login")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // a free download the app still counts on, refused by the server: the paywall too
        TWPreferencesHelper.saveIntValue(home, 1, "UD_NUMBER_FREE_DOWNLOADS");
        home.downloadOrOpenContentPackage(paid);
        // Waits up to 10 s for the login dialog to reappear. By then exactly one download request
        // must have gone out and nothing may be downloading or started.
        assertTrue(TestApp.await(() -> home.getSupportFragmentManager().findFragmentByTag("login") != null, 10000));
        assertEquals(1, calls("Request_Download"));
        assertFalse(downloading(home));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * A download that starts and then loses the server must end with the failure toast, the
     * progress dialog closed, the button back to DOWNLOAD and the issue not marked downloaded.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void downloadFailingHalfwayToldAndOfferedAgain() throws Exception {
        final FTHomeActivity home = home(FTHomeActivity.class);
        home.findViewById(R.id.btnDownload).performClick();
        // once the download is granted, the server answers no more of its calls (the app goes on only when
        // the main looper runs)
        long end = System.currentTimeMillis() + 10000;
        // Polls the server's call list in 10 ms steps, for up to 10 s, until the first
        // Request_Download arrives. The API address is switched only after that, so the failure
        // comes partway through rather than at the start.
        while (calls("Request_Download") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Repoints the stored API base URL, so the download's later calls fail; this makes the
        // failure path run.
        TWPreferencesHelper.saveStringValue(home, "http://localhost:8765/gone/", "UD_APIURL");

        // Both conditions must hold together, up to 20 s: the download flag is down and a toast
        // exists.
        assertTrue(TestApp.await(() -> !downloading(home) && toast() != null, 20000));
        assertEquals(home.getString(R.string.download_failed), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("DOWNLOAD", ((Button) home.findViewById(R.id.btnDownload)).getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
        // The local record must stay not downloaded, which is why the button offers DOWNLOAD
        // again.
        assertFalse(ContentPackageHelper.contentPackageForContentPackageId(1002, home).getContentPackageDownloaded());
    }

    /**
     * Drives the home's downloadListener by hand to check when the reader may open early. It must
     * not open at 90 % while no pages are stored, nor at exactly 20 %. It must open at 21 % once
     * the first pages are in, and never in tablet-optimized mode.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void readerOpensEarlyOnlyPastTwentyPercentOfAReplicaDownloadWithItsFirstPagesIn() throws Exception {
        FTHomeActivity home = home(FTHomeActivity.class);
        TWApplication app = (TWApplication) home.getApplication();
        TWPreferencesHelper.saveIntValue(home, DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
        // today's issue downloading, its pages not in yet
        app.setContentPackageIdDownloading(1002);
        // 90 of 100 while the first pages are missing: nothing starts, so the percentage alone is
        // not enough.
        home.downloadListener.onDownloadProgress(90f, 100);
        assertNull(shadowOf(home).getNextStartedActivity());

        // Downloads the issue so its first pages are on disk. It then marks the issue as
        // downloading again and clears mReaderOpened, so the listener treats the reader as not yet
        // opened.
        downloadOnTablet(home);
        app.setContentPackageIdDownloading(1002);
        home.mReaderOpened = false;
        // The threshold case: 20 of 100 starts nothing, but 21 does, so the check is strictly
        // greater than 20.
        home.downloadListener.onDownloadProgress(20f, 100);
        assertNull(shadowOf(home).getNextStartedActivity());
        home.downloadListener.onDownloadProgress(21f, 100);
        assertEquals(DownloadMode.DownloadModePDF.ordinal(), shadowOf(home).getNextStartedActivity().getIntExtra(TWHybridReaderActivity.OPEN_MODE, -1));

        // tablet-optimized reading waits for its part to be complete
        home.mReaderOpened = false;
        // With tablet-optimized mode preferred, even 90 % starts no reader.
        TWPreferencesHelper.saveIntValue(home, DownloadMode.DownloadModeTabletOptimized.ordinal(), "UD_PREFERED_READER");
        home.downloadListener.onDownloadProgress(90f, 100);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
