/*
 * A FileRecord subtype with no fields or behavior beyond its parent.
 */
package app.data.model;

import java.io.File;

public class TempFile extends FileRecord {

    public TempFile(File file, int mode) {
        super(file, mode);
    }
}
