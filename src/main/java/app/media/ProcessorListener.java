/*
 * Single-method callback that receives a VideoEditParam.VideoEditParamBuilder.
 */
package app.media;

public interface ProcessorListener {
    void onConfigured(VideoEditParam.VideoEditParamBuilder builder);
}
