/*
 * Fetches replica publications of a content package from the API into the local greenDAO database,
 * then downloads their page preview images and article images to files. The metadata path runs
 * downloadPublicationListForContentPackage and then
 * downloadAllRequiredPdfPublicationsForContentPackage, which calls downloadPdfInformation for each
 * selected publication to store pages, page content, content items and, optionally, extra content
 * items, each batch parsed from XmlDom and upserted in one transaction. The file path builds a
 * queue in publicationsToDownload and works on its head publication. It advances from the
 * page-download callbacks, which count finished pages and then complete the publication, retry it,
 * or report failure. The mErrorOccured flag is shared by the metadata steps and stops later steps
 * once a response is missing. A listener must be set before file downloads, because progress and
 * completion are reported through it.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.androidquery.util.XmlDom;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWPublicationPage;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentItemMapping;
import com.ixtazo.twpublishing.dao.ContentItemMappingDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.dao.PublicationPageContentItemDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue, page counter, retry counter and current publication are instance fields shared by
 * every run on one instance, so starting a second file run on the same instance replaces the queue
 * of the first.
 */
public class DownloadHelperParser {

    /**
     * Used both as the log tag and as the prefix of most exception messages thrown here.
     */
    private static final String TAG = "DownloadHelperParser";
    /**
     * Called without null checks from the queue, the page callbacks and insertTOPublicationPages,
     * so it has to be set through setOnDownloadHelperParserListener before any of those run.
     */
    private onDownloadHelperParserListener listener;
    private final Context mContext;

    /**
     * Number of pages still flagged not downloaded when the current publication's pass started. It
     * is compared with publicationPageDownloadedCounter to detect that every page has reported
     * back. Example: 12 pending pages means the completion check runs after the 12th success or
     * failure callback.
     */
    private int numberOfPagesToDownloadForPublication;

    // on error something went wrong!
    private boolean mErrorOccured;

    /**
     * Keeps the context so that later calls can reach TWApplication's daoSession, build API
     * clients and read preferences; no network or database work happens here.
     */
    public DownloadHelperParser(Context context) {
        mContext = context;
        // Starts the retry counter at zero; the page callbacks compare it with twice the number of
        // queued publications.
        retryCount = 0;
    }

    public void setOnDownloadHelperParserListener(final onDownloadHelperParserListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the publication list of a content package and inserts or updates
     * the publications in the database.
     */
    public boolean downloadPublicationListForContentPackage(final int contentPackageID) throws TWApiException {
        TWApiClient apiClient = new TWApiClient(mContext);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Sent as the only parameter of the GetContentPackagePublications/ request.
        nameValuePairs.add(new BasicNameValuePair("ContentPackageId", String.valueOf(contentPackageID)));

        // create XML DOM
        XmlDom xmlResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "GetContentPackagePublications/", nameValuePairs);
        // get content package publications
        if (xmlResult != null && xmlResult instanceof XmlDom) {
            // Each ContentPackagePublication element becomes one upserted row. A null result skips
            // the whole block and reaches the error at the end of the method.
            final List<XmlDom> contentPackagePublications = xmlResult.tags("ContentPackagePublication");
            final TWApplication application = (TWApplication) mContext.getApplicationContext();
            final ContentPackagePublicationDao publicationsDao = application.daoSession.getContentPackagePublicationDao();
            try {

                // An empty list counts as a failure. This TWApiException is not an
                // IllegalArgumentException, so it passes the catch below unchanged and reaches the
                // caller without setting mErrorOccured.
                if (contentPackagePublications != null && contentPackagePublications.size() == 0) {
                    throw new TWApiException("DownloadHelperParser - no publications to download");
                }

                // All inserts and updates run inside one greenDAO transaction through runInTx, so
                // if parsing throws partway through the list, the transaction is not committed.
                final Runnable r = new Runnable() {
                    public void run() {
                        Log.d(TAG, "contentPackagePublications " + contentPackagePublications.size());
                        for (XmlDom publicationXML : contentPackagePublications) {

                            // check if exist
                            long publicationId = Long.valueOf(publicationXML.text("PublicationID"));
                            // Rows are keyed by PublicationID. An existing row is overwritten with
                            // the XML values and keeps its stored downloaded flag, because
                            // publicationForXmlEntry never sets it. A new row starts with
                            // downloaded set to false.
                            if (publicationsDao.load(publicationId) != null) {

                                ContentPackagePublication publicationToUpdate = publicationsDao.load(publicationId);
                                publicationToUpdate = publicationForXmlEntry(publicationXML, publicationToUpdate);

                                // update
                                publicationsDao.update(publicationToUpdate);

                            } else {

                                // new publication
                                ContentPackagePublication publication = new ContentPackagePublication();
                                publication = publicationForXmlEntry(publicationXML, publication);
                                publication.setDownloaded(false);
                                // insert
                                publicationsDao.insert(publication);

                            }
                        }
                    }
                };

                application.daoSession.runInTx(r);

                return true;
            } catch (IllegalArgumentException e) {
                // A NumberFormatException from Long.valueOf or Integer.valueOf on a malformed
                // field is a subclass of IllegalArgumentException, so parse errors in the runnable
                // are rethrown here as TWApiException.
                e.printStackTrace();
                throw new TWApiException("DownloadHelperParser - " + e.getMessage());
            }
        }

        // Reached only when the API returned no XmlDom. Setting the flag makes the metadata
        // helpers on this instance skip their work until
        // downloadAllRequiredPdfPublicationsForContentPackage clears it again.
        mErrorOccured = true;
        throw new TWApiException(TAG + " - error parsing publication list");
    }

