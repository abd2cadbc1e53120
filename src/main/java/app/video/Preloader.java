/*
 * Contract for a frame preloader: load files, track position and progress, run a completion task,
 * start, destroy and preload a video path.
 */
package app.video;

import app.util.ResultTask;

import java.io.File;

public interface Preloader {

    void loadFile(File file, boolean decode);

    void setStartPosition(long progress);

    void updateProgress(long current, long all);

    void setCompletion(ResultTask completion);

    void start();

    void destroy();

    String preloadVideo(String file);

}
