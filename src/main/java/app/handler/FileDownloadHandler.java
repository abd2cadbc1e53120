package app.handler;

import app.data.model.LabeledValue;
import app.util.AnalyticsHelper;

import callback.DoneCallback;

import events.EventBus;

import httpserver.RequestCallback;
import httpserver.ServerRequest;
import httpserver.ServerResponse;

import java.io.File;

import transfer.TaskRegistry;

public class FileDownloadHandler extends BaseHandler {
    @Override
    public void handle(ServerRequest request, ServerResponse response) {

        String fileId = request.getQuery().getString("fileId");
        String path = TaskRegistry.getInstance().getFilePath(fileId);
        final File file = new File(path);
        EventBus.getDefault().post(new LabeledValue(fileId, 3));
        response.setClosedCallback(new DoneCallback() {
            @Override
            public void onDone(Exception e) {

            }
        });

        request.setEndCallback(new DoneCallback() {
            @Override
            public void onDone(Exception e) {

            }
        });

        response.setSendCallback(new ServerResponse.SendCallback() {
            @Override
            public void onComplete(Exception e) {
                String str = null;
                if (e == null) {
                    EventBus.getDefault().post(new LabeledValue(fileId, 1));
                    TaskRegistry.getInstance().unregister(fileId);
                    str = "本地服务文件下载成功";
                } else {
                    TaskRegistry.getInstance().unregister(fileId);
                    str = "本地服务文件下载失败";
                }
                AnalyticsHelper.logEvent(str);
            }

            @Override
            public int transform(int i) {
                return i;
            }
        });


        response.sendFile(file);
    }

    @Override
    public RequestCallback create() {
        return new FileDownloadHandler();
    }
}
