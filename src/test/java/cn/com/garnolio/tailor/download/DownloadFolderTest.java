/*
 * Exercises the download-folder screen end to end under Robolectric. setUp writes twelve small
 * video files into the works folder, tries to take the default server port, starts the local
 * download server and empties the shared task registry. Each test opens the screen through open(),
 * which waits for twelve rows, then drives it with split changes and button clicks. It then checks
 * the registry, the zip contents and the HTTP answers. waitFor pumps the main looper and every
 * other live looper so the background split and zip work can finish; tearDown stops the server,
 * destroys the activity and frees the port.
 */
package cn.com.garnolio.tailor.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import adapter.BaseRecyclerAdapter;
import app.task.DownloadManager;
import app.task.TaskRegistry;
import app.util.AppContext;
import app.util.FileUtil;
import cn.com.garnolio.base.widget.BaseRecyclerViewExpand;
import cn.com.garnolio.tailor.R;
import ui.filelist.FileItemPresenter;

/** Download folder in web (JOBS §11): split a folder into zips, queue them, mark what the browser took. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w400dp-h900dp")
public class DownloadFolderTest {

    /**
     * When the bind in setUp succeeds, this socket holds DownloadManager.PORT for the whole test,
     * so the server started right after it cannot use that port; download() therefore reads the
     * real port from the server address.
     */
    private ServerSocket defaultPortHolder;
    /**
     * Set by open(); tearDown destroys it unless a test has already destroyed it and set it to
     * null.
     */
    private ActivityController<DownloadFolderActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        AppContext.setDebugMode(true);
        // Creates 1000_64x64.mp4 through 1011_64x64.mp4 under videoedit/99, with sizes of 4 to 15
        // bytes.
        for (int i = 0; i < 12; i++) {
            try (FileOutputStream out = new FileOutputStream(FileUtil.getAppFile("videoedit/99", (1000 + i) + "_64x64.mp4"))) {
                // each work a different size: a queued file is known by its size and time, and
                // two zips of equal size written in the same millisecond would count as one
                byte[] data = new byte[4 + i];
                // Seeding with the index makes every file's bytes the same on each run.
                new Random(i).nextBytes(data);
                out.write(data);
            }
        }
        try {
            // If the port is already taken, the exception is swallowed and the holder stays null,
            // which tearDown checks before closing.
            defaultPortHolder = new ServerSocket(DownloadManager.PORT);
        } catch (Exception ignored) {
        }
        DownloadManager.getInstance().start();
        // the zips another test queued
        for (Pair<String, File> task : TaskRegistry.getInstance().getTasks()) {
            // TaskRegistry is a process-wide singleton, so its entries outlive a test; the counts
            // of 3 and 5 checked below assume it starts empty.
            TaskRegistry.getInstance().removeTask(task.first);
        }
    }

    @After
    public void tearDown() throws Exception {
        DownloadManager.getInstance().stop();
        AppContext.setDebugMode(false);
        if (controller != null) {
            controller.destroy();
        }
        // Null when the bind in setUp failed.
        if (defaultPortHolder != null) {
            defaultPortHolder.close();
        }
    }

    /** Opens the works folder (twelve videos) and waits for its list. */
    private DownloadFolderActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadFolderActivity.class);
        // The twelve-row wait below depends on these extras selecting the folder that setUp
        // filled.
        intent.putExtra("KEY_IS_VIDEO", true);
        intent.putExtra("KEY_BUCKETID", -2L);
        // setup() runs the activity through create, start and resume before the list is read.
        controller = Robolectric.buildActivity(DownloadFolderActivity.class, intent).setup();
        BaseRecyclerAdapter adapter = adapter(controller.get());
        // The list is filled off the main thread, so it is polled until all twelve works appear.
        waitFor(() -> adapter.getItemCount() == 12);
        return controller.get();
    }

    private static BaseRecyclerAdapter adapter(DownloadFolderActivity activity) {
        return ((BaseRecyclerViewExpand) activity.findViewById(R.id.recyclerViewExpand)).getRecyclerAdapter();
    }

    private static URL download(String fileId) throws Exception {
        String address = DownloadManager.getInstance().getServerAddress();
        return new URL("http://127.0.0.1:" + address.substring(address.lastIndexOf(':') + 1) + "/download?fileId=" + fileId);
    }

    @Test
    public void folderIsSplitFromTheTailZippedQueuedAndMarkedWhenDownloaded() throws Exception {
        DownloadFolderActivity activity = open();
        BaseRecyclerAdapter adapter = adapter(activity);

        // A split size of 5 over twelve works gives three groups of 5, 5 and 2, hence three rows
        // and a counter ending in (0/3).
        activity.onSplitSizeChanged(5);
        waitFor(() -> adapter.getItemCount() == 3);
        TextView finished = activity.findViewById(R.id.tvFinishCount);
        assertTrue(finished.getText().toString().endsWith("(0/3)"));

        // One frame binds the new rows before the user can tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Confirm queues every group as a zip; the registry holding three files shows all of them
        // were written.
        activity.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> TaskRegistry.getInstance().getFiles().size() == 3);
        assertTrue(!activity.findViewById(R.id.btnConfirm).isEnabled());

        // Tail first: the first zip holds the five oldest works (the list runs newest first).
        FileItemPresenter first = (FileItemPresenter) adapter.getItem(0);
        // getFilePath maps the row's result path, the id the server is asked for, back to the zip
        // on disk.
        File zip = new File(TaskRegistry.getInstance().getFilePath(first.getResultPath()));
        assertTrue(zip.getName().endsWith("(1).zip"));
        // The list runs 1011 down to 1000, so taking five from the tail gives 1004..1000 for the
        // first zip, and the entries keep that newest-first order.
        assertEquals(List.of("1004_64x64.mp4", "1003_64x64.mp4", "1002_64x64.mp4", "1001_64x64.mp4", "1000_64x64.mp4"), entries(zip));

        HttpURLConnection connection = (HttpURLConnection) download(first.getResultPath()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The body is read to end of stream, which is what the screen then reports as a
            // finished download.
            while (in.read() != -1) {
            }
        }
        waitFor(() -> finished.getText().toString().endsWith("(1/3)"));
        TextView status = activity.findViewById(R.id.tvStatus);
        assertEquals(AppContext.getString(R.string.base_finished), status.getText().toString());
        // Once a zip has been taken, the delete button is enabled.
        assertTrue(activity.findViewById(R.id.btnDelete).isEnabled());
    }

    @Test
    public void aFailedDownloadFreesItsPlaceForTheNextZip() throws Exception {
        DownloadFolderActivity activity = open();
        BaseRecyclerAdapter adapter = adapter(activity);
        // A split size of 2 turns the twelve works into six zips.
        activity.onSplitSizeChanged(2);
        waitFor(() -> adapter.getItemCount() == 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.findViewById(R.id.btnConfirm).performClick();
        // five zips at a time
        waitFor(() -> TaskRegistry.getInstance().getFiles().size() == 5);
        // Only five zips are queued at once, so the sixth row has no result path yet.
        FileItemPresenter sixth = (FileItemPresenter) adapter.getItem(5);
        assertNull(sixth.getResultPath());

        // the first zip is gone when the browser asks for it
        String first = ((FileItemPresenter) adapter.getItem(0)).getResultPath();
        // Deleting the zip file makes the server answer 404 for that id, which counts as a failed
        // download.
        assertTrue(new File(TaskRegistry.getInstance().getFilePath(first)).delete());
        assertEquals(404, ((HttpURLConnection) download(first).openConnection()).getResponseCode());

        // without the mend the failed download kept its place and the sixth zip never started
        waitFor(() -> sixth.getResultPath() != null && TaskRegistry.getInstance().getFilePath(sixth.getResultPath()) != null);
    }

    @Test
    public void closingTheScreenOtherwiseThanByBackStopsItsWorker() throws Exception {
        DownloadFolderActivity activity = open();
        // The handler thread is read by reflection from the activity's private field
        // "workerThread".
        HandlerThread worker = ReflectionHelpers.getField(activity, "workerThread");

        // The lifecycle is ended through the controller, not the back key; the controller is
        // cleared so tearDown does not destroy it a second time.
        controller.pause().stop().destroy();
        controller = null;

        // without the mend only the back key stopped it
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        // Returns the entry names in the order they are stored in the archive.
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /** Runs the main looper and the worker threads (split after its 200 ms delay) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall time. Each round advances the main looper by 250 ms of virtual time,
        // runs the queued messages of every other live looper, then sleeps 20 ms so real
        // background threads can progress. When time runs out it fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            Thread.sleep(20);
        }
    }
}
