/*
 * Checks, under Robolectric, the helpers that the download and startup code depends on. Unzipper
 * must rebuild a zip's folders and files under a target directory that does not exist yet. A list
 * of TWDownloadData must survive a round trip through ObjectSerializer and TWPreferencesHelper.
 * TWUtils must tell a phone from a tablet by the screen configuration alone. Each test builds its
 * files in the TemporaryFolder, which JUnit deletes after the test.
 */
package com.ixtazo.twpublishing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtazo.twpublishing.api.model.TWDownloadData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules of the core helpers that the download and startup jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unzipExtractsFoldersIntoANewTargetDirectory() throws Exception {
        File zip = tmp.newFile("cp.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The zip has a bare "html/" directory entry but no entries for images/ or images/p1/, so
        // the unzip has to create missing parent folders itself as well as honour explicit ones.
        out.putNextEntry(new ZipEntry("html/"));
        out.putNextEntry(new ZipEntry("html/index.html"));
        out.write("<html/>".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("images/p1/cover.png"));
        out.write(new byte[]{1, 2, 3});
        out.close();

        // Neither unzip nor unzip/42 exists yet, so the assertions below pass only if unzip
        // creates the whole target path.
        File target = new File(tmp.getRoot(), "unzip/42");
        new Unzipper(zip.getPath(), target.getPath()).unzip();

        assertEquals("<html/>", TWUtils.contentsFromFile(new File(target, "html/index.html")));
        assertEquals(3, new File(target, "images/p1/cover.png").length());
    }

    @Test
    public void savedDownloadListRoundTripsAndAMissingOneReadsNull() throws Exception {
        ArrayList<TWDownloadData> saved = new ArrayList<TWDownloadData>();
        saved.add(new TWDownloadData(7, "completed"));
        // The list goes through serialize into a single string, which is stored under
        // saved_confirmations; the read below takes the same path back.
        TWPreferencesHelper.saveStringValue(context, ObjectSerializer.serialize(saved), "saved_confirmations");

        @SuppressWarnings("unchecked")
        ArrayList<TWDownloadData> read = (ArrayList<TWDownloadData>) ObjectSerializer.deserialize(
                TWPreferencesHelper.getStringValue(context, "saved_confirmations"));
        assertEquals(7, read.get(0).getDownloadId());
        assertEquals("completed", read.get(0).getDownloadState());

        // A key that was never written must deserialize to null rather than throw.
        assertNull(ObjectSerializer.deserialize(TWPreferencesHelper.getStringValue(context, "no_such_key")));
    }

    @Test
    public void defaultScreenIsAPhone() {
        // With no qualifiers, Robolectric's default screen is narrower than 600dp, so both helpers
        // must report a phone.
        assertFalse(TWUtils.isHoneycombTablet(context));
        assertEquals("AndroidPhone", TWUtils.deviceIdentifier(context));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void sw600dpScreenIsATablet() {
        assertTrue(TWUtils.isHoneycombTablet(context));
        assertEquals("AndroidTablet", TWUtils.deviceIdentifier(context));
    }
}
