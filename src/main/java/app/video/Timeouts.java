/*
 * Holds global, mutable connect and read timeouts in milliseconds, defaulting to five and thirty
 * seconds.
 */
package app.video;

public class Timeouts {

    public static long connectTimeoutMs = 5000;
    public static long readTimeoutMs = 30000;

}
