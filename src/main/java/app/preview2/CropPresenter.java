/*
 * Keeps a video crop as pixel bounds (cropLeft, cropRight, cropTop, cropBottom) plus a ratio
 * choice and a scale, fed by callbacks from a crop panel. Each range change is also turned into
 * fractions of the source size in cropRect and pushed to the player's renderer overlay, queued if
 * the renderer does not exist yet. onConfigured hands cropRect and the current frame size to the
 * edit builder. The bounds, ratio and scale are saved with the instance state and applied again on
 * creation and on rebind.
 */
package app.preview2;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.media.ProcessorListener;
import app.media.VideoEditParam;
import app.util.ResultTask;
import app.video.VideoPlayer;
import app.video.tools.VideoCropPanel;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import app.panel.BasePanel;

import app.lifecycle.ActivityStateListener;

public class CropPresenter extends BasePanel implements VideoCropPanel.CropListener, ProcessorListener {
    private VideoCropPanel cropView;
    private int videoWidth, videoHeight;
    private float cropLeft, cropRight, cropTop, cropBottom;
    /**
     * The order is left, right, top, bottom as fractions of the source size, and the default {0,
     * 1, 0, 1} is the full frame.
     */
    private float[] cropRect = new float[]{0, 1f, 0, 1f};
    private VideoPlayer editController;
    private float cropScale;
    private int selectedRatioId;
    private VideoInfo videoInfo;

    public CropPresenter(ActivityDelegate original, ViewGroup parent, VideoPlayer editController, VideoInfo videoInfo) {
        super(original);
        this.editController = editController;
        this.videoInfo = videoInfo;
        videoWidth = videoInfo.getWidth();
        videoHeight = videoInfo.getHeight();

        // The defaults cover the whole source, so the panel bound next starts with a full-frame
        // selection; saved values then override them.
        cropLeft = 0;
        cropTop = 0;
        cropRight = videoInfo.getWidth();
        cropBottom = videoInfo.getHeight();
        selectedRatioId = R.id.rbFree;
        cropScale = 1f;
        bindCropView(parent);
        if (delegate.getSavedState() != null) {
            Bundle bundle = delegate.getSavedState();
            // A key absent from the bundle reads as 0 for these four bounds.
            cropLeft = bundle.getFloat("widthStart", 0);
            cropRight = bundle.getFloat("widthEnd", 0);
            cropTop = bundle.getFloat("heightStart", 0);
            cropBottom = bundle.getFloat("heightEnd", 0);
            selectedRatioId = bundle.getInt("curRadioId", R.id.rbFree);
            cropScale = bundle.getFloat("curScale", 1);
            // The restored values are pushed into the panel built just before, so it shows the
            // saved selection.
            cropView.setRatioChecked(selectedRatioId)
                    .setScaleValue(cropScale)
                    .setHorizontalValues(cropLeft, cropRight)
                    .setVerticalValues(cropTop, cropBottom);
        }
        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                outState.putFloat("widthStart", cropLeft);
                outState.putFloat("widthEnd", cropRight);
                outState.putFloat("heightStart", cropTop);
                outState.putFloat("heightEnd", cropBottom);
                outState.putFloat("curScale", cropScale);
                outState.putInt("curRadioId", selectedRatioId);
                return false;
            }
        });

    }

    private void bindCropView(ViewGroup parent) {
        cropView = ViewComponent.createAndAddView(VideoCropPanel.class, parent, true, delegate);
        // Both axes run from 0 to the source size in steps of 1, so the range callbacks report
        // pixel positions.
        cropView.setHorizontalInterval(0, videoInfo.getWidth(), 1)
                .setVerticalInterval(0, videoInfo.getHeight(), 1)
                .setHorizontalValues(cropLeft, cropRight)
                .setVerticalValues(cropTop, cropBottom)
                .setContainerSize(videoInfo.getWidth(), videoInfo.getHeight())
                .setCropListener(this)
                .bindListeners();

    }

    public void rebindCropView(ViewGroup parent, VideoEditParam videoInfo) {
        // The edit parameters are attached to the new parent as its view tag.
        parent.setTag(videoInfo);
        // The crop keeps its own (source, pre-rotation) output size; the edit param's frame size
        // is already rotated and fitted. bindCropView sizes the intervals from the source.
        bindCropView(parent);
        // The kept values are applied again to the new view.
        float l = cropLeft, r = cropRight, t = cropTop, b = cropBottom;
        cropView.setRatioChecked(selectedRatioId)
                .setScaleValue(cropScale)
                .setHorizontalValues(l, r)
                .setVerticalValues(t, b);
    }

    @Override
    public void onVerticalRangeChanged(float start, float end) {
        cropTop = start;
        cropBottom = end;

        // Dividing by the source height gives fractions; for example, a height of 1080 with start
        // 270 and end 810 gives 0.25 and 0.75.
        cropRect[2] = start / videoInfo.getHeight();
        cropRect[3] = end / videoInfo.getHeight();
        // Before the renderer exists, the overlay update is queued. The task reads cropRect when
        // it runs, so it applies the latest range rather than the one at queue time.
        if (editController.getFrameRenderer() == null){
            editController.addPendingTask(new ResultTask() {
                @Override
                public void execute() {
                    editController.getFrameRenderer().getOverlay().
                            setVerticalRange(cropRect[2], cropRect[3]);
                }
            });
        }else {
            editController.getFrameRenderer().getOverlay().
                    setVerticalRange(cropRect[2], cropRect[3]);
        }
    }

    @Override
    public void onRatioChanged(int id) {
        selectedRatioId = id;
    }

    @Override
    public void onHorizontalRangeChanged(float start, float end) {
        cropLeft = start;
        cropRight = end;
        // This uses the same scheme as the vertical case; for example, a width of 1920 with start
        // 480 and end 1440 gives 0.25 and 0.75.
        cropRect[0] = start / videoInfo.getWidth();
        cropRect[1] = end / videoInfo.getWidth();
        if (editController.getFrameRenderer() == null){
            editController.addPendingTask(new ResultTask() {
                @Override
                public void execute() {
                    editController.getFrameRenderer().getOverlay().
                            setHorizontalRange(cropRect[0], cropRect[1]);
                }
            });
        }else {
            editController.getFrameRenderer().getOverlay().
                    setHorizontalRange(cropRect[0], cropRect[1]);
        }
    }

    @Override
    public void onHeightChanged(int height) {
        // The value is only stored here; the new size reaches the output through onConfigured.
        videoHeight = height;
    }

    @Override
    public void onWidthChanged(int width) {
        videoWidth = width;
    }

    @Override
    public void onScaleChanged(float scale) {
        cropScale = scale;
    }

    @Override
    public void onConfigured(VideoEditParam.VideoEditParamBuilder builder) {
        // The frame size is the source size unless onWidthChanged or onHeightChanged changed it.
        builder.setUvCoords(cropRect)
                .setFrameWidth(videoWidth)
                .setFrameHeight(videoHeight);
    }
}