    /**
     * Fetches page, content and content-item metadata for every non-optional replica publication
     * stored for the package; no files are downloaded here. The flag is cleared first so that an
     * earlier failure does not block this run. Every helper that sets the flag also throws, so an
     * exception stops the loop and reaches the caller, and a normal return is always true.
     */
    public boolean downloadAllRequiredPdfPublicationsForContentPackage(final int contentPackageID) throws TWApiException {
        mErrorOccured = false;
        // contentpackage
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        // The package row and its publications must already be stored, which
        // downloadPublicationListForContentPackage does.
        ContentPackage contentPackage = application.daoSession.getContentPackageDao().load((long) contentPackageID);
        List<ContentPackagePublication> publications = contentPackage.getPublications();

        for (ContentPackagePublication publication : publications) {
            final boolean isOptional = publication.getOptional();
            final String publicationType = publication.getPublicationType();
            // A publication counts as a replica newspaper when its title format equals the app's
            // replica title format, ignoring case; other publications are skipped here.
            final boolean isNewsPaper = publication.getPublicationTitleFormat().equalsIgnoreCase(TWAppManager.getReplicaPublicationTitleFormat(mContext));
            if (!isOptional) {
                if (isNewsPaper) {
                    boolean onlyDownloadMainReplica = TWAppManager.canOnlyDownloadMainReplica(mContext);
                    // && binds before ||, so a publication is taken when the app is not limited to
                    // the main replica, or when it is limited and the type is "main" in any letter
                    // case. Example: with the limit on, types main and supplement yield only main;
                    // with it off, both are taken.
                    if (onlyDownloadMainReplica && publicationType.equalsIgnoreCase("main") || !onlyDownloadMainReplica) {
                        downloadPdfInformation((int) publication.getPublicationID());
                    }
                }
            }
        }
        return !mErrorOccured;
    }

    /**
     * Fetches metadata for one publication whatever its optional flag. mErrorOccured is not
     * cleared here, so this call does nothing after an earlier failure on the same instance.
     */
    public void downloadInformationForOptionalPublication(int publicationId) throws TWApiException {
        downloadPdfInformation(publicationId);
    }

    /**
     * Starts the file phase for a package: it builds the queue with the same selection rule as the
     * metadata phase, resets retries, reports the pending page total, then downloads the queue
     * head. Page rows must already exist, so the metadata phase has to run first. If no page is
     * pending, onDownloadFailed is called instead of starting.
     */
    public void downloadPdFFilesForContentPackage(final int contentPackageID) throws TWApiException {

        // contentpackage
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackage contentPackage = application.daoSession.getContentPackageDao().load((long) contentPackageID);
        List<ContentPackagePublication> publications = contentPackage.getPublications();
        // Replaces any earlier queue; this list is also the state that the page callbacks read and
        // shrink.
        publicationsToDownload = new ArrayList<ContentPackagePublication>();

        // loop publications and check
        for (ContentPackagePublication publication : publications) {

            // only download MAIN edition / regular newspaper edition
            final boolean isOptional = publication.getOptional();
            final String publicationType = publication.getPublicationType();
            // Lowercasing before a case-insensitive comparison gives the same result as the check
            // in downloadAllRequiredPdfPublicationsForContentPackage.
            final boolean isNewsPaper = publication.getPublicationTitleFormat().toLowerCase().
                    equalsIgnoreCase(TWAppManager.getReplicaPublicationTitleFormat(mContext));

            // add to list
            if (!isOptional) {
                if (isNewsPaper) {
                    boolean onlyDownloadMainReplica = TWAppManager.canOnlyDownloadMainReplica(mContext);
                    if (onlyDownloadMainReplica && publicationType.equalsIgnoreCase("main") || !onlyDownloadMainReplica) {
                        publicationsToDownload.add(publication);
                    }
                }
            }
        }

        // Retries are counted across the whole queue. The limit is twice the publication count
        // fixed here. Example: 3 queued publications allow 6 restarts in total before
        // onDownloadFailed.
        retryCount = 0;
        mNumberOfPublicationsToDownload = publicationsToDownload.size();
        // Also fires onDownloadStarted with this total before any file is requested.
        int pages = calculateNumberOfPagesToDownload();

        // Zero pending pages, including an empty queue, is reported as a failure rather than as
        // finished.
        if (pages > 0) {
            downloadPublicationFilesInQueue();
        } else {
            // The failure goes only to the listener; nothing is thrown to the caller in this case.
            listener.onDownloadFailed(new TWApiException(TAG + " - no pages to download"));
            Log.e(TAG, "No pages to download");
        }
    }

    /**
     * Download files from the publications list to download
     *
     * @throws TWApiException
     */
    private void downloadPublicationFilesInQueue() throws TWApiException {
        // Works on one publication at a time, always the first entry. It is removed either here,
        // when nothing is pending, or by the page callbacks, which then call back in, so the queue
        // drains from the front.
        if (publicationsToDownload != null && publicationsToDownload.size() > 0) {
            ContentPackagePublication publication = publicationsToDownload.get(0);
            downloadPdfFilesForPublication(publication);
        } else {
            // An emptied queue is the only place where onDownloadFinished is called.
            listener.onDownloadFinished();
        }
    }

    /**
     * sum the number of pages to download of
     * all publications
     */
    private int calculateNumberOfPagesToDownload() {

        // Gathers every page row of the queued publications that is still flagged not downloaded;
        // only the count is used. Example: 10 and 4 pending pages give 14.
        ArrayList<PublicationPage> pages = new ArrayList<PublicationPage>();

        for (ContentPackagePublication publication : publicationsToDownload) {

            // get all pages not yet downloaded for this publication
            Log.d(TAG, "calculate pages for  "+publication.getPublicationID());
            List<PublicationPage> publicationPages = pagesNotDownloadedForPublicationID(publication.getPublicationID());
            Log.d(TAG, "pages " + publicationPages.size());
            pages.addAll(publicationPages);

        }
        // Fires on every call, including from downloadOptionalPublication, so the listener gets a
        // fresh total for each run.
        listener.onDownloadStarted(pages.size());
        return pages.size();
    }

    /**
     * helper to calculate the number of PAGES
     * of all publications to download
     */
    private int numberOfPagesForPublications() {
        // Sums the page counts parsed from NumberOfPages, where an empty value was stored as 0.
        // Unlike calculateNumberOfPagesToDownload, it ignores which pages are already downloaded.
        int count = 0;
        for (ContentPackagePublication publication : publicationsToDownload) {
            count += publication.getNumberOfPages();
        }
        return count;
    }

