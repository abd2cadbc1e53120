package app.handler;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

/**
 * Route handler of the transfer server. The instance registered on a route only creates a fresh
 * handler per request, so handlers may keep per-request state in fields.
 */
public abstract class BaseHandler implements HttpServerRequestCallback {

    protected static Gson gson = new Gson();

    public abstract void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response);

    public abstract HttpServerRequestCallback create();

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        ((BaseHandler) create()).handle(request, response);
    }
}
