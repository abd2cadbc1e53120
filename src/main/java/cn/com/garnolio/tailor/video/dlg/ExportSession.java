/*
 * Holds one process-wide export session (edit parameters, frame times, frame parameter lists and
 * the elapsed export time) so export screens can share them. Callers reach it only through
 * getInstance, and the getters return whatever the setters stored last, or null and 0 before any
 * set.
 */
package cn.com.garnolio.tailor.video.dlg;

import app.media.VideoEditParam;

import java.util.ArrayList;
import java.util.List;

public class ExportSession {
    private VideoEditParam params;
    private List<Long> frameTimes;
    private long costTime;
    private List<VideoEditParam> frames;

    /**
     * volatile makes the instance fully built before another thread can read it through the
     * unlocked first check in getInstance.
     */
    private static volatile ExportSession instance;

    /**
     * Double-checked locking: the second null test inside the lock stops two threads that both
     * passed the first test from each creating an instance.
     */
    public static ExportSession getInstance() {
        if (instance == null) {
            synchronized (ExportSession.class) {
                if (instance == null) {
                    instance = new ExportSession();
                }
            }
        }
        return instance;
    }

    public VideoEditParam getParams() {
        return params;
    }

    public long getCostTime() {
        return costTime;
    }

    public List<VideoEditParam> getFrames() {
        return frames;
    }

    public List<Long> getFrameTimes() {
        return frameTimes;
    }

    public void setParams(VideoEditParam params) {
        this.params = params;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach the session; a null
     * argument is ignored and the previous list is kept.
     */
    public void setFrames(List<VideoEditParam> frames) {
        if (frames != null) {
            this.frames = new ArrayList<>(frames);
        }
    }

    /**
     * Same copy-and-ignore-null rule as setFrames.
     */
    public void setFrameTimes(List<Long> frameTimes) {
        if (frameTimes != null) {
            this.frameTimes = new ArrayList<>(frameTimes);
        }
    }

    private ExportSession() {
    }

}
