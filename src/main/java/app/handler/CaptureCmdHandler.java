package app.handler;

import android.text.TextUtils;
import android.util.Log;

import cn.com.garnolio.tailor.server.model.BaseModel;

import app.screencap.ScreenRecordManager;
import app.util.AppContext;
import app.util.ResultTask;

import body.FormBody;

import httpserver.RequestCallback;
import httpserver.ServerRequest;
import httpserver.ServerResponse;

public class CaptureCmdHandler extends BaseHandler {

    private FormBody session;

    @Override
    public void handle(ServerRequest request, ServerResponse response) {
        session = (FormBody) request.getBody();

        String cmd = session.getFields().getString("cmd");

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

    @Override
    public RequestCallback create() {
        return new CaptureCmdHandler();
    }


}
