/*
 * Sets up the screen-capture export panel: showEditParams fills an info panel, a size panel and a
 * bitrate slider from the edit params, after forcing 30 fps and bitrate level 20 into them. Size
 * and bitrate changes are debounced through a main-thread Handler as message 2, which recomputes
 * the estimated bitrate and file size. Message 1 from the confirm button starts recording with the
 * same params through a ScreenCapTool created on first use. The preview button loads video info
 * for the output file and opens the player.
 */
package cn.com.garnolio.tailor.video.dlg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import app.capture.ScreenCapTool;
import app.list.ViewComponent;
import app.mediacache.MediaInfoCache;
import app.media.VideoEditParam;
import app.util.AppContext;
import app.util.FileUtil;
import app.util.ResultTask;
import app.util.ViewUtils;
import app.video.VideoUtils;
import app.video.tools.ExportInfoFragment;
import app.video.tools.ExportSizeFragment;
import app.video.tools.SliderCardHolder;
import app.video.tools.SliderHolder;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.VideoPlayActivity;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.io.File;

public class CapExportBottomView extends BaseFullExportBottomView implements ExportSizeFragment.OnSizeChangedListener, Slider.OnChangeListener {
    //编辑参数
    private VideoEditParam editParams;
    //码率与帧率
    private int bitrate = 20, frameRate = 30;
    //尺寸
    private int width, height;
    //屏幕截取操作
    private ScreenCapTool exporter;
    //尺寸调节面板
    private ExportSizeFragment optionPanel;
    //码率调节面板
    private SliderHolder bitrateSlider;
    //信息面板
    private ExportInfoFragment previewPanel;
    private Handler handler;

    public CapExportBottomView(Context context) {
        super(context);
    }

