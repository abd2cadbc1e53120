package app.event;

/**
 * Posted when a video was turned into images: type 100 frames, 101 subtitle strips, 102 GIF.
 */
public class Video2ImgEvent {
    private final String path;
    private final int type;

    public Video2ImgEvent(String path, int type) {
        this.path = path;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }
}
