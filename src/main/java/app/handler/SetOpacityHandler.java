package app.handler;

import cn.com.garnolio.tailor.server.model.BaseModel;

import body.FormBody;

import httpserver.RequestCallback;
import httpserver.ServerRequest;
import httpserver.ServerResponse;

import transfer.DownloadManager;

public class SetOpacityHandler extends BaseHandler {

    private FormBody session;

    @Override
    public void handle(ServerRequest request, ServerResponse response) {

        session = (FormBody) request.getBody();

        String alpha = session.getFields().getString("alpha");
        DownloadManager.getInstance().setAlpha(Integer.valueOf(alpha));

        String json = gson.toJson(BaseModel.createSuccess(Boolean.TRUE));
        response.send(json);

    }

    @Override
    public RequestCallback create() {
        return new SetOpacityHandler();
    }

}
