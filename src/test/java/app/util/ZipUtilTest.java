/*
 * Tests that ZipUtil.zipFilesWithProgress packs two files from a temporary folder into one archive
 * and reports progress through a callback. The test collects every reported value in a list, then
 * reopens the archive with ZipFile to check the entry count, the entry names and the entry
 * contents.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The zip that "send to web" builds from several selected works. */
public class ZipUtilTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsEveryFileUnderItsNameAndReportsProgressToHundred() throws Exception {
        File a = tmp.newFile("a.png");
        File b = tmp.newFile("b.mp4");
        Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), new byte[10000]);
        File zip = new File(tmp.getRoot(), "out.zip");
        List<Integer> progress = new ArrayList<>();

        ZipUtil.zipFilesWithProgress(Arrays.asList(a.getPath(), b.getPath()), zip.getPath(), progress::add);

        // The callback must receive exactly this list, including the repeated 100, so any change
        // in how often progress is reported fails here.
        assertEquals(Arrays.asList(0, 50, 100, 100), progress);
        try (ZipFile zf = new ZipFile(zip)) {
            assertEquals(2, zf.size());
            ZipEntry e = zf.getEntry("a.png");
            assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), zf.getInputStream(e).readAllBytes());
            // getSize is the uncompressed size, so the 10000 zero bytes must come back at full
            // length even though they compress to very little.
            assertEquals(10000, zf.getEntry("b.mp4").getSize());
        }
    }
}
