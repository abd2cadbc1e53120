package app.cache;

import imagecache.DiskStore;
import imageload.DataEncoder;
import imageload.LoadOptions;

import java.io.File;

class DataWriter<DataType> implements DiskStore.Writer {

    private final DataEncoder<DataType> encoder;
    private final DataType data;
    private final LoadOptions options;

    DataWriter(DataEncoder<DataType> encoder, DataType data, LoadOptions options) {
        this.encoder = encoder;
        this.data = data;
        this.options = options;
    }

    @Override
    public boolean write(File file) {
        return encoder.encode(data, file, options);
    }
}
