package app.event;

import java.util.Set;

/**
 * The paths selected in the image preview, posted when it closes.
 */
public class BmpPreviewSelEvent {
    private final Set<String> paths;

    public BmpPreviewSelEvent(Set<String> paths) {
        this.paths = paths;
    }

    public Set<String> getPaths() {
        return paths;
    }
}
