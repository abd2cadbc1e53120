package me;

/**
 * Stand-in for the media picker's media type choice (PictureSelector's SelectMimeType).
 */
public final class MediaType {
    private MediaType() {
    }

    public static int all() {
        return 0;
    }

    public static int image() {
        return 1;
    }

    public static int video() {
        return 2;
    }

    public static int audio() {
        return 3;
    }
}
