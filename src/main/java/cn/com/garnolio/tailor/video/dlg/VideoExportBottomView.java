/*
 * Shows export settings for a list of video edit parameters and runs the exports one after
 * another. postEditParams posts setEditParams, which builds one ExportInfoFragment per parameter
 * with an estimated bitrate and file size, then sets up the size picker and bitrate slider from
 * the first parameter. Size and slider changes are merged through a main-looper Handler as message
 * 2, which rewrites every parameter and refreshes its card. The confirm button sends message 1
 * with index 0, and each finished export posts the next index until the index reaches the list
 * size. The exporting flag is shared by the handler, the back button and the export callbacks, and
 * the recorded time costs are stored in ExportSession when instance state is saved.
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
import android.util.AttributeSet;
import android.view.View;

import app.media.VideoEditMuxer;
import app.media.VideoEditParam;
import app.list.ViewComponent;
import app.locale.LocaleManager;
import app.mediacache.MediaInfoCache;
import app.util.AnalyticsHelper;
import app.util.AppContext;
import app.util.FileUtil;
import app.util.ViewUtils;
import app.util.ResultTask;
import app.video.Timeouts;
import app.video.VideoUtils;
import app.video.tools.ExportInfoFragment;
import app.video.tools.ExportSizeFragment;
import app.video.tools.SliderCardHolder;
import app.video.tools.SliderHolder;

import cn.com.garnolio.base.ad.AdTranActivity;
import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.VideoPlayActivity;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import app.event.RecordSavedEvent;
import org.greenrobot.eventbus.EventBus;
import app.export.ExportUtil;
import app.dialog.AlertDialogBuilder;
import app.lifecycle.ActivityStateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频导出底部视图：设置输出尺寸与码率，并依次导出
 */
public class VideoExportBottomView extends BaseFullExportBottomView implements ExportSizeFragment.OnSizeChangedListener, Slider.OnChangeListener {
    //参数列表
    private List<VideoEditParam> editParams;
    /**
     * One card for each entry of editParams at the same index; applyPreviewSize and the handler
     * index both lists in step, so they must be filled together, as setEditParams does.
     */
    private List<ExportInfoFragment> itemViews;
    //输出器
    private VideoEditMuxer exporter;
    //控制处理队列
    private Handler handler;
    /**
     * True while a muxer run is active; the back-button dialog clears it before stopping, so
     * onFinish treats the stop as a cancel and deletes the output.
     */
    private boolean exporting;
    private ExportSizeFragment sizePicker;
    private SliderHolder bitrateAdjuster;
    /**
     * Last size reported by the picker or kept from setup, carried to the handler as arg1 and arg2
     * of message 2.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Set once the ad has been launched; nothing in this class resets it, so the ad launches at
     * most once per instance.
     */
    private boolean adShown;

    /**
     * Export durations in completion order, so entry i matches editParams entry i; restored from
     * ExportSession in postEditParams.
     */
    private List<Long> timeCosts;//视频处理耗时

    public VideoExportBottomView(Context context) {
        super(context);
    }

    public VideoExportBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoExportBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Drops any pending message 2 and posts a new one 100 ms later, so a burst of slider or picker
     * changes ends in one applyPreviewSize call with the latest size.
     */
    private void scheduleSizeUpdate() {
        handler.removeMessages(2);
        Message msg = Message.obtain();
        msg.arg1 = previewWidth;
        msg.arg2 = previewHeight;
        msg.what = 2;
        handler.sendMessageDelayed(msg, 100);
    }

