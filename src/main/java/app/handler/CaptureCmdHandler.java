/*
 * Handles an HTTP form request carrying a cmd field and turns it into a screen recording action on
 * the main thread: stop stops, startOrPause toggles and cancel closes, while any other value does
 * nothing. The success model is sent right away, before the main-thread task runs, so the reply
 * does not report whether the action worked.
 */
package app.handler;

import android.text.TextUtils;
import android.util.Log;

import cn.com.garnolio.tailor.server.model.BaseModel;

import app.screencap.ScreenRecordManager;
import app.util.AppContext;
import app.util.ResultTask;

import com.koushikdutta.async.http.body.UrlEncodedFormBody;

import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

public class CaptureCmdHandler extends BaseHandler {

    private UrlEncodedFormBody session;

    @Override
    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        session = (UrlEncodedFormBody) request.getBody();

        String cmd = session.get().getString("cmd");

        AppContext.runOnMainThread(new ResultTask() {
            @Override
            public void execute() {
                if (TextUtils.equals(cmd, "stop")) {
                    ScreenRecordManager.getInstance().stopAsync();
                } else if (TextUtils.equals(cmd, "startOrPause")) {
                    ScreenRecordManager.getInstance().toggleAsync();
                } else if (TextUtils.equals(cmd, "cancel")) {
                    ScreenRecordManager.getInstance().closeAsync();
                }
            }
        });

        Log.i("zl", "==CapCmdResponse===" + cmd);
        String json = gson.toJson(BaseModel.createSuccess(Boolean.TRUE));
        response.send(json);
    }

    /**
     * Each request gets a fresh handler, so the body that handle stores in an instance field is
     * not shared between requests.
     */
    @Override
    public HttpServerRequestCallback create() {
        return new CaptureCmdHandler();
    }


}
