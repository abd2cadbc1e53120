/*
 * Callbacks through which an exporter reports its start, progress and elapsed time.
 */
package app.media2;

public interface ExportListener{

    void onReady();

    void onFinished(long timeMs);

    void onProgress(float progress);
}
