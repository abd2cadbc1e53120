/*
 * Declares one callback that receives a media item together with its file entry.
 */
package app.callback;

import app.file.FileEntry;
import app.picker.item.MediaItem;

public interface Callback {

    void dispatch(MediaItem item, FileEntry entry);

}