    /**
     * The slider, its listener and its Lv label formatter are set up once; each call resets the
     * range to 1..100 in steps of 1 at value 20.
     */
    private void setupBitrateSlider() {
        if (bitrateSlider == null) {
            bitrateSlider = ViewComponent.createAndAddView(SliderCardHolder.class, llRoot, true, presenter);
            bitrateSlider.setChangeListener(this).setFormatter(new LabelFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Shows the level as Lv plus the integer value, e.g. 37.0 as Lv37.
                    return "Lv" + (int) value;
                }
            });
        }
        bitrateSlider.setRange(1.0f, 100.0f, 1.0f).setLabelText("BPS").setStep(1.0f).setValue(20.0f).setControlsEnabled(true);
    }

    private void setupOptionPanel() {
        if (optionPanel == null) {
            optionPanel = ViewComponent.createAndAddView(ExportSizeFragment.class, llRoot, true, presenter);
        }
        VideoEditParam videoEditParam = editParams;
        int width = videoEditParam.getFrameWidth();
        int height = videoEditParam.getFrameHeight();
        // The panel starts at the params' frame size, and the fields are synced so a bitrate-only
        // change reschedules with the current size.
        optionPanel.setBaseSize(width, height).setWidthSliderValue(width).setHeightSliderValue(height).setControlsEnabled(true).clearSelection().setOnSizeChangedListener(this);
        this.width = width;
        this.height = height;
    }

    /**
     * A queued resize is removed and the latest size is reposted 100 ms later.
     */
    private void scheduleResize() {
        handler.removeMessages(2);
        Message message = Message.obtain();
        message.arg1 = width;
        message.arg2 = height;
        message.what = 2;
        handler.sendMessageDelayed(message, 100);
    }

    /**
     * Updates the params' frame size, then refreshes the info panel with a bitrate estimated from
     * frame rate, bitrate level and the new size.
     */
    private void applyResize(int width, int height) {
        try {
            VideoEditParam videoParam = this.editParams;
            ExportInfoFragment exportDialog = this.previewPanel;
            videoParam.setFrameWidth(width);
            videoParam.setFrameHeight(height);
            int possibleBitrate = VideoUtils.estimateBitrate(videoParam.getFrameRate(), videoParam.getBitrate(), videoParam.getFrameWidth(), videoParam.getFrameHeight());
            // Duration in milliseconds from the microsecond bounds.
            long duration = (videoParam.getEndTimeUs() - videoParam.getStartTimeUs()) / 1000;
            // File size is possibleBitrate / 8000 in integer math, times duration: 4000000 / 8000
            // = 500, times 10000 ms gives 5000000; an estimate under 8000 yields 0.
            exportDialog.setBitrate(possibleBitrate).setFileSize(possibleBitrate / 8000 * duration).setResolution(width, height).setFrameRate(videoParam.getFrameRate());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        scheduleResize();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onValueChange(Slider slider, float value, boolean fromUser) {
        bitrate = (int) value;
        // The slider value goes straight into the params; the resize pass is reused only to
        // refresh the estimates.
        editParams.setBitrate(bitrate);
        scheduleResize();
    }

    @Override
    protected void initData() {
        cardBack.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View widget) {
                if (isShowing()) {
                    hide();
                }
            }
        });
        confirmButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View widget) {
                // Recording is started through the handler as message 1, after any messages
                // already queued.
                handler.sendEmptyMessage(1);
            }
        });
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                //2: 调整尺寸，1: 开始录制
                if (msg.what == 2) {
                    applyResize(msg.arg1, msg.arg2);
                } else if (msg.what == 1) {
                    // One ScreenCapTool is created on the first start and reused for later ones.
                    if (exporter == null) {
                        exporter = new ScreenCapTool(presenter);
                    }
                    exporter.startRecording(editParams);
                }
            }
        };
    }

    public CapExportBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CapExportBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getContentId() {
        return R.layout.ta_video_export_bottom_dlg;
    }

    public void showEditParams(VideoEditParam videoEditParam) {
        // Setup runs later through workRoot's queue; setEditParams must come first because both
        // panels read editParams.
        workRoot.post(new ResultTask() {
            @Override
            public void execute() {
                setEditParams(videoEditParam);
                setupOptionPanel();
                setupBitrateSlider();
            }
        });

    }

    private void setEditParams(VideoEditParam videoEditParam) {
        this.editParams = videoEditParam;
        // Frame rate and bitrate defaults overwrite whatever the incoming params held.
        videoEditParam.setFrameRate(frameRate);
        editParams.setBitrate(bitrate);
        itemRoot.removeAllViews();
        boolean portraitMode = AppContext.isPortrait();
        // The panel is the short side wide in portrait or half the long side in landscape, and 160
        // dp tall.
        int width = portraitMode ? AppContext.getShorterSide() : AppContext.getLongerSide() / 2;
        int height = AppContext.dpToPx(160.0f);
        previewPanel = ViewComponent.createAndAddView(ExportInfoFragment.class, itemRoot, true, presenter);
        ViewUtils.setSize(previewPanel.getView(), width, height);
        int possibleBitrate = VideoUtils.estimateBitrate(videoEditParam.getFrameRate(), videoEditParam.getBitrate(), videoEditParam.getFrameWidth(), videoEditParam.getFrameHeight());
        long duration = (videoEditParam.getEndTimeUs() - videoEditParam.getStartTimeUs()) / 1000;
        // Directory and name are captured when the panel is built, and the preview uses that path.
        String saveDir = videoEditParam.getSaveDir();
        String fileName = videoEditParam.getFileName();
        previewPanel.setDuration(duration).setResolution(videoEditParam.getFrameWidth(), videoEditParam.getFrameHeight()).setBitrate(possibleBitrate).setFrameRate(videoEditParam.getFrameRate()).setFileSize(possibleBitrate / 8000 * duration).setPreviewListener(new ExportInfoFragment.PreviewClickListener() {
            @Override
            public void onPreviewClick(View view) {
                String filePath = FileUtil.getExternalFilePath(saveDir, fileName);
                // If the info is not available at once, the loading state is shown; the callback
                // clears it and launches the player only for a non-null result.
                boolean cached = MediaInfoCache.loadVideoInfo(new File(filePath), new ResultTask<VideoInfo>() {
                    @Override
                    public void execute() {
                        if (getResult() != null) {
                            VideoPlayActivity.launch(presenter.getActivity(), getResult());
                        }
                        presenter.onLoadingChanged(false);
                    }
                });
                if (!cached) {
                    presenter.onLoadingChanged(true);
                }
            }
        });
    }

    @Override
    protected boolean allowsRotation() {
        return false;
    }

}