    /**
     * Creates the slider card on the first call and reuses it afterwards; every call resets it to
     * range 1–100, step 1, value 20 and enables it.
     */
    private void setupBitrateAdjuster() {
        if (bitrateAdjuster == null) {
            bitrateAdjuster = ViewComponent.createAndAddView(SliderCardHolder.class, llRoot, true, this.presenter);
            bitrateAdjuster.setChangeListener(this).setFormatter(new LabelFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Labels the slider value, e.g. 20.0 shows as Lv20.
                    return "Lv" + (int) value;
                }
            });
        }
        VideoEditParam param = editParams.get(0);
        bitrateAdjuster
                .setRange(1f, 100f, 1f)
                .setLabelText("BPS")
                .setStep(1f)
                .setValue(20f)
                .setControlsEnabled(true);
    }

    // 设置默认的输出尺寸
    private void setupSizePicker() {
        if (sizePicker == null) {
            sizePicker = ViewComponent.createAndAddView(ExportSizeFragment.class, llRoot, true, this.presenter);
        }
        // Defaults come from the first parameter only; previewWidth and previewHeight are seeded
        // here so a slider change made before any size change keeps this size.
        VideoEditParam param = editParams.get(0);
        sizePicker.setBaseSize(param.getFrameWidth(), param.getFrameHeight())
                .setWidthSliderValue(param.getFrameWidth())
                .setHeightSliderValue(param.getFrameHeight())
                .setControlsEnabled(true)
                .clearSelection()
                .setOnSizeChangedListener(this);
        previewWidth = param.getFrameWidth();
        previewHeight = param.getFrameHeight();
    }

    /**
     * Writes the given size into every parameter and recomputes each card's bitrate and size
     * estimate; any exception, such as the two lists differing in length, is printed and the
     * remaining items are skipped.
     */
    private void applyPreviewSize(int width, int height) {
        try {
            int count = editParams.size();
            for (int i = 0; i < count; i++) {
                VideoEditParam param = editParams.get(i);
                ExportInfoFragment infoView = itemViews.get(i);
                param.setFrameWidth(width);
                param.setFrameHeight(height);
                int bitrate = VideoUtils.estimateBitrate(
                        param.getFrameRate(),
                        param.getBitrate(),
                        param.getFrameWidth(),
                        param.getFrameHeight());
                // Microseconds to milliseconds.
                long duration = (param.getEndTimeUs() - param.getStartTimeUs()) / 1000;
                // bitrate/8000 is bytes per millisecond: 4,000,000 bps gives 500, times 10,000 ms
                // gives 5,000,000 bytes. Integer division makes any bitrate under 8000 estimate 0.
                long fileBytes = (bitrate / 8000) * duration;
                infoView.setBitrate(bitrate)
                        .setFileSize(fileBytes)
                        .setResolution(width, height)
                        .setFrameRate(param.getFrameRate());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initData() {
        cardBack.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // During an export the user must confirm; exporting is checked again inside the
                // dialog because the batch may have finished while the dialog was open.
                if (exporting) {
                    new AlertDialogBuilder(presenter.getActivity())
                            .setTitle(AppContext.getString(R.string.ta_confirm_exit))
                            .setPositiveButton(AppContext.getString(R.string.base_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (exporting) {
                                        exporting = false;
                                        // Removing pending message 1 keeps an already queued next
                                        // index from starting another export after the stop.
                                        handler.removeMessages(1);
                                        exporter.stopEditing();
                                    }
                                    if (isShowing()) {
                                        hide();
                                    }
                                }
                            }).setNegativeButton(AppContext.getString(R.string.base_cancel), null).setCancelable(false).show();
                } else {
                    if (isShowing()) {
                        hide();
                    }
                }
            }
        });
        confirmButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // With an empty list nothing is posted.
                if (editParams.size() > 0) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }
        });
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 2 carries a size update; any other what value is handled as an export
                // step with the index in arg1.
                if (msg.what == 2) {
                    applyPreviewSize(msg.arg1, msg.arg2);
                    return;
                }
                int index = msg.arg1;
                // An index past the end means every export is done, so the cards get their preview
                // buttons while the size and bitrate controls stay disabled.
                if (index >= editParams.size()) {//导出已经完成了
                    LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_finished);
                    exporting = false;
                    int count = itemViews.size();
                    for (int i = 0; i < count; i++) {
                        itemViews.get(i).setPreviewVisible(true);
                    }
                } else {
                    // Controls are locked for the whole batch so parameters cannot change between
                    // items.
                    exporting = true;
                    confirmButton.setEnabled(false);
                    sizePicker.setControlsEnabled(false);
                    bitrateAdjuster.setControlsEnabled(false);
                    LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_in_processed);
                    final VideoEditParam currParam = editParams.get(index);
                    final ExportInfoFragment itemView = itemViews.get(index);
                    exporter = new VideoEditMuxer(currParam, new VideoEditMuxer.EditListener() {
                        // Set in onStart and used as the base for elapsed time in onProgress.
                        long firstTime = -1;

                        @Override
                        public void onProgress(float progress) {
                            itemView.setProgressText(String.format("%.2f", progress));
                            itemView.setProgress((int) progress);
                            if (progress > 0 && progress < 100f) {
                                // Remaining time is elapsed divided by percent done times percent
                                // left: 10,000 ms at 25 gives 10,000/25×75 = 30,000 ms. The 0 <
                                // progress < 100 guard avoids dividing by zero.
                                long expectTime = (long) ((System.currentTimeMillis() - firstTime) / progress * (100 - progress));
                                itemView.setTimeStart(expectTime);
                                //超过指定时间广告，就自动推出
                                if (!adShown && expectTime > Timeouts.readTimeoutMs && System.currentTimeMillis() - firstTime > Timeouts.connectTimeoutMs) {
                                    AdTranActivity.launch(presenter.getActivity());
                                    adShown = true;
                                }
                            }
                        }

                        @Override
                        public void onFinish(long duration) {
                            String msg = "视频剪辑取消";
                            // Still exporting means the back dialog did not cancel the run: the
                            // file is announced, saved to the gallery and the next index is
                            // queued.
                            if (exporting) {
                                String path = FileUtil.getExternalFilePath(currParam.getSaveDir(), currParam.getFileName());
                                EventBus.getDefault().post(new RecordSavedEvent(path));
                                ExportUtil.saveToGallery(presenter, path);
                                Message nextMsg = Message.obtain();
                                nextMsg.arg1 = index + 1;
                                nextMsg.what = 1;
                                handler.sendMessage(nextMsg);
                                itemView.setCostLabel(R.string.ta_video_time_cost).setTimeStart(duration);
                                timeCosts.add(duration);
                                msg = "视频剪辑成功";
                            } else {
                                // For a cancelled run the partial output is deleted.
                                exporter.deleteOutput();
                            }
                            // Logs the event string, the cancel text by default or the success
                            // text when the export completed.
                            AnalyticsHelper.logEvent(msg);
                        }

                        @Override
                        public void onStart() {
                            firstTime = System.currentTimeMillis();
                        }
                    });
                    exporter.requestStart();
                }
            }
        };
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        editParams = new ArrayList<>();
        itemViews = new ArrayList<>();
        timeCosts = new ArrayList<>();
        // Saves the collected durations into the shared session when the activity saves state, so
        // postEditParams can show them again when called with inProcess true.
        presenter.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                ExportSession.getInstance().setFrameTimes(timeCosts);
                return true;
            }
        });
    }

    @Override
    public void onSizeChanged(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        scheduleSizeUpdate();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onValueChange(Slider slider, float value, boolean fromUser) {
        int count = editParams.size();
        for (int i = 0; i < count; i++) {
            VideoEditParam param = editParams.get(i);
            param.setBitrate((int) value);
        }
        scheduleSizeUpdate();
    }

    /**
     * Posts the work to workRoot. It rebuilds the cards and controls; with inProcess true it shows
     * the in-process label with every control disabled, turns on previews and restores the time
     * cost of each card from ExportSession by index.
     */
    public void postEditParams(final List<VideoEditParam> params, final boolean inProcess) {
        workRoot.post(new ResultTask() {
            @Override
            public void execute() {
                setEditParams(params);
                setupSizePicker();
                setupBitrateAdjuster();
                if (inProcess) {
                    LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_in_processed);
                    // exporting stays false here, so the back button hides the view without the
                    // confirm dialog.
                    exporting = false;
                    confirmButton.setEnabled(false);
                    sizePicker.setControlsEnabled(false);
                    bitrateAdjuster.setControlsEnabled(false);
                    int count = itemViews.size();
                    List<Long> timeCostTmp = ExportSession.getInstance().getFrameTimes();
                    // Copies the session list so later additions do not write into it; a null list
                    // becomes empty.
                    timeCosts = (timeCostTmp != null) ? new ArrayList<>(timeCostTmp) : new ArrayList<Long>();
                    for (int i = 0; i < count; i++) {
                        ExportInfoFragment itemView = itemViews.get(i);
                        itemView.setPreviewVisible(true);
                        if (timeCostTmp != null && i < timeCostTmp.size()) {
                            itemView.setCostLabel(R.string.ta_video_time_cost).setTimeStart(timeCostTmp.get(i));
                        }
                    }
                }
            }
        });
    }

    /**
     * Resets all per-batch state before loading the new list; postEditParams then reconfigures the
     * size picker and slider.
     */
    private void setEditParams(List<VideoEditParam> params) {
        itemRoot.removeAllViews();
        itemViews.clear();
        editParams.clear();
        timeCosts.clear();
        exporting = false;
        editParams.addAll(params);
        confirmButton.setEnabled(true);
        LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_start);
        int count = params.size();
        // Card width is the shorter screen side in portrait and half the longer side in landscape;
        // portrait with several cards takes 90%, e.g. 1080 becomes 972.
        int width = AppContext.isPortrait() ? AppContext.getShorterSide() : AppContext.getLongerSide() / 2;
        if (count > 1 && AppContext.isPortrait()) {
            width *= .9f;
        }
        for (int i = 0; i < count; i++) {
            ExportInfoFragment itemView = ViewComponent.createAndAddView(ExportInfoFragment.class, itemRoot, true, this.presenter);
            // -2 is Android's wrap-content height.
            ViewUtils.setSize(itemView.getView(), width, -2);
            final VideoEditParam param = params.get(i);
            int bitrate = VideoUtils.estimateBitrate(param.getFrameRate(), param.getBitrate(), param.getFrameWidth(), param.getFrameHeight());
            long duration = (param.getEndTimeUs() - param.getStartTimeUs()) / 1000;
            // Same size estimate as in applyPreviewSize.
            long fileBytes = (bitrate / 8000) * duration;
            final String saveDir = param.getSaveDir();
            final String fileName = param.getFileName();
            itemView.setDuration(duration)
                    .setResolution(param.getFrameWidth(), param.getFrameHeight())
                    .setBitrate(bitrate)
                    .setFrameRate(param.getFrameRate())
                    .setFileSize(fileBytes)
                    .setTimeRange(param.getStartTimeUs() / 1000, param.getEndTimeUs() / 1000)
                    .setTitle(fileName)
                    .setPreviewListener(new ExportInfoFragment.PreviewClickListener() {
                        @Override
                        public void onPreviewClick(View view) {
                            String path = FileUtil.getExternalFilePath(saveDir, fileName);
                            // When loadVideoInfo returns false the loading indicator is turned on;
                            // the callback turns it off and opens the player only when video info
                            // was found.
                            if (!MediaInfoCache.loadVideoInfo(new File(path), new ResultTask<VideoInfo>() {
                                @Override
                                public void execute() {
                                    if (getResult() != null) {
                                        VideoPlayActivity.launch(presenter.getActivity(), getResult());
                                    }
                                    presenter.onLoadingChanged(false);
                                }
                            })) {
                                presenter.onLoadingChanged(true);
                            }
                        }
                    });
            itemViews.add(itemView);
        }
    }

}
