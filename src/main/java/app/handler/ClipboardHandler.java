/*
 * Takes the content form field and passes it on to the rest of the app. It wraps the text in a
 * SelectionResult keyed by the current time in milliseconds and registers that id and text in
 * TaskRegistry. It then posts the result on the default EventBus, replies with a success model and
 * logs an analytics event.
 */
package app.handler;

import cn.com.garnolio.tailor.server.model.BaseModel;

import app.data.model.SelectionResult;
import app.util.AnalyticsHelper;

import com.koushikdutta.async.http.body.UrlEncodedFormBody;

import org.greenrobot.eventbus.EventBus;

import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import app.task.TaskRegistry;

public class ClipboardHandler extends BaseHandler {

    private UrlEncodedFormBody session;

    @Override
    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        session = (UrlEncodedFormBody) request.getBody();
        String content = session.get().getString("content");
        SelectionResult selection = SelectionResult.ofIdAndName(System.currentTimeMillis(), content);
        TaskRegistry.getInstance().register(selection.getValue().first, selection.getValue().second);
        EventBus.getDefault().post(selection);
        String json = gson.toJson(BaseModel.createSuccess(Boolean.TRUE));
        response.send(json);
        AnalyticsHelper.logEvent("粘贴板接收成功");

    }

    @Override
    public HttpServerRequestCallback create() {
        return new ClipboardHandler();
    }
}
