/*
 * Two string helpers: a digit-only check and a list-to-array copy.
 */
package app.util;

import java.util.List;

public class StringArrays {

    /**
     * True for a non-empty string of decimal digits only.
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, not just ASCII 0 to 9.
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String[] toArray(List<String> list) {
        // A zero-length array lets toArray allocate one of the list's exact size.
        return list.toArray(new String[0]);
    }
}
