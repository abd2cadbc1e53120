/*
 * Serves a file registered in TaskRegistry under the fileId query parameter, streaming it with its
 * content type and length. Progress is published on the default EventBus as LabeledValue events:
 * code 3 when sending starts, then 1 on success or 2 on failure, followed by a TempFile event with
 * code 2. On both success and failure the task is removed from the registry and an analytics event
 * records the result.
 */
package app.handler;

import app.data.model.LabeledValue;
import app.data.model.TempFile;
import app.util.AnalyticsHelper;

import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;

import org.greenrobot.eventbus.EventBus;

import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.File;
import java.io.FileInputStream;

import app.task.TaskRegistry;

public class FileDownloadHandler extends BaseHandler {
    @Override
    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {

        String fileId = request.getQuery().getString("fileId");
        String path = TaskRegistry.getInstance().getFilePath(fileId);
        // An unknown id ends with 404 before any event is posted.
        if (path == null) {
            response.code(404);
            response.end();
            return;
        }
        final File file = new File(path);
        EventBus.getDefault().post(new LabeledValue(fileId, 3));
        response.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {

            }
        });

        request.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {

            }
        });

        // Shared by the pump completion and the exception path, so both publish the same events
        // and remove the task the same way.
        final CompletedCallback sendCallback = new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {
                String str = null;
                if (e == null) {
                    EventBus.getDefault().post(new LabeledValue(fileId, 1));
                    TaskRegistry.getInstance().removeTask(fileId);
                    str = "本地服务文件下载成功";
                } else {
                    EventBus.getDefault().post(new LabeledValue(fileId, 2));
                    TaskRegistry.getInstance().removeTask(fileId);
                    str = "本地服务文件下载失败";
                }
                EventBus.getDefault().post(new TempFile(file, 2));
                AnalyticsHelper.logEvent(str);
            }
        };


        try {
            response.setContentType(AsyncHttpServer.getContentType(file.getName()));
            // Content-Length is set from the file size before pumping, so the client expects
            // exactly that many bytes.
            response.getHeaders().set("Content-Length", String.valueOf(file.length()));
            response.code(200);
            // pump copies file.length() bytes from the stream into the response and reports
            // completion or an error; the response is ended before the shared callback runs.
            Util.pump(new FileInputStream(file), file.length(), response, new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    response.end();
                    sendCallback.onCompleted(ex);
                }
            });
        } catch (Exception e) {
            response.code(404);
            response.end();
            sendCallback.onCompleted(e);
        }
    }

    @Override
    public HttpServerRequestCallback create() {
        return new FileDownloadHandler();
    }
}
