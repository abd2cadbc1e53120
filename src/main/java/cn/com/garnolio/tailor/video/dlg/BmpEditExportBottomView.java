/*
 * Drives the export screen for a still image or a GIF taken from video edit parameters. A size
 * panel and a quality slider feed a main-thread Handler, which debounces changes as message 2 into
 * resizeOutput (frame size and file name) and treats any other message as a request to start
 * encoding. The frame type read from the launching intent picks the encoder: 109 for a PNG or JPEG
 * frame, 108 for a GIF. The start handler, the back-button confirmation and the encoder callbacks
 * all share the exporting flag, so clearing it during an export makes the finish callback delete
 * the output instead of showing it. The time cost is kept across instance-state saves through
 * ExportSession and shown again by restoreEditParams.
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
import android.view.ViewGroup;

import app.media2.ExportListener;
import app.media2.VideoFrameExporter;
import app.media2.VideoGifExporter;
import app.list.ViewComponent;
import app.locale.LocaleManager;
import app.media.VideoEditParam;
import app.video.tools.BmpExportInfoView;
import app.video.tools.ExportQualityPanel;
import app.video.tools.ExportSizeFragment;
import app.util.AnalyticsHelper;
import app.util.AppContext;
import app.util.FileUtil;
import app.util.ResultTask;
import app.util.ViewUtils;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.video.frame.BitmapPreviewActivity;

import com.google.android.material.slider.Slider;

import app.dialog.AlertDialogBuilder;
import app.export.ExportUtil;
import app.lifecycle.ActivityStateListener;

import java.util.ArrayList;

/**
 * 图片渲染菜单
 */
public class BmpEditExportBottomView extends BaseFullExportBottomView implements ExportSizeFragment.OnSizeChangedListener {
    //图片预览面板
    private BmpExportInfoView previewPanel;

    /**
     * Quality slider; its value is stored as the bit depth, and a value of 100 makes the output a
     * PNG rather than a JPEG.
     */
    private ExportQualityPanel qualityOptions;
    //编码图片
    private VideoFrameExporter bitmapEncoder;
    //编码GIF
    private VideoGifExporter frameEncoder;
    //编辑参数
    private VideoEditParam editParams;
    //编码类型
    private int frameType;
    /**
     * Size panel, created once and reset on each initOptionPanels call.
     */
    private ExportSizeFragment sizeOptions;

    /**
     * Latest size asked for by the size panel; copied into each debounced resize message and used
     * directly when a start request flushes a pending resize.
     */
    private int targetWidth, targetHeight;
    /**
     * Main-looper handler created in initData; message 2 is a resize and anything else starts the
     * export, so it must exist before any size, quality or confirm event arrives.
     */
    private Handler handler;
    /**
     * Milliseconds reported by the last finished export, saved with instance state and read back
     * when a completed export is restored.
     */
    private long costTime;

    /**
     * True from the start request until the encoder finishes or the user confirms leaving;
     * onFinished reads it to decide between showing and deleting the output.
     */
    private boolean exporting;

    public BmpEditExportBottomView(Context context) {
        super(context);
    }

