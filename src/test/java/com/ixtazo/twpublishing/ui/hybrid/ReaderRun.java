/*
 * Walks a tablet user's path to the reader: the start activity leads to the FT home, and a tap on
 * Download there yields the reader intent. Each step polls the started activities for up to 15000
 * ms, then asserts with a message that names the missing step. reader builds the hybrid reader and
 * waits until the application reports no running download, plus 600 ms of delayed main-looper
 * work. The preference and token helpers must run before the tap, because the home reads them when
 * it decides what to open.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A tablet user's way to the reader: start, the FT home, tap Download on the latest issue (today's 1002). */
public final class ReaderRun {

    /**
     * Only static helpers; no instances.
     */
    private ReaderRun() {
    }

    public static FTHomeActivity home() throws Exception {
        final Activity startup = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        // The start needs network round trips before it moves on. The await result is ignored
        // because the assertion below reports the failure with a clearer message.
        TestApp.await(new TestApp.Condition() {
            public boolean met() {
                next[0] = shadowOf(startup).getNextStartedActivity();
                return next[0] != null;
            }
        }, 15000);
        assertNotNull("the start reaches the home", next[0]);
        // The home is built from the exact intent the start fired, so its extras are what the app
        // passed.
        return Robolectric.buildActivity(FTHomeActivity.class, next[0]).setup().get();
    }

    /** Taps Download (or Open) on the home and returns the reader intent the home starts. */
    public static Intent tapDownload(final FTHomeActivity home) throws Exception {
        // The click starts the download; the reader intent is only fired once the home is ready to
        // open the issue.
        home.findViewById(R.id.btnDownload).performClick();
        final Intent[] next = new Intent[1];
        TestApp.await(new TestApp.Condition() {
            public boolean met() {
                next[0] = shadowOf(home).getNextStartedActivity();
                return next[0] != null;
            }
        }, 15000);
        assertNotNull("the home opens the reader", next[0]);
        return next[0];
    }

    public static TWHybridReaderActivity reader(Intent intent) throws Exception {
        final TWHybridReaderActivity reader = Robolectric.buildActivity(TWHybridReaderActivity.class, intent).setup().get();
        // setup() alone may return while the issue is still downloading, so callers get a reader
        // whose pages are already on disk.
        waitForDownloads(reader);
        return reader;
    }

    /** Runs the main looper until the app's download has ended (and 600 ms of delayed work). */
    public static void waitForDownloads(final Activity activity) throws Exception {
        TestApp.await(new TestApp.Condition() {
            public boolean met() {
                // Polls the application's download flag on each check, for up to 15000 ms.
                return !((TWApplication) activity.getApplication()).isDownloading();
            }
        }, 15000);
        // idleFor moves the main looper's clock ahead 600 ms, so work that was posted with a delay
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The Antwerp region's issue (1101: replica and a download-optional supplement) as the region choice stores it. */
    public static void antwerpRegion() {
        // Changes only the stored token; it must be set before home() so the start fetches that
        // region's issue.
        TWPreferencesHelper.setDownloadToken(RuntimeEnvironment.getApplication(), "ft-antwerp");
    }

    /** The home's issue downloaded and read as the replica (the reader preference set as the settings store it). */
    public static TWHybridReaderActivity replicaReader() throws Exception {
        FTHomeActivity home = home();
        // Stores the PDF mode's ordinal under the reader preference key. It must come before
        // tapDownload, because the home reads it to pick the replica reader.
        TWPreferencesHelper.saveIntValue(home, TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
        return reader(tapDownload(home));
    }

    /** The issue downloaded from the home and opened in the reader the home picks. */
    public static TWHybridReaderActivity downloadedIssue() throws Exception {
        return reader(tapDownload(home()));
    }
}
