/*
 * Opens a new server session in the background and keeps a home ("hometo") publication record in
 * the local database. openNewSession runs OpenNewSessionTask, which calls
 * TWSessionHelperParser.openNewSession and reports to the listener on the main thread.
 * insertToHomePublications reads a front-list package ID, publication ID and date from
 * preferences, under keys suffixed with the current download token. When both IDs are non-zero, it
 * replaces any stored record for that pair whose timestamp differs, along with its unzipped
 * folders, and inserts a fresh record that is not yet downloaded. The database and file work runs
 * on the calling thread.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.parser.TWSessionHelperParser;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.Date;

/**
 * Set of helper actions for opening session
 */
public class TWSessionHelper {

    private static final String TAG = "TWSessionHelper";


    private final Context mContext;

    private onSessionHelperListener listener;

    public TWSessionHelper(Context _context) {

        mContext = _context;

    }

    public void setOnSessionHelperListener(onSessionHelperListener listener) {
        this.listener = listener;
    }

    public void openNewSession() {

        // The cast makes the varargs call pass a one-element array holding null, rather than a
        // null array.
        new OpenNewSessionTask().execute((Void) null);

    }


    private class OpenNewSessionTask extends AsyncTask<Void, Void, Boolean> {

        TWApiException mException;

        @Override
        protected Boolean doInBackground(Void... _args) {

            // Starts as false rather than null, so onPostExecute can unbox it even after an
            // exception was caught.
            Boolean result = false;

            try {
                TWSessionHelperParser sessionHelperParser = new TWSessionHelperParser(mContext);
                result = sessionHelperParser.openNewSession();

            } catch (TWApiException e) {
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Any false result, including the one left by a caught exception, goes to
            // onApiException. If the parser simply returned false with no exception,
            // onApiException receives null.
            if (result) {
                if (mException == null) {
                    listener.onOpenNewSessionFinished();
                } else {
                    //Exception was raised while opening the session
                    listener.onApiException(mException);
                }
            } else {
                //the process not successful for some reason
                listener.onApiException(mException);
            }
        }
    }

    public static abstract class onSessionHelperListener {

        public abstract void onOpenNewSessionFinished();

        public abstract void onApiException(TWApiException e);

    }


    public void insertToHomePublications() {


        String downloadToken = TWPreferencesHelper.getDownloadToken(mContext);

        // Each download token has its own keys; for example, token "abc" reads
        // "FrontListCPIDForDTokenabc".
        String homeToKey = "FrontListCPIDForDToken" + downloadToken;
        int homeToCp = TWPreferencesHelper.getIntvalue(mContext, homeToKey);

        String homePublicationKey = "FrontListPBIDForDToken" + downloadToken;
        int homePublicationId = TWPreferencesHelper.getIntvalue(mContext, homePublicationKey);

        String homePublicationDateKey = "FrontListPBDateForDToken" + downloadToken;
        // The stored long is used as milliseconds since the epoch, the same unit later written
        // into the record's timestamp through getTime().
        Date homepublicationDate = new Date(TWPreferencesHelper.getLongvalue(mContext, homePublicationDateKey));

        // A zero for either ID means there is no usable front-list entry, so no record is touched
        // or inserted.
        if (homeToCp != 0 && homePublicationId != 0) {

            //since hometo cp & publication id are not empty, we can insert a new one

            insertTOPublicationWithPublicationID(homePublicationId, homeToCp, homepublicationDate);


        }

    }

    /**
     * Keeps one home publication record for the package and publication pair, dated
     * publicationDate. The lookup matches both IDs and expects at most one row through unique(). A
     * match with the same timestamp makes the method return without changes. A match with another
     * timestamp is deleted along with its unzip folders, and a new record is then inserted whether
     * or not an old one existed.
     */
    private void insertTOPublicationWithPublicationID(int publicationID, int contentPackageID, Date publicationDate) {

        //fetch the content package with the id and delete it, if there is one already
        TWApplication twApplication = ((TWApplication) mContext.getApplicationContext());
        ContentPackagePublicationDao publicationDao = twApplication.daoSession.getContentPackagePublicationDao();
        ContentPackagePublication publication = publicationDao.queryBuilder().where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageID), ContentPackagePublicationDao.Properties.PublicationID.eq(publicationID)).unique();


        if (publication != null) {

            // The timestamp is a decimal string of milliseconds, as written by setTimestamp below;
            // for example, "1500000000000" equal to publicationDate.getTime() compares as 0 and
            // skips the rewrite.
            long timeStamp = Long.valueOf(publication.getTimestamp());
            Date storedDate = new Date(timeStamp);

            if (storedDate != null && publicationDate != null && storedDate.compareTo(publicationDate) == 0)
                return;

            publication.delete();


            // Both unzip folders for the package are removed so no files remain from the replaced
            // record. A deletion failure is only logged, and the new record is still inserted.
            File unzipFileDelete = ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageID, mContext, false);
            File unzipFileDeleteHTML = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(contentPackageID, mContext, false);

            try {

                TWUtils.deleteRecursive(unzipFileDelete);
                TWUtils.deleteRecursive(unzipFileDeleteHTML);


            } catch (TWApiException e) {
                e.printStackTrace();
            }

        }

        try {

            ContentPackagePublication newHomepublication = new ContentPackagePublication();

            newHomepublication.setContentPackageID(contentPackageID);
            // Marked not downloaded because any earlier files for the package were just removed,
            // or none existed.
            newHomepublication.setDownloaded(false);
            newHomepublication.setPublicationID(publicationID);
            newHomepublication.setTimestamp(String.valueOf(publicationDate.getTime()));
            // The three "hometo" values tag this record as the home publication, as opposed to
            // other publications in the same table.
            newHomepublication.setPublicationTitleFormat("hometo");
            newHomepublication.setPublicationName("hometo");
            newHomepublication.setPublicationType("hometo");

            publicationDao.insert(newHomepublication);


        } catch (Exception e) {
            new TWApiException(e.getMessage());
        }
    }


}
