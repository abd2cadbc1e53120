/*
 * Bottom panel for exporting frames from a video clip: it shows a clip summary, lets the user pick
 * output size and image quality, and runs a VideoFrameDecoder with progress, time-left and cost
 * display. onEditReady posts setEditParams (summary and frame estimate) and setupOptionPanels
 * (size and quality controls). Size and quality changes go through the main-looper handler as a
 * debounced what=2 message to resizeOutput. The confirm button sends what=1, which starts
 * runExport. The exporting flag is shared by the handler, the decode callback and the back button,
 * and the cost time is saved to ExportSession and restored when the view is recreated.
 */
package cn.com.garnolio.tailor.video.dlg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.garnolio.base.ad.AdTranActivity;
import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.video.frame.BitmapPreviewActivity;
import cn.com.garnolio.tailor.video.frame.VideoSubtitleEditActivity;

import com.google.android.material.slider.Slider;

import app.media.VideoEditParam;
import app.media2.VideoFrameDecoder;
import app.video.Timeouts;
import app.video.tools.ExportQualityPanel;
import app.video.tools.ExportSizeFragment;
import app.video.tools.ImageExportInfoView;
import app.list.ViewComponent;
import app.locale.LocaleManager;
import app.util.AnalyticsHelper;
import app.util.AppContext;
import app.util.FileUtil;
import app.util.LongListUtil;
import app.util.ResultTask;
import app.util.ViewUtils;
import app.mediacache.MediaFileUtils;

