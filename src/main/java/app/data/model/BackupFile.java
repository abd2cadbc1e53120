/*
 * A FileRecord subtype that adds no fields or behavior of its own.
 */
package app.data.model;

import java.io.File;

public class BackupFile extends FileRecord {

    public BackupFile(File file, int mode) {
        super(file, mode);
    }
}