    /**
     * Counts the queued publications' page rows whose downloaded flag is set, the counterpart of
     * calculateNumberOfPagesToDownload, and does not notify the listener.
     */
    private int calculateNumberOfPagesDownloaded() {

        ArrayList<PublicationPage> pages = new ArrayList<PublicationPage>();

        for (ContentPackagePublication publication : publicationsToDownload) {

            List<PublicationPage> publicationPages = pagesDownloadedForPublicationID(publication.getPublicationID());
            pages.addAll(publicationPages);

        }

        return pages.size();
    }

    /**
     * Runs the file phase for a single publication. Unlike downloadPdFFilesForContentPackage, it
     * keeps the current retryCount and mNumberOfPublicationsToDownload. It starts the queue even
     * when no page is pending; the publication is then dropped and onDownloadFinished follows.
     */
    public void downloadOptionalPublication(ContentPackagePublication publication) throws TWApiException {
        publicationsToDownload = new ArrayList<ContentPackagePublication>();
        publicationsToDownload.add(publication);
        calculateNumberOfPagesToDownload();
        downloadPublicationFilesInQueue();
    }

    // download all page images and content item images of an indicated publication
    private void downloadPdfFilesForPublication(final ContentPackagePublication publication) throws TWApiException {

        // Read fresh from the database each time, so a retry re-requests only the pages that are
        // still pending.
        final List<PublicationPage> pages = pagesNotDownloadedForPublicationID(publication.getPublicationID());

        if (pages.size() > 0) {

            // The counter and the current publication are shared with the page callbacks, which
            // compare the counter with numberOfPagesToDownloadForPublication to know when this
            // pass is over.
            publicationPageDownloadedCounter = 0;
            mPubliationDownloading = publication;
            // start download
            numberOfPagesToDownloadForPublication = pages.size();
            for (PublicationPage publicationPage : pages) {

                // Page rows store ids as long while the download helpers take int, so these casts
                // assume the ids fit in an int.
                final int publicationID = (int) publicationPage.getPublicationID();
                final int publicationPageID = (int) publicationPage.getPublicationPageID();

                // download page image
                downloadPublicationPageForPublicationID(publicationPageID, publicationID);

                // only when pdf article images are available
                if (TWAppManager.pdfArticleImagesAvailable(mContext)) {
                    // Article images are requested for each page, but their outcome never touches
                    // the page counter, so they play no part in completing the publication.
                    List<ContentItem> contentItems = downloadContentItems(publicationID, publicationPageID);
                    // get all images for this page and download them
                    for (ContentItem contentItem : contentItems) {
                        downloadContentItemImage((int) contentItem.getContentItemId(), publicationID);
                    }
                }
            }
        } else {
            //no publication_pages with status: isPdfDownloaded=0 for publication so this pub is done
            publicationsToDownload.remove(publication);
            // download next
            downloadPublicationFilesInQueue();
        }
    }

    // get the image content items of this pdf page
    private List<ContentItem> downloadContentItems(int publicationID, int publicationPageID) {
        // Reads only from the database. It selects the image content items whose content is placed
        // on the given page according to PUBLICATION_PAGE_CONTENT. An item has type
        // ContentItemImage only when the server sent image/jpeg, as mapped in
        // contentItemForXmlEntry.
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentItemDao contentItemDao = application.daoSession.getContentItemDao();
        String[] selectionArgs = {Integer.toString(publicationID), Integer.toString(publicationPageID)};
        // The ids are bound as selection arguments. The subquery finds rows only after
        // downloadPublicationPageContent and downloadPublicationPageContentItems have stored this
        // publication.
        List<ContentItem> contentItems = contentItemDao.queryRaw("WHERE CONTENT_TYPE = 'ContentItemImage' AND CONTENT_ID IN (SELECT CONTENT_ID FROM PUBLICATION_PAGE_CONTENT WHERE PUBLICATION_ID=? AND PUBLICATION_PAGE_ID =?)", selectionArgs);
        return contentItems;
    }

    /**
     * gets all the pages for this publication that have the state downloaded is false
     */
    private List<PublicationPage> pagesNotDownloadedForPublicationID(long publicationID) {

        // Delegates to PublicationHelper; the result decides both the pending totals and whether a
        // publication is complete.
        return PublicationHelper.pagesNotDownloadedForPublicationID(publicationID, mContext);

    }

    /**
     * gets all the pages for this publication that have the state downloaded is true
     */
    private List<PublicationPage> pagesDownloadedForPublicationID(long publicationID) {
        return PublicationHelper.pagesDownloadedForPublicationID(publicationID, mContext);
    }


    private void downloadPdfInformation(int publicationID) throws TWApiException {

        Log.e(TAG, "downloadPdfInformation " + publicationID);

        // The steps run in this order because later records refer to earlier ones: page content
        // rows point at page and content ids, and content items are linked to contents. Each
        // helper throws on failure, so the remaining steps are skipped and the exception ends the
        // caller's loop.
        if (!mErrorOccured) {
            // download the publication pages
            downloadPublicationPages(publicationID);

            // download information about pdf and content items
            downloadPublicationPageContent(publicationID);

            // download list of content items and content specified during downloadPublicationPageContent(publicationID);
            downloadPublicationPageContentItems(publicationID);

            // download additional live information per content item id
            if (TWAppManager.isReplicaEnrichmentAvailable(mContext)) {
                // Extra per-page content items and their related-content mappings are stored only
                // when replica enrichment is available for the app.
                downloadPublicationPageExtraContentItems(publicationID);
            }
        } else {
            Log.e(TAG, "stop downloader: error!");
        }
    }

