/*
 * Checks Unzipper against zips built in memory: entry names are lowercased when the last argument
 * is true, and an entry that reaches outside the target folder is refused.
 */
package com.zenvotro.mtsplus.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update unzips its web app under the app's files folder through Unzipper. */
@RunWith(RobolectricTestRunner.class)
public class UnzipperTest {

    /**
     * Builds a zip holding one entry with the given name and UTF-8 text.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            zos.putNextEntry(new ZipEntry(name));
            zos.write(text.getBytes("UTF-8"));
            zos.closeEntry();
        }
        return out.toByteArray();
    }

    @Test
    public void unzipsUnderAppFilesLowercasingNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File bin = new File(context.getFilesDir(), "bin");
        // WWW/Index.HTML must end up as www/index.html under bin.
        Unzipper.unzip(new ByteArrayInputStream(zip("WWW/Index.HTML", "<html/>")), bin.getPath(), true);
        assertEquals("<html/>", new String(Files.readAllBytes(new File(bin, "www/index.html").toPath()), "UTF-8"));
    }

    @Test
    public void refusesEntryOutsideTarget() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File bin = new File(context.getFilesDir(), "bin");
        try {
            // ../evil.txt resolved from bin would land directly in the files folder; fail throws
            // an AssertionError, which is not an Exception, so the catch cannot swallow it.
            Unzipper.unzip(new ByteArrayInputStream(zip("../evil.txt", "x")), bin.getPath(), false);
            fail("escaping entry accepted");
        } catch (Exception expected) {
            assertFalse(new File(context.getFilesDir(), "evil.txt").exists());
        }
    }
}
