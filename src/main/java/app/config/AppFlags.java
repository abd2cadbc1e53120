/*
 * Holds one global on/off flag, volatile so writes from any thread are visible.
 */
package app.config;

public class AppFlags {
    public static volatile boolean enabled = true;

    public static void setEnabled(boolean v) {
        enabled = v;
    }
}
