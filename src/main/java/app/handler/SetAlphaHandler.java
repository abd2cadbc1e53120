/*
 * Reads the alpha form field, parses it as an integer and passes it to the screen recording
 * manager's root alpha setter, then replies with a success model.
 */
package app.handler;

import cn.com.garnolio.tailor.server.model.BaseModel;

import app.screencap.ScreenRecordManager;

import com.koushikdutta.async.http.body.UrlEncodedFormBody;

import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

public class SetAlphaHandler extends BaseHandler {

    private UrlEncodedFormBody session;

    @Override
    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {

        session = (UrlEncodedFormBody) request.getBody();

        String alpha = session.get().getString("alpha");
        // Integer.valueOf throws on a missing or non-numeric field, so in that case no success
        // reply is sent.
        ScreenRecordManager.getInstance().setCapRootAlpha(Integer.valueOf(alpha));

        String json = gson.toJson(BaseModel.createSuccess(Boolean.TRUE));
        response.send(json);

    }

    @Override
    public HttpServerRequestCallback create() {
        return new SetAlphaHandler();
    }

}