    /**
     * Skips the request when the target file already exists, so repeated runs fetch only missing
     * images. A failure is only logged; no database flag records whether an article image arrived.
     */
    private void downloadContentItemImage(final int contentItemId, final int publicationID) throws TWApiException {

        // check if file is there... if not save
        File contentItemFile = ContentHelper.filePathForContentItemId(publicationID, contentItemId, mContext);
        Boolean fileExists = contentItemFile.exists();

        if (!fileExists) {
            // not yet there
            // download  -->
            TWApiClient apiClient = new TWApiClient(mContext);

            apiClient.setOnApiClientListener(new TWApiClient.onApiClientListener() {

                public void onFileFailed() {
                    Log.e(TAG, "content item image download failed: " + contentItemId);
                }

                @Override
                public void onFileDownload() {
                }

            });

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // add zero width & height
            nameValuePairs.add(new BasicNameValuePair("Width", "0"));
            nameValuePairs.add(new BasicNameValuePair("Height", "0"));

            nameValuePairs.add(new BasicNameValuePair("ContentItemId", String.valueOf(contentItemId)));
            apiClient.downloadAndSaveFile(TWApiClient.getApiUrl(mContext), "image/", nameValuePairs, true, contentItemFile, "image/");
        }
    }

    /**
     * When mErrorOccured is clear, an existing preview file is marked downloaded at once;
     * otherwise the outcome arrives through the client callbacks. Both paths advance the page
     * counter. When the flag is set, nothing is requested and the counter does not move for this
     * page.
     */
    private void downloadPublicationPageForPublicationID(final int publicationPageID, final int publicationID) throws TWApiException {

        if (!mErrorOccured) {

            // check if page file is there... if there...mark as downloaded
            File pdfFile = PublicationPageHelper.previewFilePathForPublicationPageID(publicationID, publicationPageID, mContext);
            Boolean fileExists = pdfFile.exists();

            if (!fileExists) {
                TWApiClient apiClient = new TWApiClient(mContext);
                apiClient.setOnApiClientListener(new TWApiClient.onApiClientListener() {
                    public void onFileDownload() {
                        try {
                            // Exceptions from the marking step are printed and go no further.
                            markPdfFileDownloaded(publicationPageID);
                        } catch (TWApiException e) {
                            e.printStackTrace();
                        }
                    }

                    public void onFileFailed() {
                        Log.e(TAG, "page image download failed: " + publicationPageID);
                        try {
                            // A failed page still counts toward the pass, so the completion check
                            // can run and start a retry.
                            markPdfFileAsFailed(publicationID, publicationPageID);
                        } catch (TWApiException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // add all parameters
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                TWApplication application = (TWApplication) mContext.getApplicationContext();

                // When TWUtils.isHoneycombTablet is true, 1928 by 2600 is requested. Otherwise
                // page quality 0 gives 320 by 450, 2 gives 1280 by 1800, and any other value keeps
                // 640 by 900. Example: quality 1 on such a device requests 640 by 900.
                int width = 1928;
                int height = 2600;

                if (!TWUtils.isHoneycombTablet(mContext)) {

                    width = 640;
                    height = 900;

                    // quality
                    if (TWPreferencesHelper.getPageQuality(mContext) == 0) {
                        width = 320;
                        height = 450;
                    } else if (TWPreferencesHelper.getPageQuality(mContext) == 2) {

                        width = 1280;
                        height = 1800;
                    }
                }

                nameValuePairs.add(new BasicNameValuePair("Width", String.valueOf(width)));
                nameValuePairs.add(new BasicNameValuePair("Height", String.valueOf(height)));

                nameValuePairs.add(new BasicNameValuePair("PublicationPageId", String.valueOf(publicationPageID)));

                apiClient.downloadAndSaveFile(TWApiClient.getApiUrl(mContext), "preview/", nameValuePairs, true, pdfFile, "image/");

            } else {
                // Runs synchronously, so for a publication whose previews are all on disk, the
                // completion check and the next queue entry start inside this call chain.
                markPdfFileDownloaded(publicationPageID);
            }
        }
    }

    /**
     * Callbacks of one file run: onDownloadStarted with the pending page total,
     * onPDFFileDownloadComplete for each page marked downloaded, onDownloadFinished when the queue
     * empties, and onDownloadFailed when nothing is pending, the retry limit is reached, or JSON
     * page data cannot be read.
     */
    public abstract static class onDownloadHelperParserListener {
        public abstract void onDownloadStarted(int pagesToDownload);

        public abstract void onPDFFileDownloadComplete();

        public abstract void onDownloadFinished();

        public abstract void onDownloadFailed(TWApiException exception);
    }

    /**
     * Flags the page row, notifies the listener and advances the counter. When the counter reaches
     * the page count of this pass, the database decides the outcome. With no pending pages the
     * publication is completed and the queue moves on. Otherwise the same publication is
     * restarted, or the run fails once retryCount hits the limit. Example: 5 pages with one
     * failure leave 1 pending after the fifth callback, so retryCount becomes 1 and only that page
     * is requested again.
     */
    private void markPdfFileDownloaded(int publicationPageId) throws TWApiException {
        // mark as downloaded
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        final PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();
        PublicationPage publicationPage = pagesDao.load((long) publicationPageId);
        publicationPage.setPDFDownloaded(true);
        pagesDao.update(publicationPage);
        listener.onPDFFileDownloadComplete();
        publicationPageDownloadedCounter++;

        // Tested for equality, so callbacks beyond the expected count do not trigger the check a
        // second time.
        if (numberOfPagesToDownloadForPublication == publicationPageDownloadedCounter) {
            // DONE LOADING PAGES
            // check if all files from the publication are downloaded
            final List<PublicationPage> publicationPages = pagesNotDownloadedForPublicationID(mPubliationDownloading.getPublicationID());
            if (publicationPages.size() == 0) {

                // UPDATE PUBLICATION DOWNLOADED AS TRUE
                final ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();
                // The flag is stored on the publication row before the publication leaves the
                // queue; downloadPublicationFilesInQueue then starts the next head or reports
                // onDownloadFinished.
                mPubliationDownloading.setDownloaded(true);
                publicationDao.update(mPubliationDownloading);

                publicationsToDownload.remove(mPubliationDownloading);

                // download next
                downloadPublicationFilesInQueue();

            } else {
                // The publication stays in the queue, so the restart picks the same head again and
                // downloadPdfFilesForPublication resets the counter for the pages still pending.
                if (retryCount == mNumberOfPublicationsToDownload * 2) {
                    // cancel action
                    listener.onDownloadFailed(new TWApiException(TAG + " - exceeded number of retry's!!", false));
                } else {
                    // ERROR...  NOT ALL FILES DOWNLOADED
                    retryCount++;
                    // restart
                    downloadPublicationFilesInQueue();
                }
            }
        }
    }

    /**
     * Resets the page to not downloaded and deletes any preview file, because
     * downloadPublicationPageForPublicationID would otherwise take an existing file as complete.
     * It does not call onPDFFileDownloadComplete, but it advances the same counter and applies the
     * same completion and retry rule as markPdfFileDownloaded.
     */
    private void markPdfFileAsFailed(int publicationId, int publicationPageID) throws TWApiException {
        Log.e(TAG, "markPdfFileAsFailed: " + publicationPageID);
        // mark as failed
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        final PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();
        PublicationPage publicationPage = pagesDao.load((long) publicationPageID);
        publicationPage.setPDFDownloaded(false);
        pagesDao.update(publicationPage);

        // DELETE FILE IF ALREADY EXISTS
        File fileForPage = PublicationPageHelper.previewFilePathForPublicationPageID(publicationId, publicationPageID, mContext);
        if (fileForPage.exists()) {
            Log.d(TAG, "delete file " + fileForPage.getAbsolutePath());
            fileForPage.delete();
        }

        publicationPageDownloadedCounter++;
        if (numberOfPagesToDownloadForPublication == publicationPageDownloadedCounter) {
            // DONE LOADING PAGES
            // check if all files from the publication are downloaded
            final List<PublicationPage> publicationPages = pagesNotDownloadedForPublicationID(mPubliationDownloading.getPublicationID());
            if (publicationPages.size() == 0) {

                // UPDATE PUBLICATION DOWNLOADED AS TRUE
                final ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();
                mPubliationDownloading.setDownloaded(true);
                publicationDao.update(mPubliationDownloading);

                publicationsToDownload.remove(mPubliationDownloading);

                // download next
                downloadPublicationFilesInQueue();

            } else {
                // ERROR...  NOT ALL FILES DOWNLOADED
                Log.e(TAG, "ERROR!! RETRY!! " + retryCount + " --> not all files downloaded in this publication!!");

                if (retryCount == mNumberOfPublicationsToDownload * 2) {
                    // cancel action
                    listener.onDownloadFailed(new TWApiException(TAG + " - exceeded number of retry's!!", false));
                } else {
                    retryCount++;
                    // restart
                    downloadPublicationFilesInQueue();
                }
            }
        }
    }

    /**
     * Upserts the page rows of one publication from GetPublicationPages/. Each page is rebuilt
     * from its XML entry and given the publication id passed in, because
     * publicationPageForXmlEntry does not read one.
     */
    private void downloadPublicationPages(final int publicationID) throws TWApiException {

        Log.d(TAG, "downloadPublicationPages " + publicationID);

        if (!mErrorOccured) {
            TWApiClient apiClient = new TWApiClient(mContext);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("PublicationId", String.valueOf(publicationID)));

            // create XML DOM
            XmlDom xmlResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "GetPublicationPages/", nameValuePairs, true);

            // This broad catch also catches the TWApiException thrown below and anything escaping
            // the transaction, and rethrows each as a TWApiException with the tag prefixed to its
            // message.
            try {

                if (xmlResult != null && xmlResult instanceof XmlDom) {
                    // pages
                    final List<XmlDom> pages = xmlResult.tags("page");
                    final TWApplication application = (TWApplication) mContext.getApplicationContext();
                    final PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();

                    final Runnable r = new Runnable() {
                        public void run() {
                            for (XmlDom publicationXML : pages) {
                                // check if exist
                                long publicationPageID = Long.valueOf(publicationXML.text("PublicationPageID"));
                                PublicationPage page = publicationPageForXmlEntry(publicationXML);
                                page.setPublicationID(publicationID);
                                // An existing row is replaced by the freshly parsed object without
                                // setting the downloaded flag here; only new rows get false
                                // explicitly.
                                if (pagesDao.load(publicationPageID) != null) {
                                    // update
                                    pagesDao.update(page);
                                } else {
                                    page.setPDFDownloaded(false);
                                    pagesDao.insert(page);
                                }
                            }
                        }
                    };

                    application.daoSession.runInTx(r);
                    return;
                }
                // --- error --
                mErrorOccured = true;
                throw new TWApiException(TAG + " - error parsing publication pages", false);

            } catch (Exception e) {
                e.printStackTrace();
                throw new TWApiException(TAG + " - " + e.getMessage(), false);
            }
        }
    }

    /**
     * Upserts the placement of contents on pages, keyed by PublicationPageContentID, giving each
     * row the publication id passed in. A missing response sets mErrorOccured and throws. Parse
     * and constraint errors inside the transaction are rethrown without setting the flag.
     */
    private void downloadPublicationPageContent(final int publicationID) throws TWApiException {
        if (!mErrorOccured) {
            TWApiClient apiClient = new TWApiClient(mContext);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("PublicationId", String.valueOf(publicationID)));

            // create XML DOM
            XmlDom xmlResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "GetPublicationPageContent/", nameValuePairs, true);

            if (xmlResult != null && xmlResult instanceof XmlDom) {
                // pages
                final List<XmlDom> pages = xmlResult.tags("publicationpage");
                final TWApplication application = (TWApplication) mContext.getApplicationContext();
                final PublicationPageContentDao pageContentDao = application.daoSession.getPublicationPageContentDao();
                try {

                    final Runnable r = new Runnable() {
                        public void run() {
                            for (XmlDom publicationXML : pages) {
                                // check if exist
                                long publicationPageContentID = Long.valueOf(publicationXML.text("PublicationPageContentID"));
                                PublicationPageContent pageContent = publicationPageContentForXmlEntry(publicationXML);
                                pageContent.setPublicationID(publicationID);
                                if (pageContentDao.load(publicationPageContentID) != null) {
                                    // update
                                    pageContentDao.update(pageContent);
                                } else {
                                    // insert
                                    pageContentDao.insert(pageContent);
                                }
                            }
                        }
                    };

                    application.daoSession.runInTx(r);

                    return;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    throw new TWApiException("DownloadHelperParser - " + e.getMessage());
                } catch (android.database.sqlite.SQLiteConstraintException e) {
                    e.printStackTrace();
                    throw new TWApiException("DownloadHelperParser - " + e.getMessage());
                }
            }

            mErrorOccured = true;
            throw new TWApiException("DownloadHelperParser - error parsing page content");
        }
    }

