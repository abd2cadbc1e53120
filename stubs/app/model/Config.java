// Stand-in for the engine's static configuration: the engine settings the code reads, plus the app settings TailorApp writes.
package app.model;

public final class Config {
    public static float viewportOffsetX = 0f;
    public static float viewportOffsetY = 0f;
    public static float lightDiscardDistance = -1f;
    public static float defaultAttenuation = -1f;
    public static float nearPlane = 1f;
    public static float farPlane = 1000f;
    public static float fogAmount = 0f;
    public static int maxRetainedBufferSize = 1 << 20;
    public static int bucketSortThreshold = 500;
    public static int maxChildren = 8;
    public static int maxTextureLayers = 4;
    public static int maxPolysVisible = 4096;
    public static boolean optimizeTextureSets = true;
    public static boolean useDefaultAttenuation = false;
    public static boolean sortByTexture = false;

    // written by TailorApp
    public static int maxUploadSize;
    public static float popupProbability;
    public static float adProbability;
    public static int popupIntervalMillis;
    public static int popupFrequency;
    public static int notifyIntervalMinutes;
    public static boolean showAds;
    public static boolean alignHomeFeed;
    public static boolean loginAfterAd;
    public static int maxTasks;
}
