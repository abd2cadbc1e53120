package se;

import java.util.ArrayList;

/**
 * Stand-in for the media picker's page result listener (PictureSelector's
 * OnQueryDataResultListener): one page of media and whether more pages follow.
 */
public abstract class MediaLoadCallback<T> {
    public void onLoaded(ArrayList<T> data, boolean hasMore) {
    }
}
