/*
 * Checks the main-process side of the export bridge under Robolectric. Each test registers
 * VideoEventReceiver and itself on the default EventBus, calls ExportUtil, idles the main looper
 * so the broadcasts arrive, and reads the events it collected in order. The send test first
 * expects a refusal tip, then starts DownloadManager and expects the file to be queued in
 * TaskRegistry.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.event.FileSendEvent;
import app.event.ImagesChangedEvent;
import app.event.RecordSavedEvent;
import app.task.DownloadManager;
import app.task.TaskRegistry;
import app.util.AppContext;
import app.util.FileUtil;
import app.video.VideoEventReceiver;

/**
 * The cross-process bridge (WIRING §4) as the main process sees it: the broadcasts ExportUtil sends
 * come back through VideoEventReceiver as events, and a send request is queued on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProcessBridgeTest {

    /**
     * Holds events in arrival order, because the tests read them and remove them by index.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Set only if the send test could bind DownloadManager.PORT; tearDown closes it.
     */
    private ServerSocket defaultPortHolder;

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        AppContext.setDebugMode(true);
        // The receiver is registered before ExportUtil sends anything, or the broadcasts would
        // reach no one and no event would be posted.
        VideoEventReceiver.register(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // Stops the server that the send test starts, so no test begins with it running.
        DownloadManager.getInstance().stop();
        AppContext.setDebugMode(false);
        if (defaultPortHolder != null) {
            defaultPortHolder.close();
        }
    }

    @Subscribe
    public void onEvent(RecordSavedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(ImagesChangedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(FileSendEvent event) {
        events.add(event);
    }

    @Test
    public void savedWorksAndChangedImagesBecomeEvents() {
        ExportUtil.saveToGallery(null, "/works/videoedit/1/2.mp4");
        ExportUtil.onExportFinished(null);
        // Broadcasts are delivered on the main looper, so nothing is collected until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/works/videoedit/1/2.mp4", ((RecordSavedEvent) events.get(0)).getPath());
        assertTrue(events.get(1) instanceof ImagesChangedEvent);
    }

    @Test
    public void fileSentFromTheEditorIsQueuedAndTheTipComesBack() throws Exception {
        File video = FileUtil.getAppFile("videoedit/7", "cut.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{1, 2, 3});
        }
        ExportUtil.exportPath(null, video.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        // No server is running yet, so the request comes back as a tip instead of being queued;
        // removing it leaves the next reply at index 0.
        assertEquals("Start the local service first", ((FileSendEvent) events.remove(0)).getPath());

        // Takes the default port if it is free; if binding fails, the exception is ignored and the
        // test goes on.
        try {
            defaultPortHolder = new ServerSocket(DownloadManager.PORT);
        } catch (Exception ignored) {
        }
        DownloadManager.getInstance().start();
        ExportUtil.exportPath(null, video.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Added to the browser's download list", ((FileSendEvent) events.remove(0)).getPath());
        // The queued task is keyed by the file's signature, and it is removed so the registry does
        // not carry it into other tests.
        assertNotNull(TaskRegistry.getInstance().getFilePath(FileUtil.fileSignature(video)));
        TaskRegistry.getInstance().removeTask(FileUtil.fileSignature(video));
    }
}
