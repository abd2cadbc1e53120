package app.codec;

/**
 * Track type checks on MIME strings read from a MediaFormat.
 */
public class MimeCheck {

    public static boolean isVideo(String mime) {
        return mime != null && mime.startsWith("video/");
    }
}
