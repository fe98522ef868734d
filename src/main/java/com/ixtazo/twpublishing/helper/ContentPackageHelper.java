/*
 * Static helpers that answer questions about stored content packages, their publications and
 * pages, and that build the on-disk paths where package archives and extracted data are kept. Each
 * database lookup casts the passed Context's application context to TWApplication and queries its
 * daoSession, so callers must supply a context belonging to that application. Most availability
 * and download checks rest on one query: the "Main" publication of a package whose title format
 * comes from stringForDownloadMode. contentPackageMayOpen and isPublicationViewable combine that
 * lookup with page queries. The file helpers compute zip and unzip locations, and the JSON readers
 * find one extracted file there, parse it with DownloadHelperParser and return its pages sorted.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.model.TWPublicationPage;
import com.ixtazo.twpublishing.api.parser.DownloadHelperParser;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds no state; every member is static, and the two nested comparators are the only instance
 * types.
 */
public class ContentPackageHelper {

    private static final String TAG = "ContentpackageHelper";

    /**
     * Builds a display date, optionally prefixed with the localized weekday name taken from
     * pattern "EEEE". The weekday separator is a newline when newLine is true and a space
     * otherwise. Whether the weekday appears at all is decided by
     * TWAppManager.isArchiveDateShowWeekday, not by the caller.
     */
    public static String getFormattedPubicationDate(Context context, java.util.Date date, boolean newLine) {

        // The weekday is formatted first, because applyPattern below replaces this formatter's
        // pattern while keeping its locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", new Locale(TWAppManager.getAppLocale(context)));
        String weekdayString = dateFormat.format(date);
        final String dateFormatString = TWAppManager.getArchiveDateFormat(context);
        // Reusing the same formatter means the configured archive pattern is rendered in the app
        // locale too.
        dateFormat.applyPattern(dateFormatString);
        String dateString = dateFormat.format(date);

        String publicationDate;

        if (newLine) {
            if (TWAppManager.isArchiveDateShowWeekday(context))
                publicationDate = weekdayString + "\n" + dateString;
            else
                publicationDate = dateString;
        } else {
            if (TWAppManager.isArchiveDateShowWeekday(context))
                publicationDate = weekdayString + " " + dateString;
            else
                publicationDate = dateString;
        }
        return publicationDate;
    }

    /**
     * Formats the date with a caller-supplied SimpleDateFormat pattern and the fixed locale built
     * here, so it ignores the app locale used by getFormattedPubicationDate.
     */
    public static String getFormattedPubicationDateWithPattern(java.util.Date date, String theFormat) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(theFormat, new Locale("nl_NL"));
        final String dateString = dateFormat.format(date);

