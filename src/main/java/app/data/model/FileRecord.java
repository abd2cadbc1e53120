/*
 * Pairs a File with an int mode, set once in the constructor and read through getters.
 */
package app.data.model;

import java.io.File;

public class FileRecord {

    protected File file;
    protected int mode;

    public FileRecord(File file, int mode) {
        this.file = file;
        this.mode = mode;
    }

    public File getFile() {
        return file;
    }

    public int getMode() {
        return mode;
    }
}
