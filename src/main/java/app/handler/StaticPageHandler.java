/*
 * Serves the web pages bundled with the app. The request path is mapped under /html, with an empty
 * path or a single slash giving /html/index.html, and a content type is picked from the extension
 * text the path contains. Text types are read through FileUtil, where three files get a ResultTask
 * that fills a template through PageTemplates. Other types are streamed from app assets, with a
 * placeholder page as the fallback when the asset cannot be opened or sent. handle is
 * synchronized, so requests on one handler instance are served one at a time.
 */
package app.handler;

import android.text.TextUtils;

import app.util.AppContext;
import app.util.FileUtil;
import app.util.ResultTask;

import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.InputStream;

import transfer.PageTemplates;

public class StaticPageHandler extends BaseHandler {

    /**
     * Sent when a binary asset is missing or fails to stream, so that branch still answers the
     * request.
     */
    private void sendPlaceholder(AsyncHttpServerResponse response) {
        response.send("text/html; charset=utf-8", "...");
    }

    @Override
    public synchronized void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {

        String url = request.getPath();
        String content = "text/html; charset=utf-8";
        // For example, /css/app.css becomes /html/css/app.css.
        String path = "/html" + (TextUtils.isEmpty(url) || "/".equals(url) ? "/index.html" : url);
        // Matching is by substring in the listed order, so the first listed extension found
        // anywhere in the path wins; anything unmatched stays text/html.
        if (path.contains(".css")) {
            content = "text/css";
        } else if (path.contains(".js")) {
            content = "text/javascript";
        } else if (path.contains(".ttf")) {
            content = "application/x-font-ttf";
        } else if (path.contains(".woff")) {
            content = "application/font-woff";
        } else if (path.contains(".woff2")) {
            content = "font/woff2";
        } else if (path.contains(".gif")) {
            content = "img/gif";
        } else if (path.contains(".png")) {
            content = "img/png";
        }
        // Only the css, javascript and default html types contain the word text, so only these go
        // through the text reader.
        if (content.contains("text")) {
            ResultTask task = null;
            if (path.contains("index.html")) {
                // Each task reads the current result as a String, does nothing when it is null,
                // and stores the filled template back as the result.
                task = new ResultTask() {
                    @Override
                    public void execute() {
                        if (getResult() == null) {
                            return;
                        }
                        String result = PageTemplates.fillIndexPage((String) getResult());
                        setResult(result);
                    }
                };
            } else if (path.contains("fileupload.js")) {
                task = new ResultTask() {
                    @Override
                    public void execute() {
                        if (getResult() == null) {
                            return;
                        }
                        String result = PageTemplates.fillUploadScript((String) getResult());
                        setResult(result);
                    }
                };
            } else if (path.contains("filedownload.js")) {
                task = new ResultTask() {
                    @Override
                    public void execute() {
                        if (getResult() == null) {
                            return;
                        }
                        String result = PageTemplates.fillDownloadScript((String) getResult());
                        setResult(result);
                    }
                };
            }
            // task stays null for text files other than the three templated ones.
            String text = FileUtil.readTextFile(path, task);
            response.send(content, text);
        } else {
            InputStream is = AppContext.openAsset(path);
            if (is != null) {
                try {
                    // available() supplies the length, and the return skips the placeholder after
                    // a successful send.
                    response.sendStream(is, is.available());
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sendPlaceholder(response);
        }
    }

    @Override
    public HttpServerRequestCallback create() {
        return new StaticPageHandler();
    }

}