    /**
     * Encodes a single frame with VideoFrameExporter; progress is shown without a remaining-time
     * estimate, unlike the GIF path.
     */
    private void encodePng() {
        bitmapEncoder = new VideoFrameExporter(editParams, new ExportListener() {
            @Override
            public void onReady() {

            }

            @Override
            public void onFinished(long cost) {
                // The path is rebuilt from the params at finish time, so it matches the name set
                // by the last resizeOutput.
                String filePath = FileUtil.getExternalFilePath(editParams.getSaveDir(), editParams.getFileName());
                // Still true means the export was not abandoned through the back dialog; otherwise
                // the written file is removed.
                if (exporting) {
                    previewPanel.setPreviewButtonVisible(true);
                    ExportUtil.onExportFinished(presenter);
                    AppContext.runOnMainThread(new ResultTask() {
                        @Override
                        public void execute() {
                            LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_finished);
                        }
                    });
                    previewPanel.setTimeLabel(R.string.ta_video_time_cost).setTimeCost(cost);
                    costTime = cost;
                    AnalyticsHelper.logEvent("图片编辑成功");
                } else {
                    FileUtil.deletePath(filePath);
                }
                // Cleared in both branches so a later start message is not ignored by the handler.
                exporting = false;
            }

            @Override
            public void onProgress(float progress) {
                // Progress arrives as a percentage; the text shows two decimals and the bar gets
                // the truncated integer, e.g. 42.567 shows 42.57 and sets 42.
                previewPanel.setProgressText(String.format("%.2f", progress));
                previewPanel.setProgress((int) progress);
            }
        });
        bitmapEncoder.start();
    }

    /**
     * Encodes a GIF with VideoGifExporter and adds a remaining-time estimate for each half of the
     * work.
     */
    private void encodeGif() {
        frameEncoder = new VideoGifExporter(editParams, new ExportListener() {
            // Wall-clock marks: startTime is set when the encoder reports ready, and encodeTime
            // moves to each first-half progress callback, so it ends up marking where the encode
            // half begins.
            long startTime = -1;
            long encodeTime = -1;

            @Override
            public void onReady() {
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onFinished(long cost) {
                String filePath = FileUtil.getExternalFilePath(editParams.getSaveDir(), editParams.getFileName());
                if (exporting) {
                    previewPanel.setPreviewButtonVisible(true);
                    ExportUtil.onExportFinished(presenter);
                    AppContext.runOnMainThread(new ResultTask() {
                        @Override
                        public void execute() {
                            LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_finished);
                        }
                    });
                    previewPanel.setTimeLabel(R.string.ta_video_time_cost).setTimeCost(cost);
                    costTime = cost;
                    AnalyticsHelper.logEvent("图片编辑成功");
                } else {
                    FileUtil.deletePath(filePath);
                }
                exporting = false;
            }

            @Override
            public void onProgress(float progress) {
                previewPanel.setProgressText(String.format("%.2f", progress));
                previewPanel.setProgress((int) progress);
                // No estimate at exactly 0 or 100; a progress of exactly 50 takes the first
                // branch, so progress - 50 in the second branch is never zero.
                if (progress > 0 && progress < 100) {
                    long estTime;
                    int description;
                    if (progress <= 50) {
                        //前半段为解码，后半段为编码
                        encodeTime = System.currentTimeMillis();
                        // Decode rate times the decode percent still left: 10000 ms elapsed at 25
                        // gives 10000 / 25 * (50 - 25) = 10000 ms remaining.
                        estTime = (long) ((System.currentTimeMillis() - startTime) / progress * (50 - progress));
                        description = R.string.base_decode;
                    } else {
                        // Encode half measured from encodeTime: 4000 ms since then at 60 gives
                        // 4000 / (60 - 50) * (100 - 60) = 16000 ms remaining.
                        estTime = (long) ((System.currentTimeMillis() - encodeTime) / (progress - 50) * (100 - progress));
                        description = R.string.base_encode;
                    }
                    previewPanel.setNamedTimeCost(AppContext.getString(description), estTime);
                }
            }
        });
        frameEncoder.startProcessing();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Only records the size; the params and file name change after the 100 ms debounce.
        targetWidth = width;
        targetHeight = height;
        scheduleResizeMessage();
    }

    /**
     * Creates the size and quality panels on the first call and resets both on every call: size to
     * the params' frame size with selection cleared, quality to range 1..100 in steps of 1 at
     * value 75.
     */
    private void initOptionPanels() {
        if (sizeOptions == null) {
            sizeOptions = ViewComponent.createAndAddView(ExportSizeFragment.class, llRoot, true, presenter);
        }
        VideoEditParam videoEditParam = editParams;
        int width = videoEditParam.getFrameWidth();
        int height = videoEditParam.getFrameHeight();
        sizeOptions.setBaseSize(width, height).setWidthSliderValue(width).setHeightSliderValue(height).clearSelection().setControlsEnabled(true).setOnSizeChangedListener(this);
        targetWidth = width;
        targetHeight = height;

        if (qualityOptions == null) {
            qualityOptions = ViewComponent.createAndAddView(ExportQualityPanel.class, llRoot, true, presenter);
            // The listener is attached only when the panel is created, so repeated calls do not
            // stack listeners.
            qualityOptions.getSliderHolder().setChangeListener(new Slider.OnChangeListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    int intValue = (int) value;
                    // Quality is kept in the bit-depth field, and the resize pass reads it to
                    // choose the suffix, which is why a quality change also schedules a resize.
                    editParams.setBitDepth(intValue);
                    scheduleResizeMessage();
                }
            });
        }
        qualityOptions.getSliderHolder().setLabelRes(R.string.ta_pic_quality).setRange(1.0f, 100.0f, 1.0f).setControlsEnabled(true).setValue(75.0f);
    }

    /**
     * Any resize still queued is dropped and a fresh one is posted 100 ms later with the current
     * target size, so a slider drag gives one rename after it stops.
     */
    private void scheduleResizeMessage() {
        handler.removeMessages(2);
        Message message = Message.obtain();
        message.arg1 = targetWidth;
        message.arg2 = targetHeight;
        message.what = 2;
        handler.sendMessageDelayed(message, 100);
    }


    /**
     * Writes the chosen size into the params and renames the output as the part before the first
     * underscore, then _WIDTHxHEIGHT and a suffix picked from the frame type and quality.
     */
    private void resizeOutput(int width, int height) {
        try {
            VideoEditParam videoParam = this.editParams;
            BmpExportInfoView exportDialog = this.previewPanel;
            videoParam.setFrameWidth(width);
            videoParam.setFrameHeight(height);
            String suffix = "";
            if (frameType == 109) {
                // Quality 100 gives a PNG and anything lower gives a JPEG; a frame type other than
                // 109 or 108 leaves the suffix empty.
                suffix = (videoParam.getBitDepth() == 100) ? ".png" : ".jpg";
            } else if (frameType == 108) {
                suffix = ".gif";
            }
            if (!TextUtils.isEmpty(videoParam.getFileName())) {
                String[] originNames = videoParam.getFileName().split("_");
                // E.g. clip_640x360.png resized to 320x180 at quality 75 becomes clip_320x180.jpg;
                // a name with no underscore is kept whole before the new part.
                String newName = originNames[0] + "_" + width + "x" + height + suffix;
                videoParam.setFileName(newName);
                exportDialog.setTitle(videoParam.getFileName());
            }
            exportDialog.setSizeText(width, height);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Replaces whatever itemRoot held with a new preview panel, stores the params for later steps
     * and puts the confirm button back to its enabled start state.
     */
    private void setEditParams(VideoEditParam videoEditParam) {
        itemRoot.removeAllViews();
        this.editParams = videoEditParam;
        confirmButton.setEnabled(true);
        LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_start);
        boolean portraitMode = AppContext.isPortrait();
        // Panel width is the short screen side in portrait or half the long side in landscape,
        // e.g. 2340 / 2 = 1170 px.
        int width = portraitMode ? AppContext.getShorterSide() : AppContext.getLongerSide() / 2;
        previewPanel = ViewComponent.createAndAddView(BmpExportInfoView.class, itemRoot, true, presenter);
        ViewUtils.setSize(previewPanel.getView(), width, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewPanel.setSizeText(videoEditParam.getFrameWidth(), videoEditParam.getFrameHeight()).setTitle(videoEditParam.getFileName()).setClickListener(new BmpExportInfoView.BmpExportClickListener() {
            @Override
            public void onClick(View view) {
                // Both frame types open the same preview with a one-item list holding the current
                // output path.
                if (frameType == 109) {
                    ArrayList<String> imageList = new ArrayList<>();
                    imageList.add(FileUtil.getExternalFilePath(editParams.getSaveDir(), editParams.getFileName()));
                    BitmapPreviewActivity.startPreview(presenter.getActivity(), imageList, null, 0);
                } else if (frameType == 108) {
                    ArrayList<String> imageList = new ArrayList<>();
                    imageList.add(FileUtil.getExternalFilePath(editParams.getSaveDir(), editParams.getFileName()));
                    BitmapPreviewActivity.startPreview(presenter.getActivity(), imageList, null, 0);
                }

            }
        });
    }

    @Override
    protected void initData() {
        tipsCard.setVisibility(View.GONE);
        // The frame type comes from the launching intent; the default of 100 matches neither
        // encoder branch.
        frameType = presenter.getIntent().getIntExtra("KEY_FRAME_TYPE", 100);
        cardBack.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // While exporting, leaving needs confirmation; confirming clears exporting so the
                // finish callback deletes the output, and it drops any start message still queued.
                if (exporting) {
                    new AlertDialogBuilder(presenter.getActivity()).setTitle(AppContext.getString(R.string.ta_confirm_exit)).setPositiveButton(AppContext.getString(R.string.base_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (exporting) {
                                exporting = false;
                                handler.removeMessages(1);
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
                // The start request goes through the handler, so it is ordered after any resize
                // already queued and is checked against exporting there.
                Message start = Message.obtain();
                start.arg1 = 0;
                start.what = 1;
                handler.sendMessage(start);
            }
        });
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                //2: 调整尺寸，其余: 开始导出
                if (msg.what == 2) {
                    resizeOutput(msg.arg1, msg.arg2);
                    return;
                }
                // A second start while one is running is ignored.
                if (exporting) {
                    return;
                }
                // A size or quality change still waiting is applied first, so the name is final.
                if (hasMessages(2)) {
                    removeMessages(2);
                    resizeOutput(targetWidth, targetHeight);
                }
                exporting = true;
                // Controls stay locked for the rest of the export; in the code here, they are
                // turned back on by the resets in setEditParams and initOptionPanels.
                sizeOptions.setControlsEnabled(false);
                qualityOptions.setSliderEnabled(false);
                confirmButton.setEnabled(false);
                LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_in_processed);
                if (frameType == 109) {
                    encodePng();
                } else if (frameType == 108) {
                    encodeGif();
                }
            }
        };
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // Saving instance state stores costTime in ExportSession so that restoreEditParams can
        // show it again when completed is set.
        presenter.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                ExportSession.getInstance().setCostTime(costTime);
                return true;
            }
        });
    }

    public BmpEditExportBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BmpEditExportBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getContentId() {
        // Same layout as CapExportBottomView.
        return R.layout.ta_video_export_bottom_dlg;
    }

    /**
     * 还原状态
     *
     * @param videoEditParam 视频编辑参数
     * @param completed      是否完成
     */
    public void restoreEditParams(VideoEditParam videoEditParam, boolean completed) {
        // Runs later through workRoot's queue; exporting is cleared first so setup starts from an
        // idle state.
        workRoot.post(new ResultTask() {
            @Override
            public void execute() {
                exporting = false;
                setEditParams(videoEditParam);
                initOptionPanels();
                // A completed export gets the finished state without encoding again: controls
                // locked and the saved cost shown.
                if (completed) {
                    exporting = false;
                    // The reset above must not rename the file that was written.
                    handler.removeMessages(2);
                    sizeOptions.setControlsEnabled(false);
                    qualityOptions.setSliderEnabled(false);
                    confirmButton.setEnabled(false);
                    LocaleManager.INSTANCE.setTextAlways(confirmButton, R.string.base_finished);
                    costTime = ExportSession.getInstance().getCostTime();
                    previewPanel.setPreviewButtonVisible(true).setTimeLabel(R.string.ta_video_time_cost).setTimeCost(costTime);
                }
            }
        });

    }
}
