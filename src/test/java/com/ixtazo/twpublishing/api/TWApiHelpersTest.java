/*
 * Exercises the app's api helpers against the PublishingServer in the order the screens call them:
 * a session first, then the issue list, then an authorised download, with a login for paid issues.
 * Each helper reports through a listener, which the test turns into strings appended to events.
 * TestApp.await polls the main looper until the expected number of events, or a final event,
 * appears. The tests then check what ends up in preferences, the DAO database, the files on
 * storage and the server's record of downloads and profiles.
 */
package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import server.PublishingServer;

/** The app's api helpers against the publishing-server replacement, joined as its screens join them. */
@RunWith(RobolectricTestRunner.class)
public class TWApiHelpersTest {

    private PublishingServer server;
    private TWApplication app;
    /**
     * Listener callbacks land here in arrival order; assertions compare the whole list, so an
     * extra or duplicate callback fails the test.
     */
    private final List<String> events = new ArrayList<String>();
    /** When set, the server is out of reach from the moment a download is authorized. */
    private boolean serverGoneAfterAuthorizing;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        app = (TWApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * Waits up to 30 s for at least count events; the failure message shows the events received so
     * far.
     */
    private void awaitEvents(final int count) throws Exception {
        assertTrue("no answer: " + events, TestApp.await(() -> events.size() >= count, 30000));
    }

    /** As TWStartupActivity.openNewSession. */
    private void openSession() throws Exception {
        TWSessionHelper helper = new TWSessionHelper(app);
        helper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
            public void onOpenNewSessionFinished() {
                events.add("session");
            }

            public void onApiException(TWApiException e) {
                events.add("session failed");
            }
        });
        helper.openNewSession();
        // Waits for one event more than already recorded, since events is not cleared between the
        // session and list calls.
        awaitEvents(events.size() + 1);
    }

    /** As TWStartupActivity.downloadContentPackageList. */
    private void downloadIssueList() throws Exception {
        TWContentPackageDownloaderHelper helper = new TWContentPackageDownloaderHelper(app);
        helper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
            public void onContentPackageListFinished() {
                events.add("list");
            }

            public void onApiException(TWApiException e) {
                events.add("list failed");
            }
        });
        helper.downloadContentPackageList(false);
        awaitEvents(events.size() + 1);
    }

    /** As TWHomeBaseActivity.prepareDownloadForContentpackage, then startDownloadForContentPackage; the last event tells how it ended. */
    private String download(final int contentPackageId) throws Exception {
        // Cleared so that the last event belongs to this download alone and an earlier download's
        // "completed" cannot end the wait.
        events.clear();
        TWDownloadInitializerHelper initializer = new TWDownloadInitializerHelper(app, contentPackageId);
        initializer.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            public void onInitizalierDidSucceed() {
                events.add("authorized");
                // Pointing the api url at port 1 on localhost leaves the server out of reach for
                // the download steps after authorization.
                if (serverGoneAfterAuthorizing)
                    TWPreferencesHelper.saveStringValue(app, "http://localhost:1/", "UD_APIURL");
                // The download helper is a singleton; TestApp.startServer clears it, so each test
                // gets one bound to its own application.
                TWDownloadHelper helper = TWDownloadHelper.getInstance(app);
                helper.setOnDownloadHelperListener(new TWDownloadHelper.onDownloadHelperListener<Object>(this) {
                    public void onDownloadProgress(float progress, int maxProgress) {
                    }

                    public void onToDownloadComplete() {
                        events.add("to");
                    }

                    public void onPdfDownloadComplete() {
                        events.add("pdf");
                    }

                    public void onDownloadCompleted() {
                        events.add("completed");
                    }

                    public void onDownloadFailed(TWApiException e) {
                        events.add("failed: " + e.getMessage());
                    }
                });
                // The issue is read from the database after authorization, so the download works
                // on the stored row.
                helper.startDownload(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, app));
            }

            public void onApiException(TWApiException e) {
                events.add("not authorized: " + e.getMessage());
            }
        });
        initializer.prepareDownload();
        // Only completed, failed or not authorized end a download; intermediate events such as to
        // and pdf keep the wait going, for up to a minute.
        assertTrue("no end: " + events, TestApp.await(() -> !events.isEmpty()
                && events.get(events.size() - 1).matches("completed|failed.*|not authorized.*"), 60000));
        // Every ending, success or failure, must clear the application's downloading flag.
        assertFalse(app.isDownloading());
        return events.get(events.size() - 1);
    }

    @Test
    public void sessionStoresItsIdsAndAReturningUserKeepsHers() throws Exception {
        openSession();
        int userId = TWPreferencesHelper.getIntvalue(app, "UD_USER_ID");
        int sessionId = TWPreferencesHelper.getIntvalue(app, "UD_SESSION_ID");
        assertTrue(userId != 0 && sessionId != 0);

        // A second session keeps the stored user id but gets a new session id.
        openSession();
        assertEquals(userId, TWPreferencesHelper.getIntvalue(app, "UD_USER_ID"));
        assertNotEquals(sessionId, TWPreferencesHelper.getIntvalue(app, "UD_SESSION_ID"));
        assertEquals("[session, session]", events.toString());
    }

    @Test
    public void issueListIsStoredAndAnIssueNoLongerListedIsDropped() throws Exception {
        // A row the server does not list, dated one day ahead so it would be the latest issue if
        // it stayed as it is.
        ContentPackage stale = new ContentPackage(999L);
        stale.setContentPackageName("Today News");
        stale.setContentPackageFormat("daily");
        stale.setDownloadToken("ft-main");
        stale.setQuality("1");
        stale.setContentPackagePublicationDate(new Date(System.currentTimeMillis() + 86400000L));
        app.daoSession.getContentPackageDao().insert(stale);

        openSession();
        downloadIssueList();

        assertEquals("[session, list]", events.toString());
        // 1002 is the latest even with the future-dated row present, so the stale row no longer
        // counts.
        assertEquals(1002L, ContentPackageHelper.latestContentPackage(app).getContentPackageID());
        List<String> stored = new ArrayList<String>();
        for (ContentPackage cp : ContentPackageHelper.getAllContentPackages(app))
            stored.add(cp.getContentPackageID() + " " + cp.getContentPackagePrice() + " " + cp.getContentPackageDownloaded()
                    + " " + cp.getThumbnailPublicationPageID());
        // Each entry is id, price, downloaded flag and thumbnail page id, newest first: free 1002
        // at price 0 and paid 1001 at 1.99, neither downloaded yet.
        assertEquals("[1002 0 false 30211, 1001 1.99 false 30111]", stored.toString());
        // The unlisted row is not deleted; its quality becomes "0", which is how dropping shows
        // here.
        assertEquals("0", app.daoSession.getContentPackageDao().load(999L).getQuality());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void freeIssueIsDownloadedIntoTheDatabaseAndFilesAndConfirmed() throws Exception {
        openSession();
        downloadIssueList();

        assertEquals("completed", download(1002));
        // The order is fixed: authorization, then the TO part, then the PDF, then completion.
        assertEquals("[authorized, to, pdf, completed]", events.toString());

        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(1002, app);
        assertTrue(cp.getContentPackageDownloaded());
        assertTrue(ContentPackageHelper.mainPdfPublicationDownloaded(cp, app));
        assertTrue(ContentPackageHelper.mainTOPublicationDownloaded(cp, app));
        assertNotNull(ContentPackageHelper.publicationFileForContentPackageId(1002, app, false));
        int pages = 0;
        // Pages of publication 2021: every page has its PDF, but only non-ad pages get a preview
        // file, three of them.
        for (PublicationPage page : ContentPackageHelper.publicationPagesForPublicationId(2021, app)) {
            assertTrue(page.getPDFDownloaded());
            if (!page.getPageCategory().equals("Ad")) {
                assertTrue(PublicationPageHelper.previewFilePathForPublicationPageID(2021, (int) page.getPublicationPageID(), app).isFile());
                pages++;
            }
        }
        assertEquals(3, pages);
        int downloadId = Integer.parseInt(TWPreferencesHelper.getDownloadID(app));
        // The server holds exactly one download, keyed by the id the app stored in preferences and
        // marked confirmed.
        assertEquals(Collections.singletonMap(downloadId, "confirmed"), server.downloadStates());
    }

    /** As the paywall's login (TWLoginDialogFragment). */
    private void logIn(String email) throws Exception {
        TWLoginHelper helper = new TWLoginHelper(app);
        helper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
            public void onLoginResult() {
                events.add("logged in");
            }

            public void onApiException(TWApiException e) {
                events.add("login failed");
            }
        });
        events.clear();
        helper.authenticate(email, "secret");
        awaitEvents(1);
        assertEquals("[logged in]", events.toString());
    }

    @Test
    public void paidIssueIsRefusedWithoutSubscriptionAndDownloadedWithOne() throws Exception {
        openSession();
        downloadIssueList();
        ContentPackage paid = ContentPackageHelper.contentPackageForContentPackageId(1001, app);
        // not logged in: the home screen opens the paywall without asking the server
        assertFalse(TWDownloadHelper.isAbleToDownloadContentPackage(paid, app));

        logIn("reader@example.com");
        assertTrue(TWDownloadHelper.isAbleToDownloadContentPackage(paid, app));
        // the message on which the home screen opens the paywall
        assertEquals("not authorized: download refused", download(1001));
        assertFalse(TWLoginHelper.isLoggedIn(app));
        assertTrue(server.downloadStates().isEmpty());
        assertFalse(ContentPackageHelper.contentPackageForContentPackageId(1001, app).getContentPackageDownloaded());

        // A subscriber's login lets the same paid issue download.
        logIn("subscriber@example.com");
        assertEquals("completed", download(1001));
        assertTrue(ContentPackageHelper.contentPackageForContentPackageId(1001, app).getContentPackageDownloaded());
    }

    @Test
    public void serverDownFailsTheDownloadAndItsFailureIsConfirmedWhenTheServerIsBack() throws Exception {
        // With no server, the session and the list both fail without a throw: no session id is
        // stored and no issue exists.
        TestApp.stopServer();
        openSession();
        downloadIssueList();
        assertEquals(0, TWPreferencesHelper.getIntvalue(app, "UD_SESSION_ID"));
        assertNull(ContentPackageHelper.latestContentPackage(app));

        // stopServer set the shared server to null, so the field takes the newly started one.
        server = TestApp.startServer();
        openSession();
        downloadIssueList();
        String failed = app.getString(R.string.download_failed);
        serverGoneAfterAuthorizing = true;
        // Authorization succeeds, then the download fails because the api url was swapped; the
        // failure carries the download_failed string.
        assertEquals("failed: " + failed, download(1002));
        // The failed download's id is kept to check later that the server learnt of the failure
        // once it was back.
        int failedId = Integer.parseInt(TWPreferencesHelper.getDownloadID(app));
        assertFalse(ContentPackageHelper.contentPackageForContentPackageId(1002, app).getContentPackageDownloaded());
        // While the api url is still out of reach, the next try fails already at authorization,
        // with the same message.
        assertEquals("not authorized: " + failed, download(1002));

        serverGoneAfterAuthorizing = false;
        // Restoring the api url from resources brings the server back in reach; the next download
        // completes, and the earlier id is then recorded as failed.
        TWPreferencesHelper.saveStringValue(app, app.getString(R.string.api_url), "UD_APIURL");
        assertEquals("completed", download(1002));
        assertEquals("failed", server.downloadStates().get(failedId));
        assertTrue(ContentPackageHelper.contentPackageForContentPackageId(1002, app).getContentPackageDownloaded());
    }
}