    /**
     * For each content element, the content row is upserted first and then its nested ContentItem
     * elements, all inside one transaction, so the items can be linked to the content just
     * written.
     */
    private void downloadPublicationPageContentItems(final int publicationID) throws TWApiException {
        if (!mErrorOccured) {
            TWApiClient apiClient = new TWApiClient(mContext);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("PublicationId", String.valueOf(publicationID)));

            // create XML DOM
            XmlDom xmlResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "GetPublicationContentItems/", nameValuePairs, true);

            if (xmlResult != null && xmlResult instanceof XmlDom) {
                // contents
                final List<XmlDom> pages = xmlResult.tags("content");
                final TWApplication application = (TWApplication) mContext.getApplicationContext();
                final ContentItemDao contentItemDao = application.daoSession.getContentItemDao();
                final ContentDao contentDao = application.daoSession.getContentDao();
                try {

                    final Runnable r = new Runnable() {
                        public void run() {
                            for (XmlDom publicationXML : pages) {
                                // check if exist

                                // FIRST START PARSING CONTENT
                                Content content = contentForXmlEntry(publicationXML);
                                long contentId = content.getContentID();
                                // The publication id comes from the request, because
                                // contentForXmlEntry reads only id and category.
                                content.setPublicationID(publicationID);
                                if (contentDao.load(contentId) != null) {
                                    // update
                                    contentDao.update(content);
                                } else {
                                    contentDao.insert(content);
                                }

                                // THEN START PARSING CONTENT ITEMS
                                List<XmlDom> contentNode = publicationXML.tags("ContentItem");
                                for (XmlDom entry : contentNode) {
                                    ContentItem contentItem = contentItemForXmlEntry(entry);
                                    // link the item to its content
                                    contentItem.setContentID(content.getContentID());
                                    // Content items are keyed by ContentItemID alone, so an id
                                    // seen again under another content is updated and relinked to
                                    // that content.
                                    if (contentItemDao.load(contentItem.getContentItemId()) != null) {
                                        // update
                                        contentItemDao.update(contentItem);
                                    } else {
                                        //insert
                                        contentItemDao.insert(contentItem);
                                    }
                                }
                            }
                        }
                    };

                    application.daoSession.runInTx(r);

                    return;

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    throw new TWApiException("DownloadHelperParser - " + e.getMessage());
                } catch (android.database.sqlite.SQLiteConstraintException e) {
                    e.printStackTrace();
                    throw new TWApiException("DownloadHelperParser - " + e.getMessage());
                } catch (NullPointerException e) {
                    // A NullPointerException raised while parsing or storing is wrapped like the
                    // other failures instead of escaping as a runtime exception.
                    e.printStackTrace();
                    throw new TWApiException("DownloadHelperParser - " + e.getMessage());
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new TWApiException("DownloadHelperParser - " + e.getMessage());
                }
            }
            mErrorOccured = true;
            throw new TWApiException("DownloadHelperParser - error parsing page content items");
        }
    }

    /**
     * Stores the extra per-page content items. The parser also writes a ContentItemMapping for
     * each RelatedContent child, and since it runs inside this runnable, those mappings are part
     * of the same transaction as the items.
     */
    private void downloadPublicationPageExtraContentItems(final int publicationID) throws TWApiException {
        if (!mErrorOccured) {
            TWApiClient apiClient = new TWApiClient(mContext);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("PublicationId", String.valueOf(publicationID)));

            // create XML DOM
            XmlDom xmlResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "GetPublicationPageContentItem/", nameValuePairs, true);

            if (xmlResult != null && xmlResult instanceof XmlDom) {
                // pages
                final List<XmlDom> pages = xmlResult.tags("publicationpage");
                final TWApplication application = (TWApplication) mContext.getApplicationContext();
                final PublicationPageContentItemDao pageContentDao = application.daoSession.getPublicationPageContentItemDao();
                try {

                    final Runnable r = new Runnable() {
                        public void run() {
                            for (XmlDom publicationXML : pages) {
                                // check if exist
                                long publicationPageContentItemID = Long.valueOf(publicationXML.text("PublicationPageContentItemID"));
                                PublicationPageContentItem pageContent = publicationPageContentItemForXmlEntry(publicationXML, publicationID);
                                if (pageContentDao.load(publicationPageContentItemID) != null) {
                                    // update
                                    pageContentDao.update(pageContent);
                                } else {
                                    // insert
                                    pageContentDao.insert(pageContent);
                                }
                            }
                        }
                    };

                    application.daoSession.runInTx(r);

                    return;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    throw new TWApiException("DownloadHelperParser - " + e.getMessage());
                } catch (android.database.sqlite.SQLiteConstraintException e) {
                    e.printStackTrace();
                    throw new TWApiException("DownloadHelperParser - " + e.getMessage());
                }
            }

            mErrorOccured = true;
            throw new TWApiException("DownloadHelperParser - error parsing page content");
        }
    }

    public void downloadTOPublicationZipForContentPackage(int contentPackageID) {
        // not implemented
    }

    /**
     * Upserts page rows from a JSON object holding PublicationId and a PublicationPages array, in
     * one transaction. Errors inside the runnable are handled there: a JSON error reports
     * onDownloadFailed and a page parse error is only printed. In both cases the runnable returns
     * normally, so pages written before the error are committed and this method does not throw for
     * them.
     */
    public void insertTOPublicationPages(final JSONObject json) throws TWApiException {
        final TWApplication application = (TWApplication) mContext.getApplicationContext();
        final PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();
        try {
            final Runnable r = new Runnable() {
                public void run() {
                    try {
                        JSONArray jsonArray = json.getJSONArray("PublicationPages");
                        long publicationId = json.getLong("PublicationId");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject jsonObject = jsonArray.getJSONObject(i);
                            final long publicationPageID = jsonObject.getLong("PublicationPageId");
                            PublicationPage page = publicationPageForTOJsonObject(jsonObject);
                            page.setPublicationID(publicationId);
                            if (pagesDao.load(publicationPageID) != null) {
                                // update
                                pagesDao.update(page);
                            } else {
                                // Only new rows get the downloaded flag set to false; updated rows
                                // are replaced by the parsed object as it stands.
                                page.setPDFDownloaded(false);
                                pagesDao.insert(page);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onDownloadFailed(new TWApiException(TAG + " - JSON Error, downloading publication pages"));
                    } catch (TWApiException e) {
                        e.printStackTrace();
                    }
                }
            };

            application.daoSession.runInTx(r);
            return;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new TWApiException(TAG + " - " + e.getMessage());
        }
    }

    /**
     * Builds page objects without storing them and without a publication id, since only each
     * page's own fields are read. A malformed entry raises TWApiException, either from here or
     * from publicationPageForTOJsonObject.
     */
    public ArrayList<PublicationPage> publicationPagesForContentpackageId(JSONObject jsonObject) throws TWApiException {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("PublicationPages");
            ArrayList<PublicationPage> publicationPages = new ArrayList<PublicationPage>();

            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject pageObject = jsonArray.getJSONObject(i);
                PublicationPage page = publicationPageForTOJsonObject(pageObject);
                // We don't store these in the database, so we just add page to the array.
                publicationPages.add(page);
            }
            return publicationPages;
        } catch (JSONException e) {
            throw new TWApiException(TAG + " - " + e.getMessage());
        }
    }

    /**
     * Reads the Pages array and keeps, for each page, only its id and the Name of its nested
     * PageTemplate object. A page without PageTemplate makes the whole call fail.
     */
    public ArrayList<TWPublicationPage> pageTemplatesForContentPackageId(JSONObject jsonObject) throws TWApiException {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("Pages");
            ArrayList<TWPublicationPage> publicationPages = new ArrayList<TWPublicationPage>();

            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject pageObject = jsonArray.getJSONObject(i);

                TWPublicationPage publicationPage = new TWPublicationPage();
                publicationPage.setPublicationPageId(pageObject.getInt("PublicationPageId"));
                publicationPage.setPageTemplateName(pageObject.getJSONObject("PageTemplate").getString("Name"));
                publicationPages.add(publicationPage);

            }
            return publicationPages;
        } catch (JSONException e) {
            throw new TWApiException(TAG + " - " + e.getMessage());
        }
    }

    // parse object
    private ContentPackagePublication publicationForXmlEntry(XmlDom entry, ContentPackagePublication publication) {

        // Copies the XML fields onto the given object and returns it, so the same method serves
        // both update and insert. The downloaded flag is never touched here. All integer fields
        // except NumberOfPages must be present and numeric, or Integer.valueOf throws.
        publication.setContentPackageID(Integer.valueOf(entry.text("ContentPackageID")));
        publication.setPublicationID(Long.valueOf(entry.text("PublicationID")));
        publication.setPublicationName(entry.text("PublicationName"));
        publication.setPublicationType(entry.text("PublicationType"));
        publication.setPublicationPosition(Integer.valueOf(entry.text("PublicationPosition")));

        publication.setPublicationThumbnail(Integer.valueOf(entry.text("ThumbnailPublicationPageID")));
        publication.setImagesAvailable(stringToBoolean(entry.text("ImagesAvailable")));
        publication.setTextAvailable(stringToBoolean(entry.text("TextAvailable")));
        publication.setOptional(stringToBoolean(entry.text("DownloadOptional")));
        // An empty NumberOfPages is stored as 0. Example: "" gives 0 and "24" gives 24.
        if (!entry.text("NumberOfPages").equals("")) {
            publication.setNumberOfPages(Integer.valueOf(entry.text("NumberOfPages")));
        } else {
            publication.setNumberOfPages(0);
        }
        publication.setPublicationTitleFormat(entry.text("PublicationTitleFormat"));

        return publication;

    }

    // parse object
    private PublicationPage publicationPageForXmlEntry(XmlDom entry) {

        // Builds a new page that has no publication id or downloaded flag set; callers add the
        // publication id.
        PublicationPage page = new PublicationPage();
        page.setPublicationPageID(Long.valueOf(entry.text("PublicationPageID")));
        page.setPageNumber(Integer.valueOf(entry.text("PageNumber")));
        page.setPageLabel(entry.text("PageLabel"));
        page.setPagePositionType(entry.text("PagePositionType"));
        page.setPageCategory(entry.text("PageCategory"));

        return page;

    }

    /**
     * The JSON variant reads only id, page number and category; label and position type are left
     * unset.
     */
    private PublicationPage publicationPageForTOJsonObject(JSONObject jsonOBJ) throws TWApiException {
        PublicationPage page = new PublicationPage();
        try {
            page.setPublicationPageID(jsonOBJ.getLong("PublicationPageId"));
            page.setPageNumber(jsonOBJ.getInt("PageNumber"));
            page.setPageCategory(jsonOBJ.getString("PageCategory"));
        } catch (JSONException e) {
            throw new TWApiException(TAG + " - " + e.getMessage());
        }
        return page;
    }

    // parse object
    private PublicationPageContent publicationPageContentForXmlEntry(XmlDom entry) {

        PublicationPageContent pageContent = new PublicationPageContent();

        // Each of these fields must hold a number; a missing or malformed value throws
        // NumberFormatException, which callers wrap as TWApiException.
        pageContent.setPublicationPageContentID(Long.valueOf(entry.text("PublicationPageContentID")));
        pageContent.setPublicationPageID(Long.valueOf(entry.text("PublicationPageID")));
        pageContent.setContentID(Integer.valueOf(entry.text("ContentID")));
        pageContent.setStartX(Integer.valueOf(entry.text("StartX")));
        pageContent.setStartY(Integer.valueOf(entry.text("StartY")));
        pageContent.setWidth(Integer.valueOf(entry.text("Width")));
        pageContent.setHeight(Integer.valueOf(entry.text("Height")));

        return pageContent;

    }

    // parse object
    private PublicationPageContentItem publicationPageContentItemForXmlEntry(XmlDom entry, int publicationId) {

        // Besides parsing, this writes rows: every RelatedContent child is stored directly in the
        // ContentItemMapping table while the item itself is returned for the caller to upsert.
        PublicationPageContentItem pageContentItem = new PublicationPageContentItem();

        final long publicationPageContentItemId = Long.valueOf(entry.text("PublicationPageContentItemID"));
        pageContentItem.setPublicationPageContentItemID(publicationPageContentItemId);
        pageContentItem.setPublicationPageID(Long.valueOf(entry.text("PublicationPageID")));
        pageContentItem.setContentID(Integer.valueOf(entry.text("ContentID")));
        pageContentItem.setStartX(Integer.valueOf(entry.text("StartX")));
        pageContentItem.setStartY(Integer.valueOf(entry.text("StartY")));
        pageContentItem.setWidth(Integer.valueOf(entry.text("Width")));
        pageContentItem.setHeight(Integer.valueOf(entry.text("Height")));
        pageContentItem.setPublicationID(publicationId);

        // store a mapping for each related content item
        List<XmlDom> relatedContents = entry.tags("RelatedContent");
        // Each related content item id yields one mapping to this page content item and
        // publication.
        for (XmlDom relatedContent : relatedContents) {
            long contentItemId = Long.valueOf(relatedContent.text("RelatedContentItemId"));

            final TWApplication application = (TWApplication) mContext.getApplicationContext();
            ContentItemMappingDao contentItemMappingDao = application.daoSession.getContentItemMappingDao();

            final ContentItemMapping contentItemMapping = mappingForContentItemId(contentItemId, publicationPageContentItemId, publicationId);
            // insertOrReplace replaces a mapping whose key already exists instead of raising a
            // constraint error, so reparsing the same data does not fail here.
            contentItemMappingDao.insertOrReplace(contentItemMapping);
        }
        return pageContentItem;

    }

    /**
     * Plain value builder for one mapping row; it does not write to the database.
     */
    private ContentItemMapping mappingForContentItemId(long contentItemId, long publicationPageContentItemId, long publicationId) {
        final ContentItemMapping contentItemMapping = new ContentItemMapping();
        contentItemMapping.setContentItemID(contentItemId);
        contentItemMapping.setPublicationPageContentItemID(publicationPageContentItemId);
        contentItemMapping.setPublicationID(publicationId);

        return contentItemMapping;
    }

    /**
     * Only id and category are read; the caller adds the publication id.
     */
    private Content contentForXmlEntry(XmlDom entry) {
        Content content = new Content();
        content.setContentID(Long.valueOf(entry.text("ContentID")));
        content.setCategory(entry.text("Category"));
        return content;
    }

    // parse object
    private ContentItem contentItemForXmlEntry(XmlDom entry) {

        // The id goes through the constructor; downloadPublicationPageContentItems sets the
        // content id link afterwards.
        ContentItem contentItem = new ContentItem(Long.valueOf(entry.text("ContentItemID")));

        // map the server content type to the local content type
        String contentType = entry.attr("ContentType");

        // Server content types are mapped to local type names: text/xml to ContentItemText,
        // text/advertise to ContentItemAdvertise and image/jpeg to ContentItemImage. Any other
        // value is stored unchanged.
        if (contentType.equals("text/xml")) {
            contentType = "ContentItemText";
        } else if (contentType.equals("text/advertise")) {
            contentType = "ContentItemAdvertise";
        } else if (contentType.equals("image/jpeg")) {
            contentType = "ContentItemImage";
        }

        contentItem.setContentItemUrl(entry.text("ContentItemUrl"));
        contentItem.setContentType(contentType);
        contentItem.setTitle(entry.text("Title"));
        contentItem.setShortText(entry.text("ShortText"));

        String subTitle = entry.text("SubTitle");
        String introText = entry.text("Introduction");

        // The first branch applies whenever both texts are non-null, even if one of them is empty.
        // Example: SubTitle "Sport" with Introduction "Match report" gives "<h2>Sport</h2>Match
        // report".
        if (subTitle != null && introText != null) {
            contentItem.setIntroText("<h2>" + subTitle + "</h2>" + entry.text("Introduction"));
        } else if (subTitle != null && !subTitle.isEmpty()) {
            contentItem.setIntroText("<h2>" + subTitle + "</h2>");
        } else if (introText != null && !introText.isEmpty()) {
            contentItem.setIntroText(introText);
        } else {
            contentItem.setIntroText("");
        }

        contentItem.setHtmlText(entry.text("HtmlText"));
        contentItem.setAuthor(entry.text("Author"));

        return contentItem;

    }

    // helpers
    private boolean stringToBoolean(String variable) {
        // Only the exact lowercase string true maps to true; "True", "1" and "" all give false,
        // and a null argument throws NullPointerException.
        return variable.equals("true");
    }

    /**
     * Publications whose files are pending, drained from the front by
     * downloadPublicationFilesInQueue and by the page callbacks.
     */
    private List<ContentPackagePublication> publicationsToDownload;
    /**
     * Publication whose pages the callbacks are currently counting; it is set when a pass starts,
     * and when it completes it is updated and removed from the queue.
     */
    private ContentPackagePublication mPubliationDownloading;

    // counters
    private int publicationPageDownloadedCounter;
    /**
     * Queue size fixed at the start of downloadPdFFilesForContentPackage. The retry limit is twice
     * this value and does not shrink as publications finish.
     */
    private int mNumberOfPublicationsToDownload;


    // Retry counter, if the downloads failed.
    // you will try 2 times per publication ;)
    private int retryCount = 0;
}
