/*
 * Callback that receives a progress value; PercentLoadingView implements it.
 */
package app.list;

/**
 * 进度回调
 */
public interface ProgressCallback {
    void onProgress(int progress);
}
