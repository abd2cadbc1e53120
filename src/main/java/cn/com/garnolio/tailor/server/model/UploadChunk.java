/*
 * Holds one uploaded file chunk as a serializable value that is assembled through the nested
 * Builder. Callers chain Builder setters and then call build(), which copies the collected values
 * into a new UploadChunk that has only getters. createChunkName derives a per-chunk name from the
 * file id and the chunk index.
 */
package cn.com.garnolio.tailor.server.model;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class UploadChunk implements Serializable {

    private int    chunkCount;
    private String chunkIndex;
    private String chunkSize;
    private String chunkSizeStart;
    private String chunksUploaded;
    private String fileBlob;
    private String fileId;
    private String fileName;
    private String fileRelativePath;
    private String fileSize;
    private String retryCount;

    /**
     * The constructor is private, so build() is the only way to create a chunk. Changing the
     * Builder afterwards does not affect a chunk that is already built.
     */
    private UploadChunk(Builder builder) {
        chunkCount = builder.chunkCount;
        chunkIndex = builder.chunkIndex;
        chunkSize = builder.chunkSize;
        chunkSizeStart = builder.chunkSizeStart;
        chunksUploaded = builder.chunksUploaded;
        fileBlob = builder.fileBlob;
        fileId = builder.fileId;
        fileName = builder.fileName;
        fileRelativePath = builder.fileRelativePath;
        fileSize = builder.fileSize;
        retryCount = builder.retryCount;
    }


    /**
     * Joins fileId and chunkIndex with underscores and adds "_end". For example, fileId "f1" and
     * chunkIndex "3" give "f1_3_end". A null field appears as the text "null".
     */
    public String createChunkName() {
        return fileId + "_" + chunkIndex + "_end";
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public String getChunkIndex() {
        return chunkIndex;
    }

    public String getChunkSize() {
        return chunkSize;
    }

    public String getChunkSizeStart() {
        return chunkSizeStart;
    }

    public String getChunksUploaded() {
        return chunksUploaded;
    }

    public String getFileBlob() {
        return fileBlob;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileRelativePath() {
        return fileRelativePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getRetryCount() {
        return retryCount;
    }


    /**
     * Each setter returns the builder so calls can chain. A value never set stays 0 for chunkCount
     * and null for the String fields.
     */
    public static final class Builder {
        private int    chunkCount;
        private String chunkIndex;
        private String chunkSize;
        private String chunkSizeStart;
        private String chunksUploaded;
        private String fileBlob;
        private String fileId;
        private String fileName;
        private String fileRelativePath;
        private String fileSize;
        private String retryCount;

        public Builder() {
        }

        public Builder setChunkCount(int val) {
            chunkCount = val;
            return this;
        }

        public Builder setChunkIndex(String val) {
            chunkIndex = val;
            return this;
        }

        public Builder setChunkSize(String val) {
            chunkSize = val;
            return this;
        }

        public Builder setChunkSizeStart(String val) {
            chunkSizeStart = val;
            return this;
        }


        public Builder setFileId(String val) {
            fileId = val;
            return this;
        }

        public Builder setFileName(String val) {
            fileName = val;
            return this;
        }

        public Builder setFileSize(String val) {
            fileSize = val;
            return this;
        }

        public UploadChunk build() {
            return new UploadChunk(this);
        }
    }
}
