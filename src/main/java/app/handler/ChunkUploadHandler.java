/*
 * Receives one chunk of a multi-part file upload over HTTP, writes the file part to an app file
 * under upload/chunk, and on completion registers the chunk with the download task for its file
 * id. The multipart callback opens the output file when a file part begins and routes the data
 * that follows into it. The end callback closes the stream, builds an UploadChunk from the form
 * fields and answers with it as JSON; only then does it rename the file and add the chunk. The
 * stream, file and any write error are instance state shared by these callbacks, so each request
 * needs its own handler from create.
 */
package app.handler;

import cn.com.garnolio.tailor.server.model.UploadChunk;

import app.util.FileUtil;

import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.body.MultipartFormDataBody;

import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.callback.CompletedCallback;

import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.File;
import java.io.FileOutputStream;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

import app.task.DownloadManager;

public class ChunkUploadHandler extends BaseHandler {

    private MultipartFormDataBody request;

    private File file;
    private FileOutputStream fos;
    private Exception writeError;

    @Override
    public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        this.request = (MultipartFormDataBody) request.getBody(); //被http包覆的真实的可用于文件分片的请求

        this.request.setMultipartCallback(new MultipartFormDataBody.MultipartCallback() {
            @Override
            public void onPart(Part part) {
                if (part.isFile()) {
                    // The current time in milliseconds is prefixed to the bare name, so
                    // dir\sub/a.bin becomes the millis followed by a.bin; a null name yields the
                    // millis followed by the text null.
                    String fileName = System.currentTimeMillis() + baseName(part.getFilename());
                    try {
                        // A stream left open from an earlier file part is closed first, so only
                        // the latest part's data is written.
                        if (fos != null) {
                            fos.close();
                            fos = null;
                        }
                        file = FileUtil.getAppFile("upload/chunk", fileName);
                        fos = new FileOutputStream(file);
                    } catch (Exception e) {
                        // Errors are kept rather than thrown so that the end callback can turn
                        // them into a 500 response.
                        writeError = e;
                        e.printStackTrace();
                    }

                    // Replaces the body's data callback so the raw bytes of this part go straight
                    // to the open file.
                    ChunkUploadHandler.this.request.setDataCallback(new DataCallback() {
                        @Override
                        public void onDataAvailable(DataEmitter o, ByteBufferList b) {
                            byte[] bytes = b.getAllByteArray();
                            try {
                                fos.write(bytes, 0, bytes.length);
                            } catch (Exception e) {
                                writeError = e;
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        request.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {
                // Records whether a response went out, so a later failure, for example in rename
                // or addChunk, does not lead to a second, 500 response.
                boolean sent = false;
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    fos = null;
                    // A stored open or write error is rethrown here so that it takes the 500 path.
                    if (writeError != null) {
                        throw writeError;
                    }
                    // Integer.parseInt throws on a missing or non-numeric chunkCount, which also
                    // ends in 500 because nothing has been sent yet.
                    final UploadChunk result = buildUploadChunk();
                    String json = gson.toJson(result);
                    response.send("application/json; charset=utf-8", json);
                    sent = true;

                    // The chunk is kept only when the request ended without error; otherwise the
                    // file is deleted after the response has already been sent.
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
                    if (!sent) {
                        response.code(500);
                        response.end();
                    }
                }

            }
        });
    }

    /**
     * Keeps the text after the last slash or backslash, so a/b\c.txt gives c.txt; a name without
     * either separator is returned whole, since -1 + 1 is 0.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    /**
     * Reads the multipart form fields; only chunkCount is parsed as a number here, and the others
     * are passed on as strings.
     */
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
    public HttpServerRequestCallback create() {
        return new ChunkUploadHandler();
    }
}