        return dateString;
    }

    /**
     * True when at least one "Main" publication of the package has the replica title format. The
     * format is matched with SQL LIKE, so any % or _ in the configured value acts as a wildcard,
     * while the tablet-optimized checks below use exact equality. limit(1) keeps the result to at
     * most one row because only existence matters.
     */
    public static boolean pdfPublicationsAvailable(ContentPackage contentPackage, Context context) {
        final TWApplication application = (TWApplication) context.getApplicationContext();
        final long contentpackageId = contentPackage.getContentPackageID();
        List<ContentPackagePublication> publications =
                application.daoSession.getContentPackagePublicationDao()
                        .queryBuilder()
                        .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentpackageId),
                                ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
                                ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModePDF, context)))
                        .limit(1).list();
        Log.d(TAG, "publications: " + publications.size());
        return publications != null && publications.size() > 0;
    }

    /**
     * Convenience overload that resolves the package by id and delegates to
     * pdfPublicationsAvailable.
     */
    public static boolean pdfPublicationsAvailableForContentPackageId(int contentPackageId, Context context) {
        ContentPackage cp = contentPackageForContentPackageId(contentPackageId, context);
        return pdfPublicationsAvailable(cp, context);
    }

    /**
     * Looks up the single replica-format "Main" publication and reports its Downloaded flag. A
     * missing row or a null flag both yield false, so the Boolean is never unboxed while null.
     */
    public static boolean mainPdfPublicationDownloaded(ContentPackage contentPackage, Context context) {

        final TWApplication application = (TWApplication) context.getApplicationContext();
        final long contentpackageId = contentPackage.getContentPackageID();
        ContentPackagePublication publication = application.daoSession.getContentPackagePublicationDao()
                .queryBuilder()
                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentpackageId),
                        ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
                        ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModePDF, context)))
                .limit(1).unique();

        return publication != null && publication.getDownloaded() != null && publication.getDownloaded();
    }


    /**
     * Same check as mainPdfPublicationDownloaded, but it matches the title format
     * "TabletOptimized" exactly instead of through LIKE.
     */
    public static boolean mainTOPublicationDownloaded(ContentPackage contentPackage, Context context) {

        final TWApplication application = (TWApplication) context.getApplicationContext();
        final long contentpackageId = contentPackage.getContentPackageID();
        ContentPackagePublication publication = application.daoSession.getContentPackagePublicationDao()
                .queryBuilder()
                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentpackageId),
                        ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
                        ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq(stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context)))
                .limit(1).unique();

        return publication != null && publication.getDownloaded() != null && publication.getDownloaded();
    }

    /**
     * Existence test for a "Main" publication in the "TabletOptimized" title format; it does not
     * look at the Downloaded flag.
     */
    public static boolean toPublicationAvailable(ContentPackage contentPackage, Context context) {

        final TWApplication application = (TWApplication) context.getApplicationContext();
        final long contentpackageId = contentPackage.getContentPackageID();
        List<ContentPackagePublication> publications = application.daoSession.getContentPackagePublicationDao()
                .queryBuilder()
                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentpackageId),
                        ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
                        ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq(stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context)))
                .limit(1).list();

        return publications != null && publications.size() > 0;
    }

    /**
     * Convenience overload that resolves the package by id and delegates to
     * toPublicationAvailable.
     */
    public static boolean toPublicationAvailableForContentPackageId(int contentPackageId, Context context) {
        ContentPackage cp = contentPackageForContentPackageId(contentPackageId, context);
        return toPublicationAvailable(cp, context);
    }

    /**
     * Maps a download mode to the PublicationTitleFormat value stored on publications. The PDF
     * mode uses the configured replica format; every other mode falls to "TabletOptimized", so a
     * new enum constant would also map there unless a case is added.
     */
    public static String stringForDownloadMode(TWDownloadHelper.DownloadMode downloadMode, Context context) {
        switch (downloadMode) {
            case DownloadModePDF:
                return TWAppManager.getReplicaPublicationTitleFormat(context);
            default:
                return "TabletOptimized";
        }
    }

    /**
     * Returns the package with the given id, or null when none matches or the query throws,
     * because any exception is swallowed.
     */
    public static ContentPackage contentPackageForContentPackageId(long contentPackageId, Context context) {
        ContentPackage cp = null;
        try {
            final TWApplication application = (TWApplication) context.getApplicationContext();
            cp = application.daoSession.getContentPackageDao().queryBuilder()
                    .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId)).unique();
        } catch (Exception e) {

        }
        return cp;
    }

    /**
     * Picks the "Main" publication in the given mode with the lowest PublicationPosition. For
     * example, rows at positions 3 and 1 yield the one at position 1. Any exception becomes a null
     * result, so callers cannot tell a failed query from a missing publication.
     */
    public static ContentPackagePublication mainPublicationForContentPackage(int contentPackageId, TWDownloadHelper.DownloadMode downloadMode, Context context) {
        ContentPackagePublication publication = null;
        try {
            final TWApplication application = (TWApplication) context.getApplicationContext();
            List<ContentPackagePublication> publications = application.daoSession.getContentPackagePublicationDao()
                    .queryBuilder()
                    .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq((long) contentPackageId),
                            ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
                            ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq(stringForDownloadMode(downloadMode, context)))
                    .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition)
                    .limit(1)
                    .list();

            publication = (publications != null && publications.size() > 0) ? publications.get(0) : null;
        } catch (Exception e) {

        }
        return publication;
    }

    /**
     * Delegates to mainPublicationForContentPackage and returns false for a missing publication or
     * a null Downloaded flag.
     */
    public static boolean isPublicationDownloaded(int contentPackageId, TWDownloadHelper.DownloadMode downloadMode, Context context) {
        ContentPackagePublication publication = mainPublicationForContentPackage(contentPackageId, downloadMode, context);
        return (publication != null && publication.getDownloaded() != null) ? publication.getDownloaded() : false;
    }

    /**
     * Availability only means a matching "Main" row exists; download state is not checked.
     */
    public static boolean isPublicationAvailable(int contentPackageId, TWDownloadHelper.DownloadMode downloadMode, Context context) {
        ContentPackagePublication publication = mainPublicationForContentPackage(contentPackageId, downloadMode, context);
        return (publication != null);
    }

    /**
     * Runs the same query as mainPublicationForContentPackage but returns only whether a row was
     * found. Exceptions are swallowed and reported as false.
     */
    public static boolean publicationAvailableWithContentPackageId(int contentPackageId, TWDownloadHelper.DownloadMode downloadMode, Context context) {
        try {
            final TWApplication application = (TWApplication) context.getApplicationContext();
            List<ContentPackagePublication> publications = application.daoSession.getContentPackagePublicationDao()
                    .queryBuilder()
                    .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq((long) contentPackageId),
                            ContentPackagePublicationDao.Properties.PublicationType.eq("Main"),
                            ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq(stringForDownloadMode(downloadMode, context)))
                    .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition)
                    .limit(1)
                    .list();

            return (publications != null && publications.size() > 0);
        } catch (Exception e) {

        }

        return false;
    }


    /**
     * Fetches the package's publication of type "hometo" without filtering on title format. Unlike
     * the helpers above, it does not catch exceptions thrown by unique().
     */
    public static ContentPackagePublication homeToPublicationForContentPackage(int contentPackageId, Context context) {
        final TWApplication application = (TWApplication) context.getApplicationContext();
        ContentPackagePublication homePublication = application.daoSession.getContentPackagePublicationDao()
                .queryBuilder()
                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq((long) contentPackageId),
                        ContentPackagePublicationDao.Properties.PublicationType.eq("hometo"))
                .unique();

        return homePublication;
    }

    /**
     * A publication is viewable when its Downloaded flag is true and at least one page is known
     * for it. Tablet-optimized publications count pages parsed from the extracted JSON, using the
     * non-night unzip path; other formats count PublicationPage rows in the database.
     */
    public static boolean isPublicationViewable(ContentPackagePublication publication, Context context) {
        int pageCount = 0;

        if (publication.getPublicationTitleFormat().equals(stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context))) {
            try {
                // The package id is cast from long to int to match the file-path helpers, which
                // key on int ids.
                ArrayList<PublicationPage> pages = publicationPagesForTOContentPackageID((int) publication.getContentPackageID(), context, false);
                if (pages != null) {
                    pageCount = pages.size();
                }
            } catch (TWApiException e) {
                // An unreadable or unparsable publication JSON counts as not viewable instead of
                // being passed on to the caller.
                return false;
            }
        } else {
            pageCount = publicationPagesForPublicationId(publication.getPublicationID(), context).size();
        }

        // The page count is computed before the Downloaded flag is checked, so even an
        // undownloaded publication costs a page query or a file read.
        boolean isViewable = publication.getDownloaded() != null && publication.getDownloaded() && pageCount > 0;

        return isViewable;
    }

    /**
     * Allows opening once more than 20 percent of the replica main publication's pages are
     * downloaded. The percentage uses integer division: 3 of 10 pages gives 30 and returns true,
     * while 2 of 10 gives exactly 20 and returns false. A publication with no pages scores 0, and
     * a package without a replica main publication returns false.
     */
    public static boolean contentPackageMayOpen(ContentPackage contentPackage, Context context) {
        ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage((int) contentPackage.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, context);
        if (mainPublication != null) {
            final int maxPageCount = ContentPackageHelper.publicationPagesForPublicationId(mainPublication.getPublicationID(), context).size();
            final int pageCountDownloaded = PublicationHelper.pagesDownloadedForPublicationID(mainPublication.getPublicationID(), context).size();
            final int percentageDownloaded = maxPageCount > 0 ? pageCountDownloaded * 100 / maxPageCount : 0;

            Log.e(TAG, "percentageDownloaded " + percentageDownloaded + " pageCountDownloaded " + pageCountDownloaded + " maxPageCount " + maxPageCount);
            if (percentageDownloaded > 20) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Non-night editions put the archive directly in the base directory under a name carrying the
     * id, for example to_zip_contentPackageID_42.zip. Night editions use the package's own HTML5
     * directory, for example 42.zip inside it. The unzip and HTML variants below follow the same
     * split.
     */
    public static File zipFilePathForContentPackageID(int contentPackageID, Context context, boolean isNightEdition) {
        File filePath;
        if (!isNightEdition) {
            File directory = FileLocationHelper.twipeBaseDirectory(context);
            filePath = new File(directory, "to_zip_contentPackageID_" + contentPackageID + ".zip");
        } else {
            File directory = TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(context, contentPackageID);
            filePath = new File(directory, contentPackageID + ".zip");
        }

        return filePath;
    }

    /**
     * Target directory for extracting the package archive. publicationFileForContentPackageId and
     * publicationTDMFileForContentPackageId search inside this directory.
     */
    public static File unzipFilePathForContentPackageID(int contentPackageID, Context context, boolean isNightEdition) {
        File filePath;
        if (!isNightEdition) {
            File directory = FileLocationHelper.twipeBaseDirectory(context);
            filePath = new File(directory, "zip_contentPackageID_" + contentPackageID);
        } else {
            File directory = TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(context, contentPackageID );
            filePath = new File(directory, "" + contentPackageID);
        }

        return filePath;
    }

    /**
     * Path of the separate HTML archive; night editions always name it html.zip inside the
     * per-package directory.
     */
    public static File zipHTMLFilePathForContentPackageID(int contentPackageID, Context context, boolean isNightEdition) {
        File filePath;
        if (!isNightEdition) {
            File directory = FileLocationHelper.twipeBaseDirectory(context);
            filePath = new File(directory, "to_zip_html_contentPackageID_" + contentPackageID + ".zip");
        } else {
            File directory = TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(context, contentPackageID);
            filePath = new File(directory, "html.zip");
        }

        return filePath;
    }

    /**
     * Extraction directory for the HTML archive, which is a fixed "html" subdirectory for night
     * editions.
     */
    public static File unzipHTMLFilePathForContentPackageID(int contentPackageID, Context context, boolean isNightEdition) {
        File filePath;
        if (!isNightEdition) {
            File directory = FileLocationHelper.twipeBaseDirectory(context);
            filePath = new File(directory, "zip_html_contentPackageID_" + contentPackageID);
        } else {
            File directory = TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(context, contentPackageID);
            filePath = new File(directory, "html");
        }

        return filePath;
    }

    /**
     * Per-package advertisement directory under the base directory, for example
     * advertise_contentPackageID_42.
     */
    public static File advertiseFilePathForContentPackageID(int contentPackageID, Context context) {
        File directory = FileLocationHelper.twipeBaseDirectory(context);
        File filePath = new File(directory, "advertise_contentPackageID_" + contentPackageID);

        return filePath;
    }

    /**
     * Path for one advertisement inside the per-package directory, for example
     * advertise_contentPackageID_42/advertise_7 for package 42 and advertisement 7.
     */
    public static File advertiseFilePathForContentPackageID(int contentPackageID, int advertiseId, Context context) {
        File directory = FileLocationHelper.twipeBaseDirectory(context);
        File filePath = new File(directory, "advertise_contentPackageID_" + contentPackageID + "/advertise_" + advertiseId);

        return filePath;
    }

    /**
     * Returns the one extracted file whose name starts with "publication-". listFiles yields null
     * when the directory is missing or not a directory. Both that case and finding zero or several
     * matches return null, so callers must handle null.
     */
    public static File publicationFileForContentPackageId(int contentPackageID, Context context, boolean isNightEdition) {
        File f = unzipFilePathForContentPackageID(contentPackageID, context, isNightEdition);

        File[] files = f.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.startsWith("publication-");
            }
        });

        if (files != null && files.length == 1) {
            if (files.length == 1) {
                return files[0];
            }
        }

        return null;
    }

    /**
     * Same lookup as publicationFileForContentPackageId for files starting with "publicationTDM-".
     * Names that start with "publication-" do not match here, because the prefix differs after
     * "publication".
     */
    public static File publicationTDMFileForContentPackageId(int contentPackageID, Context context, boolean isNightEdition) {
        File f = unzipFilePathForContentPackageID(contentPackageID, context, isNightEdition);

        File[] files = f.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.startsWith("publicationTDM-");
            }
        });

        if (files != null && files.length == 1) {
            if (files.length == 1) {
                return files[0];
            }
        }

        return null;
    }

    /**
     * Resolves the replica main publication and checks its first pages; a package without one
     * reports false.
     */
    public static boolean firstPagesAreDownloadedForContentPackageId(long contentPackageId, Context context) {
        ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage((int) contentPackageId, TWDownloadHelper.DownloadMode.DownloadModePDF, context);
        return (mainPublication != null) ? firstPagesAreDownloadedForContentPackageId(contentPackageId, mainPublication.getPublicationID(), context) : false;
    }

    /**
     * Loads at most the five lowest-numbered pages of the publication and requires every one to
     * have PDFDownloaded set to true. A null flag counts as not downloaded, and a publication with
     * no pages returns false rather than vacuously true.
     */
    public static boolean firstPagesAreDownloadedForContentPackageId(long contentPackageId, long publicationId, Context context) {
        final TWApplication application = (TWApplication) context.getApplicationContext();
        List<PublicationPage> pages = application.daoSession.getPublicationPageDao().queryBuilder()
                .where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId))
                .orderAsc(PublicationPageDao.Properties.PageNumber).limit(5).list();

        boolean allPagesAreDownloaed = false;

        // Starting at false and switching to true only when rows exist is what makes the empty
        // case report false.
        if (pages.size() > 0) {
            allPagesAreDownloaed = true;

            for (PublicationPage page : pages) {
                if (!(page.getPDFDownloaded() != null && page.getPDFDownloaded())) {
                    allPagesAreDownloaed = false;
                }
            }
        }
        return allPagesAreDownloaed;
    }

    /**
     * All page rows of a publication in ascending page number; greenDAO's list() returns an empty
     * list rather than null when nothing matches.
     */
    public static List<PublicationPage> publicationPagesForPublicationId(long publicationId, Context context) {
        final TWApplication application = (TWApplication) context.getApplicationContext();
        List<PublicationPage> pages = application.daoSession.getPublicationPageDao().queryBuilder()
                .where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId))
                .orderAsc(PublicationPageDao.Properties.PageNumber)
                .list();
        return pages;
    }

    /**
     * Restricts the page query to rows whose Downloaded property is true, still ordered by page
     * number.
     */
    public static List<PublicationPage> downloadedPublicationPagesForPublicationId(long publicationId, Context context) {
        final TWApplication application = (TWApplication) context.getApplicationContext();
        List<PublicationPage> pages = application.daoSession.getPublicationPageDao().queryBuilder()
                .where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId),
                        ContentPackagePublicationDao.Properties.Downloaded.eq(true))
                .orderAsc(PublicationPageDao.Properties.PageNumber)
                .list();
        return pages;
    }

    /**
     * Reads the extracted publication JSON for a package and returns its pages sorted by page
     * number. It returns null when publicationFileForContentPackageId finds no single matching
     * file. Any read or parse failure is printed and rethrown as TWApiException carrying only the
     * original message.
     */
    public static ArrayList<PublicationPage> publicationPagesForTOContentPackageID(int contentpackageId, Context context, boolean isNightEdition) throws TWApiException {
        File publicationJsonFile = ContentPackageHelper.publicationFileForContentPackageId(contentpackageId, context, isNightEdition);
        if (publicationJsonFile != null) {
            FileInputStream fis = null;
            BufferedReader reader = null;

            try {
                fis = new FileInputStream(publicationJsonFile);
                reader = new BufferedReader(new InputStreamReader(fis));

                String line = new String();
                StringBuffer fileContent = new StringBuffer();

                // readLine drops line terminators, so the lines are joined with nothing between
                // them before the whole text is parsed as one JSON object.
                while ((line = reader.readLine()) != null) {
                    fileContent.append(line);
                }

                DownloadHelperParser publicationParser = new DownloadHelperParser(context);
                List<PublicationPage> publicationPages = publicationParser.publicationPagesForContentpackageId(new JSONObject(fileContent.toString()));

                // The parser's order is not relied on; pages are sorted ascending by page number
                // and copied into an ArrayList to match the return type.
                Collections.sort(publicationPages, new PublicationPageNumberComparator());
                ArrayList<PublicationPage> sortedPublicationPages = new ArrayList<PublicationPage>(publicationPages);

                return sortedPublicationPages;
            } catch (Exception e) {
                e.printStackTrace();
                throw new TWApiException(e.getMessage());
            } finally {
                // Closes the reader before the stream. A close failure also becomes a
                // TWApiException, which replaces any exception already thrown in the try block.
                try {
                    if (reader != null) reader.close();
                    if (fis != null) fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new TWApiException(e.getMessage());
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Counterpart of publicationPagesForTOContentPackageID for the publicationTDM file. It always
     * uses the night-edition unzip path and returns page templates sorted by
     * TWPublicationPageNumberComparator. It returns null when no single TDM file exists.
     */
    public static ArrayList<TWPublicationPage> pageTemplatesForTOContentPackageId(int contentPackageId, Context context) throws TWApiException {
        File publicationJsonFile = ContentPackageHelper.publicationTDMFileForContentPackageId(contentPackageId, context, true);
        if (publicationJsonFile != null) {
            FileInputStream fis = null;
            BufferedReader reader = null;

            try {
                fis = new FileInputStream(publicationJsonFile);
                reader = new BufferedReader(new InputStreamReader(fis));

                String line = new String();
                StringBuffer fileContent = new StringBuffer();

                while ((line = reader.readLine()) != null) {
                    fileContent.append(line);
                }

                DownloadHelperParser publicationParser = new DownloadHelperParser(context);
                List<TWPublicationPage> publicationPages = publicationParser.pageTemplatesForContentPackageId(new JSONObject(fileContent.toString()));

                // The sort order comes from TWPublicationPageNumberComparator, which compares
                // publication page ids rather than page numbers.
                Collections.sort(publicationPages, new TWPublicationPageNumberComparator());
                ArrayList<TWPublicationPage> sortedPublicationPages = new ArrayList<TWPublicationPage>(publicationPages);

                return sortedPublicationPages;
            } catch (Exception e) {
                e.printStackTrace();
                throw new TWApiException(e.getMessage());
            } finally {
                try {
                    reader.close();
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new TWApiException(e.getMessage());
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Newest package by publication date among those stored for the current download token with
     * Quality "1". It returns null when nothing matches or when the query throws
     * IllegalArgumentException.
     */
    public static ContentPackage latestContentPackage(Context context) {

        ContentPackage cp = null;

        try {
            final TWApplication application = (TWApplication) context.getApplicationContext();
            cp = application.daoSession.getContentPackageDao().queryBuilder()
                    .where(ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getDownloadToken(context)),
                            ContentPackageDao.Properties.Quality.eq("1"))
                    .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate)
                    .limit(1).unique();
        } catch (IllegalArgumentException e) {

        }

        return cp;
    }

    /**
     * Up to 30 packages for the current download token with Quality "1", newest first.
     */
    public static List<ContentPackage> getAllContentPackages(Context context) {
        final TWApplication application = (TWApplication) context.getApplicationContext();
        List<ContentPackage> contentPackages = application.daoSession.getContentPackageDao().queryBuilder()
                .where(ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getDownloadToken(context)),
                        ContentPackageDao.Properties.Quality.eq("1"))
                .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate)
                .limit(30)
                .list();

        return contentPackages;
    }

    /**
     * Same query as getAllContentPackages, but with an explicit download token instead of the
     * stored preference.
     */
    public static List<ContentPackage> getAllContentPackagesForDownloadToken(Context context, String downloadToken) {

        Log.e(TAG, "getAllContentPackagesForDownloadToken");
        final TWApplication application = (TWApplication) context.getApplicationContext();
        List<ContentPackage> contentPackages = application.daoSession.getContentPackageDao().queryBuilder()
                .where(ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
                        ContentPackageDao.Properties.Quality.eq("1"))
                .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate)
                .limit(30)
                .list();

        return contentPackages;
    }

    /**
     * Newest downloaded packages for the token, capped at limit. Unlike the listings above, it has
     * no Quality filter and filters on ContentPackageDownloaded instead.
     */
    public static List<ContentPackage> getAllContentPackagesToKeepForDownloadToken(Context context, String downloadToken, int limit) {

        Log.e(TAG, "getAllContentPackagesForDownloadToken");
        final TWApplication application = (TWApplication) context.getApplicationContext();
        List<ContentPackage> contentPackages = application.daoSession.getContentPackageDao().queryBuilder()
                .where(ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
                        ContentPackageDao.Properties.ContentPackageDownloaded.eq(true))
                .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate)
                .limit(limit)
                .list();

        return contentPackages;
    }

    /**
     * Like latestContentPackage, but keyed on the live-news download token; a null context returns
     * null without querying.
     */
    public static ContentPackage latestLiveNewsContentPackage(Context context) {

        ContentPackage cp = null;
        if (context != null) {
            try {
                final TWApplication application = (TWApplication) context.getApplicationContext();
                cp = application.daoSession.getContentPackageDao().queryBuilder()
                        .where(ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getLiveNewsDownloadToken(context)),
                                ContentPackageDao.Properties.Quality.eq("1"))
                        .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate)
                        .limit(1).unique();
            } catch (IllegalArgumentException e) {

            }
        }
        return cp;
    }


    /**
     * Returns the teaser JSON file for a package, for example teaser_42.json in the teaser list
     * directory. It creates the file empty when it does not exist, so callers may receive a
     * zero-length file. It returns null only when creation fails with IOException.
     */
    public static File teaserListFileForContentPackageId(int contentPackageID, Context context) {
        File dir = TWDownloadFileManager.getTeaserListDirectory(context);
        File f = new File(dir, "teaser_" + contentPackageID + ".json");

        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        return f;
    }

    /**
     * Orders PublicationPage objects by ascending page number; it is used to sort pages parsed
     * from the publication JSON.
     */
    public static class PublicationPageNumberComparator implements Comparator<PublicationPage> {
        @Override
        public int compare(PublicationPage publicationPage, PublicationPage publicationPage2) {
            return Integer.valueOf(publicationPage.getPageNumber()).compareTo(Integer.valueOf(publicationPage2.getPageNumber()));
        }
    }

    /**
     * Orders TWPublicationPage objects by ascending publication page id; the class name mentions
     * page numbers, but the comparison uses only the id.
     */
    public static class TWPublicationPageNumberComparator implements Comparator<TWPublicationPage> {
        @Override
        public int compare(TWPublicationPage publicationPage, TWPublicationPage publicationPage2) {
            return Integer.valueOf(publicationPage.getPublicationPageId()).compareTo(Integer.valueOf(publicationPage2.getPublicationPageId()));
        }
    }
}
