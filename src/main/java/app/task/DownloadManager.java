package app.task;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.data.model.BackupFile;
import app.handler.CaptureCmdHandler;
import app.handler.ChunkUploadHandler;
import app.handler.ClipboardHandler;
import app.handler.FileDownloadHandler;
import app.handler.SetAlphaHandler;
import app.handler.SetOpacityHandler;
import app.handler.StaticPageHandler;
import app.screencap.ScreenRecordManager;
import app.util.AppContext;
import app.util.FileUtil;
import app.util.NetworkUtil;

import cn.com.garnolio.tailor.server.HttpForgroundService;
import cn.com.garnolio.tailor.server.model.UploadChunk;

import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The Wi-Fi transfer server: an AsyncHttpServer with the upload, download, clipboard and
 * screen-record routes, a WebSocket that pushes JSON to every open browser page, the queue of
 * files offered for download and the merging of uploaded chunks. Runs inside HttpForgroundService.
 */
public class DownloadManager {

    /** Port tried first; when it is taken the server listens on any free port. */
    public static final int PORT = 8686;

    private static DownloadManager instance;

    private AsyncHttpServer server;
    private int port = PORT;
    private boolean floatRunning;
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final List<FtpListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, UploadTask> uploads = new HashMap<>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Builds the server and listens. The catch-all page route comes last, after the WebSocket,
     * because routes match in the order they are added.
     */
    public synchronized void start() {
        if (server != null) {
            return;
        }
        AsyncHttpServer httpServer = new AsyncHttpServer();
        httpServer.post("/upload", new ChunkUploadHandler());
        httpServer.get("/download", new FileDownloadHandler());
        httpServer.post("/clipboard", new ClipboardHandler());
        httpServer.post("/capture", new CaptureCmdHandler());
        httpServer.post("/setAlpha", new SetAlphaHandler());
        httpServer.post("/setOpacity", new SetOpacityHandler());
        httpServer.websocket("/ws", (webSocket, request) -> {
            sockets.add(webSocket);
            webSocket.setClosedCallback(ex -> sockets.remove(webSocket));
            // A page that connects learns the recorder's state at once.
            ScreenRecordManager.getInstance().sendCurrentState();
        });
        httpServer.get("/.*", new StaticPageHandler());
        AsyncServerSocket socket = httpServer.listen(PORT);
        if (socket == null) {
            socket = httpServer.listen(0);
        }
        if (socket == null) {
            httpServer.stop();
            return;
        }
        port = socket.getLocalPort();
        server = httpServer;
        AppContext.runOnMainThread(() -> {
            for (FtpListener listener : listeners) {
                listener.onStarted();
            }
        });
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop();
        server = null;
        for (WebSocket socket : sockets) {
            socket.close();
        }
        sockets.clear();
        AppContext.runOnMainThread(() -> {
            for (FtpListener listener : listeners) {
                listener.onStopped();
            }
        });
    }

    public void startServer(Activity activity) {
        ContextCompat.startForegroundService(activity, serviceIntent(activity, 1));
    }

    public void stopServer() {
        Context context = AppContext.getContext();
        context.startService(serviceIntent(context, 3));
    }

    private Intent serviceIntent(Context context, int msg) {
        Intent intent = new Intent(context, HttpForgroundService.class);
        intent.putExtra("ARG_MSG", msg);
        return intent;
    }

    public boolean isRunning() {
        return server != null;
    }

    public String getServerAddress() {
        return "http://" + NetworkUtil.getIpAddressString() + ":" + port;
    }

    public void addListener(FtpListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FtpListener listener) {
        listeners.remove(listener);
    }

    /**
     * The float is the server's notification: started again while the server runs, cancelled on
     * stop.
     */
    public void startFloat() {
        floatRunning = true;
        if (isRunning()) {
            Context context = AppContext.getContext();
            context.startService(serviceIntent(context, 2));
        }
        notifyFloatChanged();
    }

    public void stopFloat() {
        floatRunning = false;
        NotificationManager manager = (NotificationManager) AppContext.getSystemServiceByName(Context.NOTIFICATION_SERVICE);
        manager.cancel(10);
        notifyFloatChanged();
    }

    private void notifyFloatChanged() {
        final boolean started = floatRunning;
        AppContext.runOnMainThread(() -> {
            for (FtpListener listener : listeners) {
                listener.onFloatChanged(started);
            }
        });
    }

    public boolean isFloatRunning() {
        return floatRunning;
    }

    /**
     * alpha in percent; the float window it fades is the screen recorder's.
     */
    public void setAlpha(int alpha) {
        ScreenRecordManager.getInstance().setCapRootAlpha(alpha);
    }

    /**
     * Pushes a JSON text to every connected browser page.
     */
    public void send(String json) {
        for (WebSocket socket : sockets) {
            socket.send(json);
        }
    }

    /**
     * Offers the file for download under the key "length_lastModified". False when it is already
     * queued.
     */
    public boolean enqueue(File file) {
        String key = FileUtil.fileSignature(file);
        if (TaskRegistry.getInstance().getFilePath(key) != null) {
            return false;
        }
        TaskRegistry.getInstance().add(key, file);
        try {
            JSONObject object = new JSONObject();
            object.put("type", "download");
            object.put("fileId", key);
            object.put("name", file.getName());
            object.put("size", file.length());
            send(object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void cancel(File file) {
        cancel(FileUtil.fileSignature(file));
    }

    /**
     * Takes the file off the queue and off the open pages.
     */
    public void cancel(String key) {
        TaskRegistry.getInstance().removeTask(key);
        try {
            JSONObject object = new JSONObject();
            object.put("type", "cancel");
            object.put("fileId", key);
            send(object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized UploadTask getTask(String fileId) {
        UploadTask task = uploads.get(fileId);
        if (task == null) {
            task = new UploadTask(fileId);
            uploads.put(fileId, task);
        }
        return task;
    }

    /**
     * One file arriving in chunks: each piece waits in upload/chunk/ as "fileId_index_end".
     */
    public class UploadTask {
        private final String fileId;

        UploadTask(String fileId) {
            this.fileId = fileId;
        }

        /**
         * Once all chunkCount pieces are there they are joined, in index order, into
         * upload/&lt;millis&gt;/&lt;fileName&gt;, deleted, and the file is announced as a BackupFile (mode 1).
         */
        public void addChunk(UploadChunk chunk) {
            File dir = FileUtil.getExternalDir("upload/chunk");
            int count = chunk.getChunkCount();
            File[] pieces = new File[count];
            for (int i = 0; i < count; i++) {
                pieces[i] = new File(dir, fileId + "_" + i + "_end");
                if (!pieces[i].exists()) {
                    return;
                }
            }
            synchronized (DownloadManager.this) {
                uploads.remove(fileId);
            }
            File file = FileUtil.getAppFile("upload/" + System.currentTimeMillis(), new File(chunk.getFileName()).getName());
            try (FileOutputStream fos = new FileOutputStream(file)) {
                for (File piece : pieces) {
                    if (!FileUtil.copyFileToStream(piece, fos)) {
                        throw new IOException("Cannot join " + piece);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
                for (File piece : pieces) {
                    piece.delete();
                }
                return;
            }
            for (File piece : pieces) {
                piece.delete();
            }
            EventBus.getDefault().post(new BackupFile(file, 1));
        }
    }

    public interface FtpListener {
        void onStarted();

        void onStopped();

        void onFloatChanged(boolean started);
    }
}
