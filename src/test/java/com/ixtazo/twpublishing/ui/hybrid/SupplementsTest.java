/*
 * Drives the tablet reader's three routes to a supplement against the local test server: the
 * SUPPLEMENTS button's page in the pager, the supplements list dialog, and a separate supplements
 * activity whose result the reader acts on. Every test starts from the state setUp builds, where
 * the replica shows publication 2111 and supplement 2112 is not yet on the device.
 * supplementDownloadsAndOpens holds the end state all three routes must reach: a progress dialog,
 * the downloads finishing, and the reader showing the one-page supplement. The server is started
 * before each test and stopped after it.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.view.TWSupplementsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Antwerp issue's supplement (publication 2112, download-optional) in each form the tablet reader has. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class SupplementsTest {

    /**
     * The reader every test acts on; its current publication is what the assertions follow as it
     * moves between the issue and the supplement.
     */
    private TWHybridReaderActivity reader;

    /** The issue downloaded and read as the replica; the supplement is not downloaded with it. */
    @Before
    public void setUp() throws Exception {
        // Started first, because the steps below and the later supplement downloads go through it.
        TestApp.startServer();
        ReaderRun.antwerpRegion();
        reader = ReaderRun.replicaReader();
        // Pins the starting point, so a later 2112 can only mean the reader switched to the
        // supplement.
        assertEquals(2111, reader.getPublication().getPublicationID());
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopServer();
    }

    /**
     * Depth-first search for the first TWSupplementsView that is on screen; isShown skips pages
     * the pager holds but keeps out of view. Any ViewGroup is searched, shown or not, and null
     * comes back when nothing matches.
     */
    static TWSupplementsView supplementView(View view) {
        if (view instanceof TWSupplementsView && view.isShown()) return (TWSupplementsView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are tried in order and the first hit ends the search, so with several
                // visible supplement pages the earliest in the tree wins.
                TWSupplementsView found = supplementView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Throws a NullPointerException when the id is absent under parent, and a ClassCastException
     * when it names a view that is not a TextView.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The download the reader starts for the supplement, then the supplement opened in the replica reader. */
    private void supplementDownloadsAndOpens() throws Exception {
        // The progress dialog must already be up right after the tap, before anything waits.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Blocks until the reader's downloads are done, so the checks below see the state after
        // the switch.
        ReaderRun.waitForDownloads(reader);
        assertEquals(2112, reader.getPublication().getPublicationID());
        assertTrue(reader.getPublication().getDownloaded());
        // The supplement has one page, which sets it apart from the main issue's page list.
        assertEquals(1, reader.getPublicationPagesList().size());
        // The button that opened the supplements now offers the way back, and the tests press it
        // next.
        assertEquals("NEWSPAPER", text(reader.getWindow().getDecorView(), R.id.btnSupplement));
    }

    @Test
    public void supplementsPageOfTheReplicaDownloadsAndOpensTheSupplement() throws Exception {
        View button = reader.findViewById(R.id.btnSupplement);
        assertEquals("SUPPLEMENTS", ((TextView) button).getText().toString());
        button.performClick();
        // Runs the work the click posted, so the pager has its supplements page in place before it
        // is searched.
        ShadowLooper.idleMainLooper();
        TWSupplementsView supplement = supplementView(reader.findViewById(R.id.pdfViewPager));
        assertNotNull("the pager shows its supplements page", supplement);
        assertEquals("Culture guide", text(supplement, R.id.txtSupplementName));
        // A "Download" label means the supplement is not on the device, so the tap below must
        // download before it opens.
        assertEquals("Download", text(supplement, R.id.btnSupplementDownloadText));

        // The tap goes to the page itself, not to its download button.
        supplement.performClick();
        supplementDownloadsAndOpens();

        reader.findViewById(R.id.btnSupplement).performClick();
        // Checked without idling the looper: going back to the issue takes effect within the
        // click.
        assertEquals(2111, reader.getPublication().getPublicationID());
    }

    @Test
    public void supplementsDialogDownloadsASupplementNotYetDownloadedAndOpensOneThatIs() throws Exception {
        // The list comes up in an AlertDialog whose content view is the ListView, which is read
        // back through the dialog's shadow.
        reader.findViewById(R.id.btnReaderSupplements).performClick();
        ListView list = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // Row 0 is built straight from the adapter, so its texts can be read without a layout
        // pass: text1 holds the name and text2 the download status.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Culture guide", text(row, android.R.id.text1));
        assertEquals("Niet gedownload", text(row, android.R.id.text2));
        // Picking a supplement that is not yet downloaded starts the download.
        shadowOf(list).performItemClick(0);
        supplementDownloadsAndOpens();

        reader.findViewById(R.id.btnSupplement).performClick();
        reader.findViewById(R.id.btnReaderSupplements).performClick();
        list = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // After the round trip, the same row's status now reports the supplement as downloaded.
        assertEquals("Gedownload", text(list.getAdapter().getView(0, null, list), android.R.id.text2));
        shadowOf(list).performItemClick(0);
        // A downloaded supplement opens at once: no progress dialog is the latest one, and the
        // publication switches with no wait.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(2112, reader.getPublication().getPublicationID());
    }

    @Test
    public void supplementsActivityReturnsTheChoiceTheReaderDownloads() throws Exception {
        // what openMainOrSupplements starts with supplements style 1
        Intent intent = new Intent(reader, TWSupplementsActivity.class);
        // Tells the supplements screen which content package's supplements to list.
        intent.putExtra("CONTENTPACKAGE_ID", reader.getContentPackage().getContentPackageID());
        // Started through the reader so that its shadow records the intent and request code 10,
        // which receiveResult needs further down.
        reader.startActivityForResult(intent, 10);
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();

        // Robolectric does not launch started activities, so the test builds TWSupplementsActivity
        // from the recorded intent itself.
        TWSupplementsActivity supplements = Robolectric.buildActivity(TWSupplementsActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        TWSupplementsView supplement = supplementView(supplements.findViewById(R.id.supplementsViewPager));
        assertEquals("Culture guide", text(supplement, R.id.txtSupplementName));
        assertEquals("Download", text(supplement, R.id.btnSupplementDownloadText));
        // Unlike in the pager, here the download button ends the screen with RESULT_DOWNLOAD and
        // puts the chosen publication id in the result intent.
        supplement.findViewById(R.id.btnSupplementDownload).performClick();

        assertTrue(supplements.isFinishing());
        assertEquals(TWSupplementsActivity.RESULT_DOWNLOAD, shadowOf(supplements).getResultCode());
        Intent choice = shadowOf(supplements).getResultIntent();
        // The default of 0 makes a missing extra fail the check.
        assertEquals(2112L, choice.getLongExtra(TWSupplementsActivity.SELECTED_PUBLICATION, 0));
        // Hands the result to the reader as onActivityResult would; the reader then downloads and
        // opens the supplement the same way the other routes do.
        shadowOf(reader).receiveResult(started.intent, TWSupplementsActivity.RESULT_DOWNLOAD, choice);
        supplementDownloadsAndOpens();
    }
}
