package app.screencap;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.media.VideoEditMuxer;
import app.media.VideoEditParam;

/** The encoders and MediaProjection do not run here: keeps each edit the code starts and its calls. */
@Implements(VideoEditMuxer.class)
public class MuxerShadow {
    public static final List<MuxerShadow> edits = new ArrayList<>();
    public VideoEditParam param;
    public VideoEditMuxer.EditListener listener;
    public final List<String> calls = new ArrayList<>();

    @Implementation
    protected void __constructor__(VideoEditParam param, VideoEditMuxer.EditListener listener) {
        this.param = param;
        this.listener = listener;
        edits.add(this);
    }

    @Implementation
    protected void requestStart() {
        calls.add("start");
    }

    @Implementation
    protected void pauseEditing() {
        calls.add("pause");
    }

    @Implementation
    protected void resumeEditing() {
        calls.add("resume");
    }

    @Implementation
    protected void stopEditing() {
        calls.add("stop");
    }
}