import app.frames.FrameSaver;
import app.frames.FrameWriter;
import app.export.ExportUtil;
import org.greenrobot.eventbus.EventBus;
import app.event.Video2ImgEvent;
import app.dialog.AlertDialogBuilder;
import app.lifecycle.ActivityStateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFrameExportBottomView extends BaseFullExportBottomView implements ExportSizeFragment.OnSizeChangedListener {
    private VideoFrameDecoder exporter;
    private ImageExportInfoView progressView;
    private ExportSizeFragment sizeView;
    private ExportQualityPanel qualityView;
    /**
     * Read from the intent extra in initData, defaulting to 100; 102 writes one GIF file, while
     * 100 and 101 write into a folder.
     */
    private int frameType;
    private Handler handler;
    private long costTime;
    private VideoEditParam params;
    /**
     * Set true when the start message is handled and cleared by onFrame or by a confirmed cancel;
     * onFrame reads it to tell a finished export from a cancelled one.
     */
    private boolean exporting;
    /**
     * Set only after the ad launches in onProgress, so the launch happens at most once for this
     * view.
     */
    private boolean adShown;

    /**
     * Latest size reported by the size panel; scheduleSizeUpdate copies these into its message.
     */
    private int outputWidth;
    private int outputHeight;

    public VideoFrameExportBottomView(Context context) {
        super(context);
    }

    public VideoFrameExportBottomView(Context context, AttributeSet set) {
        super(context, set);
    }

    public VideoFrameExportBottomView(Context context, AttributeSet set, int i) {
        super(context, set, i);
    }

    private void setEditParams(VideoEditParam params) {
        this.itemRoot.removeAllViews();
        this.params = params;
        confirmButton.setEnabled(true);
        LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_start);
        // Width of the summary view: the shorter screen side in portrait, otherwise half the
        // longer side.
        int h = AppContext.isPortrait()?AppContext.getShorterSide():(AppContext.getLongerSide() / 2);
        progressView = ViewComponent.createAndAddView(ImageExportInfoView.class, this.itemRoot, true, presenter);
        // Clip length in ms from microsecond bounds; for example 2,000,000 to 7,000,000 µs gives
        // 5000.
        long duration = (params.getEndTimeUs() - params.getStartTimeUs()) / 1000;
        ViewUtils.setSize(progressView.getView(), h, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressView.setTime(duration)
                .setWidthHeight(params.getFrameWidth(), params.getFrameHeight())
                .setTimeRange(params.getStartTimeUs() / 1000, params.getEndTimeUs() / 1000)
                .setTitle(params.getFileName())
                .setClickListener(new ImageExportInfoView.ImageExportClickListener() {
                    @Override
                    public void onClick(View view) {

                        // What the preview button opens depends on frameType.
                        if (frameType == 101) {
                            VideoSubtitleEditActivity.start(presenter.getActivity(), FileUtil.getExternalDir(VideoFrameExportBottomView.this.params.getSaveDir()).getAbsolutePath());
                            return;
                        }
                        if (frameType == 100) {
                            ArrayList<String> list = MediaFileUtils.listFilePaths(FileUtil.getExternalDir(VideoFrameExportBottomView.this.params.getSaveDir()));
                            // A null or empty folder listing opens nothing.
                            if (list != null && list.size() > 0) {
                                BitmapPreviewActivity.startPreviewWithSplicing(presenter.getActivity(), list, null, 0, true);
                            }
                            return;
                        }
                        if (frameType == 102) {
                            ArrayList<String> list = new ArrayList<>();
                            list.add(FileUtil.getExternalFilePath(VideoFrameExportBottomView.this.params.getSaveDir(), VideoFrameExportBottomView.this.params.getFileName()));
                            BitmapPreviewActivity.startPreview(presenter.getActivity(), list, null, 0);
                            return;
                        }


                    }
                });
        // Runs last because updateEstimate writes into progressView, which is created above.
        updateEstimate();
    }

    private void updateEstimate() {
        // Counts the frames between the indices of the frame times nearest the start and end;
        // indices 10 and 39 give 30 frames.
        int start = LongListUtil.findClosestIndex(params.getVideoInfo().getFrameTimeList(), params.getStartTimeUs());
        int end = LongListUtil.findClosestIndex(params.getVideoInfo().getFrameTimeList(), params.getEndTimeUs());
        int num = end - start + 1;
        // For GIF the crop Y value acts as a step divisor: 30 frames with crop 4 gives 30 / 4 + 1
        // = 8. The size shown is frames × height × width × 0.6, so 8 frames at 640x360 give
        // 1,105,920.
        if (frameType == 102) {
            int crop = params.getCropY();
            if (0 < crop) {
                num = num / crop + 1;
            }
            progressView.setFrameNum(num).setSize((long)((long) num * params.getFrameHeight() * params.getFrameWidth() * 0.6f));
        } else {
            // A positive speed is treated as seconds between samples. Each step from start toward
            // end snaps to the nearest real frame time, skipping repeats and the end time, and the
            // end time is then appended once. Speed 0.5 over 0–2,000,000 µs samples 0, 500,000,
            // 1,000,000 and 1,500,000, then adds 2,000,000, so 5 times (if each snaps to a
            // different frame). The list is stored on params as its key frame times.
            if (params.getSpeed() > 0) {
                List<Long> times = new ArrayList<Long>();
                long partTime = (long) (params.getSpeed() * 1000000);
                long lastTime = -1;
                for (long time = params.getStartTimeUs(); time < params.getEndTimeUs(); time += partTime) {
                    int frameIndex = LongListUtil.findClosestIndex(params.getVideoInfo().getFrameTimeList(), time);
                    long frameTime = params.getVideoInfo().getFrameTimeList().get(frameIndex);
                    if ((frameTime != params.getEndTimeUs()) && ( frameTime != lastTime ) ) {
                        times.add(frameTime);
                        lastTime = frameTime;
                    }
                }
                times.add(params.getEndTimeUs());
                params.setKeyFrameTimes(times);
                num = times.size();
            }
            // Frame-folder exports show only the frame count; the size estimate is hidden.
            progressView.setFrameNum(num).setSizeVisible(false);
        }
    }

    /**
     * Creates each panel once and, on every call, resets size to the clip's frame size and quality
     * to 75 on a 1–100 scale.
     */
    private void setupOptionPanels() {
        if (sizeView == null) {
            sizeView = ViewComponent.createAndAddView(ExportSizeFragment.class, this.llRoot, true, this.presenter);
        }
        sizeView.setBaseSize(params.getFrameWidth(), params.getFrameHeight()).setWidthSliderValue(params.getFrameWidth()).setHeightSliderValue(params.getFrameHeight()).clearSelection().setControlsEnabled(true).setOnSizeChangedListener(this);
        // Resetting the stored size here means a later quality change resubmits the clip's own
        // size.
        outputWidth = params.getFrameWidth();
        outputHeight = params.getFrameHeight();
        if (qualityView == null) {
            qualityView = ViewComponent.createAndAddView(ExportQualityPanel.class, this.llRoot, true, presenter);
            qualityView.getSliderHolder().setChangeListener(new Slider.OnChangeListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onValueChange(Slider slider, float frameRate, boolean fromUser) {
                    // The slider value is stored as bit depth, and the size update reruns
                    // resizeOutput with the current output size so the summary is refreshed.
                    params.setBitDepth((int) frameRate);
                    scheduleSizeUpdate();
                }
            });
        }
        qualityView.getSliderHolder().setLabelRes(R.string.ta_pic_quality).setRange(1.0F, 100.0F, 1.0F).setControlsEnabled(true).setValue(75.0F);
    }

    // Debounces size changes; the resize message is handled on the main looper.
    private void scheduleSizeUpdate() {
        // Removing the pending what=2 message means only the last change within 100 ms reaches
        // resizeOutput; width and height are taken when the message is built.
        handler.removeMessages(2);
        Message message = Message.obtain();
        message.arg1 = outputWidth;
        message.arg2 = outputHeight;
        message.what = 2;
        handler.sendMessageDelayed(message, 100L);
    }

    /**
     * Writes the new size into params, renames the output when a name exists, then refreshes the
     * summary and estimate. An exception is printed and swallowed, so params can be left with the
     * new size but the old name.
     */
    private void resizeOutput(int width, int height) {
        try {
            params.setFrameWidth(width);
            params.setFrameHeight(height);
            if (!TextUtils.isEmpty(params.getFileName())) {
                // The name keeps the text before the first underscore and appends the new size, and
                // a .gif extension for GIF output (102) only. For example, "clip_640x360.gif"
                // resized to 320x180 becomes "clip_320x180.gif".
                String prefix = params.getFileName().split("_")[0];
                params.setFileName(prefix + "_" + width +"x"+ height + (frameType == 102 ? ".gif" : ""));
                progressView.setTitle(params.getFileName());
            }
            // Same ms length as in setEditParams, shown again with the new size.
            long time = (params.getEndTimeUs() - params.getStartTimeUs()) / 1000;

            progressView.setWidthHeight(width, height).setTime(time);
            updateEstimate();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the decode callback, then picks the frame writer: with a transform matrix a
     * FrameWriter applies it, otherwise a FrameSaver uses the rotation and the bit depth from the
     * quality slider. requestInitialFrame starts the decoding.
     */
    private void runExport() {
        VideoFrameDecoder.DecodeCallback callback = new VideoFrameDecoder.DecodeCallback() {
            // Wall-clock ms; halfwayTime is overwritten on each report up to 50%, so it ends at
            // the last decode-phase report and becomes the baseline for the encode estimate.
            private long startTime = -1;
            private long halfwayTime = -1;
            @Override
            public void onStart() {
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onFrame(long costTime) {
                // Completion is handled here, with the decoder's cost time. The output path is the
                // GIF file or the frame folder, the same targets the preview button opens.
                boolean isGif = (frameType == 102);

                String folderPath = params.getSaveDir();

                String savePath;

                if (isGif) {
                    savePath = FileUtil.getExternalFilePath(folderPath, params.getFileName());
                } else {
                    File f = FileUtil.getExternalDir(folderPath);
                    savePath = f.getAbsolutePath();
                }

                // A confirmed cancel clears exporting before stopDecoding, so a cleared flag here
                // sends control to the delete branch.
                if (exporting) {
                    progressView.setPreviewButtonVisible(true);
                    EventBus.getDefault().post(new Video2ImgEvent(savePath, frameType));
                    ExportUtil.onExportFinished(presenter);
                    // Only the button label change goes through AppContext.runOnMainThread; the
                    // other view updates in this method are made directly.
                    AppContext.runOnMainThread(new ResultTask() {
                        @Override
                        public void execute() {
                            LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_finished);
                        }
                    });
                    progressView.setTimeLabel(R.string.ta_video_time_cost).setCost(costTime);
                    // Kept so onActivitySaveInstanceState can store it in ExportSession.
                    VideoFrameExportBottomView.this.costTime = costTime;
                    if (isGif) {
                        AnalyticsHelper.logEvent("视频转GIF成功");
                    }else {
                        if (frameType == 101) {
                            AnalyticsHelper.logEvent("视频裁剪字幕成功");
                        }else {
                            AnalyticsHelper.logEvent("视频转图片成功");
                        }
                    }

                } else {
                    // Export was cancelled: remove the partial output
                    FileUtil.deletePath(savePath);
                }
                // Cleared on both branches so a later start message is accepted again.
                exporting = false;
            }

            @Override
            public void onProgress(float progress) {
                // progress is a percentage; the text shows two decimals and the bar gets the
                // truncated int.
                progressView.setProgressText(String.format("%.2f", progress));
                progressView.setProgress((int) progress);
                if (progress > 0 && progress < 100) {
                    long gifCost;
                    if (frameType == 102) {
                        // GIF export: first half is decoding, second half is encoding
                        if (progress <= 50) {
                            halfwayTime = System.currentTimeMillis();
                            // Time left to the 50% mark by linear extrapolation: 10,000 ms elapsed
                            // at 20% gives 10000 / 20 × 30 = 15,000 ms.
                            gifCost = (long)((System.currentTimeMillis() - startTime) / progress * (50 - progress));
                            progressView.setNamedCost(AppContext.getString(R.string.base_decode), gifCost);
                        }else {
                            // Encode time left is measured from halfwayTime: 6000 ms since then at
                            // 80% gives 6000 / 30 × 20 = 4000 ms.
                            gifCost = (long)((System.currentTimeMillis() - halfwayTime) / (progress - 50) * (100 - progress));
                            progressView.setNamedCost(AppContext.getString(R.string.base_encode), gifCost);
                        }
                    } else {
                        // Single-phase estimate: 10,000 ms at 25% gives 10000 / 25 × 75 = 30,000
                        // ms left.
                        gifCost = (long)((System.currentTimeMillis() - startTime) / progress * (100 - progress));
                        progressView.setCost(gifCost);
                    }
                    // Show an ad once if the export is expected to take long
                    if (!adShown && gifCost > Timeouts.readTimeoutMs && (System.currentTimeMillis() - startTime) > Timeouts.connectTimeoutMs) {
                        AdTranActivity.launch(presenter.getActivity());
                        adShown = true;
                    }
                }
            }

            @Override
            public void onFinish() {

            }
        };

        // FrameWriter takes the transform matrix; FrameSaver takes rotation instead.
        if (params.getTransformMatrix() != null) {
            FrameWriter saver = new FrameWriter(params.getFrameWidth(), params.getFrameHeight(), params.getTransformMatrix(), 4);
            exporter = new VideoFrameDecoder(params, saver, callback);
        } else {
            FrameSaver saver = new FrameSaver(params.getFrameWidth(), params.getFrameHeight(), 4, params.getRotation(), false);
            saver.setBitDepth(params.getBitDepth());
            exporter = new VideoFrameDecoder(params, saver, callback);
        }

        exporter.requestInitialFrame();

    }

    @Override
    protected int getContentId() {
        return R.layout.ta_video_export_bottom_dlg;
    }

    @Override
    protected void initData() {
        // The handler is created here, so scheduleSizeUpdate and the confirm button depend on
        // initData having run first.
        tipsCard.setVisibility(GONE);
        this.frameType = this.presenter.getIntent().getIntExtra("KEY_FRAME_TYPE", 100);
        cardBack.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // During an export, leaving needs confirmation; otherwise the panel just hides.
                if (exporting) {
                    new AlertDialogBuilder(presenter.getActivity()).setTitle(AppContext.getString(R.string.ta_confirm_exit))
                            .setPositiveButton(AppContext.getString(R.string.base_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Checked again because the export may have finished while the
                                    // dialog was open.
                                    if (exporting) {
                                        exporting = false;
                                        // Drops a queued start message so decoding does not begin
                                        // after the cancel.
                                        handler.removeMessages(1);
                                        if (exporter != null) {
                                            exporter.stopDecoding();
                                        }
                                    }
                                    if (isShowing()) {
                                        hide();
                                    }
                                }
                            })
                            .setNegativeButton(AppContext.getString(R.string.base_cancel), null)
                            .setCancelable(false)
                            .show();
                } else {
                    if (isShowing()) {
                        hide();
                    }
                }
            }
        });
        confirmButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View view) {
                        // The start goes through the handler, which ignores extra taps while
                        // exporting is set.
                        Message message = Message.obtain();
                        message.arg1 = 0;
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                });
        // what == 2: apply a new output size; any other message starts the export
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 2) {
                    resizeOutput(msg.arg1, msg.arg2);
                    return;
                }
                if (exporting) {
                    return;
                }
                // The flag is set first, and the size, quality and confirm controls are disabled,
                // so the output settings cannot change mid-export.
                exporting = true;
                sizeView.setControlsEnabled(false);
                qualityView.setSliderEnabled(false);
                confirmButton.setEnabled(false);
                LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_in_processed);
                runExport();
            }
        };

    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // Saves the cost time into the ExportSession singleton on save-instance-state; onEditReady
        // reads it back when isViewCreate is true.
        presenter.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                ExportSession.getInstance().setCostTime(costTime);
                return true;
            }
        });
    }

    @Override
    public void onSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        scheduleSizeUpdate();
    }

    /**
     * Posted to workRoot's queue so the setup runs on the UI thread. With isViewCreate the panel
     * shows a finished state: controls disabled, the finished label, and the cost read from
     * ExportSession.
     */
    public void onEditReady(VideoEditParam editParams, boolean isViewCreate) {
        workRoot.post(new ResultTask() {
            @Override
            public void execute() {
                exporting = false;
                setEditParams(editParams);
                setupOptionPanels();
                if (isViewCreate) {
                    exporting = false;
                    sizeView.setControlsEnabled(false);
                    qualityView.setSliderEnabled(false);
                    confirmButton.setEnabled(false);
                    LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_finished);
                    costTime = ExportSession.getInstance().getCostTime();
                    progressView.setPreviewButtonVisible(true).setTimeLabel(R.string.ta_video_time_cost).setCost(costTime);
                }
            }
        });
    }

}
