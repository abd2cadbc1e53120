/*
 * Wraps the system clipboard service, fetched through AppContext, so callers can place plain text
 * without passing a Context.
 */
package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtil {

    /**
     * Puts the text on the system clipboard.
     */
    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) AppContext.getSystemServiceByName(Context.CLIPBOARD_SERVICE);
        // The label "text" only describes the clip; the string itself is stored as plain text.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
