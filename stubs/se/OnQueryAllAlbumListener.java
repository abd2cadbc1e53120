package se;

import java.util.List;

/**
 * Stand-in for the media picker's album list listener.
 */
public interface OnQueryAllAlbumListener<T> {
    void onComplete(List<T> albums);
}
