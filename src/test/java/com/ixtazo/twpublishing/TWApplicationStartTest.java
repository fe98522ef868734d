/*
 * Checks what starting the application process leaves behind on the default phone configuration,
 * under Robolectric's runner. The single test takes the already created application object and
 * lists the tables in its SQLite database through sqlite_master. It then compares the three
 * download tokens held in preferences with their string resources and confirms that the
 * preferred-reader preference holds the PDF mode.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's process as the manifest starts it, on the default (phone) screen. */
@RunWith(RobolectricTestRunner.class)
public class TWApplicationStartTest {

    @Test
    public void startCreatesTablesSeedsTokensAndSetsPdfReaderOnPhone() {
        // Robolectric builds the application and runs its startup before the test body, so the
        // database and preferences read below are already in their started state.
        TWApplication app = (TWApplication) RuntimeEnvironment.getApplication();

        List<String> tables = new ArrayList<String>();
        // sqlite_master holds every schema object; binding "table" as the type keeps indexes and
        // views out, so each expected name must exist as an actual table.
        Cursor c = app.database.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
        while (c.moveToNext())
            tables.add(c.getString(0));
        c.close();
        for (String table : new String[]{"CONTENT_PACKAGE", "CONTENT_PACKAGE_PUBLICATION", "PUBLICATION_PAGE",
                "PUBLICATION_PAGE_CONTENT", "PUBLICATION_PAGE_CONTENT_ITEM", "CONTENT", "CONTENT_ITEM",
                "CONTENT_ITEM_MAPPING", "ADVERTISE"})
            assertTrue(table, tables.contains(table));

        // Each preference must equal its string resource exactly, so a startup that skipped
        // seeding any one of the three tokens fails here.
        assertEquals(app.getString(R.string.download_token), TWPreferencesHelper.getDownloadToken(app));
        assertEquals(app.getString(R.string.livenews_download_token), TWPreferencesHelper.getLiveNewsDownloadToken(app));
        assertEquals(app.getString(R.string.secondary_download_token), TWPreferencesHelper.getSecondaryDownloadToken(app));

        // The preference stores the enum's ordinal, so the expected value follows
        // DownloadModePDF's position within DownloadMode.
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(),
                TWPreferencesHelper.getIntvalue(app, "UD_PREFERED_READER"));
    }
}
