/*
 * Shared test support: it starts the PublishingServer, resets the app's static singletons between
 * tests and drives Robolectric's main looper while the app's real background threads finish. Tests
 * call startServer in setUp and stopServer in tearDown. await is the one polling loop everything
 * else waits through, idling the main looper so results posted from background threads get
 * delivered.
 */
package com.ixtazo.twpublishing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import server.PublishingServer;

/**
 * What the app's tests share: the publishing-server replacement on localhost, and waiting for the app's background
 * work (AsyncTasks, AQuery and downloads run on real threads and post back to the main looper).
 */
public final class TestApp {

    /**
     * A check polled by await; a throw from it ends the wait and fails the caller.
     */
    public interface Condition {
        boolean met() throws Exception;
    }

    /**
     * The one running server, shared by every test in the JVM; null when none runs.
     */
    private static PublishingServer server;

    private TestApp() {
    }

    /**
     * A fresh device for a test: the server replacement with fresh state on the app's port (the one before stopped),
     * room on the host's storage (Robolectric reports none, and a download wants 100 MB), and none of the app's
     * singletons of an earlier test (TWDownloadHelper, the shared AQuery): they keep the first test's context, so a
     * download would mark its issue downloaded in that test's database.
     */
    public static PublishingServer startServer() throws IOException {
        // Cleared by reflection, so the next access builds new instances bound to this test's
        // application.
        ReflectionHelpers.setStaticField(TWDownloadHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(RecurrentAndroidQuery.class, "mAQuery", null);
        // Registers 100000 blocks, free and available, for the external storage root.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Any server left by a test that failed before tearDown is stopped first, so the new one
        // can take the same port.
        stopServer();
        server = PublishingServer.start();
        return server;
    }

    /**
     * Lets the app's background work end within its test (the AsyncTasks and downloads share executors across tests:
     * a task still running would hold up or answer into the next test), then stops the server.
     */
    public static void stopServer() {
        awaitBackgroundWork();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until the app's AsyncTasks and downloads have ended (some, like the PDF advert, run beside a download). */
    public static void awaitBackgroundWork() {
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The download pool is a private static field of RecurrentAndroidQuery, read by
        // reflection.
        final ThreadPoolExecutor downloads = ReflectionHelpers.getStaticField(RecurrentAndroidQuery.class, "EXECUTOR");
        try {
            await(new Condition() {
                public boolean met() {
                    // Both pools must report no running task in the same poll; the wait allows a
                    // minute.
                    return tasks.getActiveCount() == 0 && downloads.getActiveCount() == 0;
                }
            }, 60000);
        } catch (Exception e) {
            // await only throws when the condition does; wrapping keeps this method free of
            // checked exceptions so tearDown methods can call it.
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app's launcher activity and runs it until it starts a screen (returned) or closes (null). */
    public static Intent launch() throws Exception {
        // setup drives the activity through create, start and resume.
        final Activity startup = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
        // A one-element array lets the anonymous Condition hand back the intent it read.
        final Intent[] next = new Intent[1];
        if (!await(new Condition() {
            public boolean met() {
                // getNextStartedActivity takes the intent off the queue, so it is stored at once;
                // a later poll would not see it again.
                next[0] = shadowOf(startup).getNextStartedActivity();
                return next[0] != null || startup.isFinishing();
            }
        }, 20000))
            throw new AssertionError("the start neither opened a screen nor closed");
        return next[0];
    }

    /** Runs the main looper until the condition holds; false when it does not within the time. */
    public static boolean await(Condition condition, long millis) throws Exception {
        // The deadline is wall-clock time, not the looper's simulated clock, because the awaited
        // work runs on real threads.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs everything already posted to the main looper, delivering callbacks from
            // background threads before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return true;
            }
            // The condition is checked once after the deadline has passed, so work finishing in
            // the last interval still counts.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // A short real pause lets the background threads progress between polls.
            Thread.sleep(20);
        }
    }
}
