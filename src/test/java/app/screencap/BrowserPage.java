/*
 * A test client that acts as a browser page on the transfer server. It starts the server, opens a
 * websocket to /ws on loopback and queues every text message pushed to it, and it posts
 * URL-encoded forms. The main looper is idled while waiting, because the server's work and its
 * pushes are posted there. Callers should call close when done, which shuts the socket and stops
 * the server.
 */
package app.screencap;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.task.DownloadManager;

/** A browser page on the transfer server (loopback): keeps the JSON pushed on /ws, posts forms. */
public class BrowserPage {
    private final BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
    private final String base;
    private final WebSocket socket;

    public BrowserPage() throws Exception {
        DownloadManager.getInstance().start();
        String address = DownloadManager.getInstance().getServerAddress();
        base = "127.0.0.1:" + address.substring(address.lastIndexOf(':') + 1);
        // Waits up to 5 s for the connection. Messages arrive on the client's own thread, so they
        // go into a blocking queue that the test thread polls.
        socket = AsyncHttpClient.getDefaultInstance().websocket("ws://" + base + "/ws", (String) null,
                (ex, ws) -> ws.setStringCallback(pushed::add)).get(5, TimeUnit.SECONDS);
    }

    /** The next pushed state (the main looper runs while waiting: pushes are posted there). */
    public JSONObject next() throws Exception {
        // Up to 500 rounds of idling plus a 10 ms poll, about 5 s, before it fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = pushed.poll(10, TimeUnit.MILLISECONDS);
            if (text != null) {
                return new JSONObject(text);
            }
        }
        throw new AssertionError("nothing pushed");
    }

    /** The latest pushed state, skipping older ones. */
    public JSONObject last() throws Exception {
        // Waits for a first push like next(), then keeps taking pushes until a full second passes
        // with none, so a call always takes at least a second.
        JSONObject state = next();
        String text;
        // Pushes still on their way over the socket arrive within the quiet period.
        while ((text = pushed.poll(1000, TimeUnit.MILLISECONDS)) != null) {
            state = new JSONObject(text);
        }
        return state;
    }

    public void post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + base + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The form must already be URL-encoded; it is sent as UTF-8 bytes.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code blocks until the server has answered.
        connection.getResponseCode();
        connection.disconnect();
        // About 100 ms of short sleeps with the main looper idled each time, so work the server
        // posted there runs before post returns.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void close() {
        socket.close();
        DownloadManager.getInstance().stop();
    }
}
