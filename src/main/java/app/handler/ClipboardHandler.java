package app.handler;

import cn.com.garnolio.tailor.server.model.BaseModel;

import app.data.model.SelectionResult;
import app.util.AnalyticsHelper;

import body.FormBody;

import events.EventBus;

import httpserver.RequestCallback;
import httpserver.ServerRequest;
import httpserver.ServerResponse;

import transfer.TaskRegistry;

public class ClipboardHandler extends BaseHandler {

    private FormBody session;

    @Override
    public void handle(ServerRequest request, ServerResponse response) {
        session = (FormBody) request.getBody();
        String content = session.getFields().getString("content");
        SelectionResult selection = SelectionResult.ofIdAndName(System.currentTimeMillis(), content);
        TaskRegistry.getInstance().register(selection.getValue().first, selection.getValue().second);
        EventBus.getDefault().post(selection);
        String json = gson.toJson(BaseModel.createSuccess(Boolean.TRUE));
        response.send(json);
        AnalyticsHelper.logEvent("粘贴板接收成功");

    }

    @Override
    public RequestCallback create() {
        return new ClipboardHandler();
    }
}
