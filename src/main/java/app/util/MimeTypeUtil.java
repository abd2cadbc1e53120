package app.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * MIME types by file extension.
 */
public class MimeTypeUtil {

    /**
     * The type registered for the file's extension, or the any-type pattern when unknown.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        return type != null ? type : "*/*";
    }

    public static boolean isVideo(File file) {
        return getMimeType(file).startsWith("video/");
    }

    public static boolean isImage(File file) {
        return getMimeType(file).startsWith("image/");
    }
}
