package app.handler;

import cn.com.garnolio.tailor.server.model.UploadChunk;

import app.util.FileUtil;

import body.BodyPart;
import body.MultipartBody;

import callback.DataReceiver;
import callback.DoneCallback;

import httpserver.RequestCallback;
import httpserver.ServerRequest;
import httpserver.ServerResponse;

import java.io.File;
import java.io.FileOutputStream;

import stream.ByteBuffers;
import stream.StreamSource;

import transfer.DownloadManager;

public class ChunkUploadHandler extends BaseHandler {

    private MultipartBody request;

    private File file;
    private FileOutputStream fos;

    @Override
    public void handle(ServerRequest request, ServerResponse response) {
        this.request = (MultipartBody) request.getBody(); //被http包覆的真实的可用于文件分片的请求

        this.request.setPartCallback(new MultipartBody.PartCallback() {
            @Override
            public void onPart(BodyPart part) {
                if (part.isFile()) {
                    String fileName = System.currentTimeMillis() + baseName(part.getFileName());
                    try {
                        if (fos != null) {
                            fos.close();
                            fos = null;
                        }
                        file = FileUtil.getAppFile("upload/chunk", fileName);
                        fos = new FileOutputStream(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ChunkUploadHandler.this.request.setDataReceiver(new DataReceiver() {
                        @Override
                        public void onData(StreamSource o, ByteBuffers b) {
                            byte[] bytes = b.toByteArray();
                            try {
                                fos.write(bytes, 0, bytes.length);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        request.setEndCallback(new DoneCallback() {
            @Override
            public void onDone(Exception e) {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    fos = null;
                    final UploadChunk result = buildUploadChunk();
                    String json = gson.toJson(result);
                    response.sendText("application/json; charset=utf-8", json);

                    if (e == null) {
                        //文件改名
                        FileUtil.renameFile(file, result.createChunkName());
                        DownloadManager.getInstance().getTask(result.getFileId()).addChunk(result);
                    } else {
                        file.delete();
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    private UploadChunk buildUploadChunk() {
        return new UploadChunk.Builder()
                .setChunkCount(Integer.parseInt(request.getField("chunkCount")))
                .setChunkIndex(request.getField("chunkIndex"))
                .setChunkSize(request.getField("chunkSize"))
                .setChunkSizeStart(request.getField("chunkSizeStart"))
                .setFileId(request.getField("fileId"))
                .setFileName(request.getField("fileName"))
                .setFileSize(request.getField("fileSize"))
                .build();
    }

    @Override
    public RequestCallback create() {
        return new ChunkUploadHandler();
    }
}
