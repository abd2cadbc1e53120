package app.event;

import java.io.File;

import app.mediacache.MediaFileUtils;
import app.util.StringArrays;

/**
 * A subtitle strip checked in the picker. Names look like "<pts>_<W>x<H>_<slot>.png": the first
 * part is the timestamp and a numeric last part is the slot index (0 otherwise).
 */
public class SubtitleAddEvent {
    private final File file;
    private final int position;
    private long timestamp;
    private int index;

    public SubtitleAddEvent(File file, int position) {
        this.file = file;
        this.position = position;
        String[] names = MediaFileUtils.splitNameParts(file.getName());
        timestamp = Long.parseLong(names[0]);
        if (StringArrays.isNumeric(names[names.length - 1])) {
            index = Integer.parseInt(names[names.length - 1]);
        }
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file.getName();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIndex() {
        return index;
    }

    public int getPosition() {
        return position;
    }
}
