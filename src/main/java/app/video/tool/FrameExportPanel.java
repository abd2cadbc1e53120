/*
 * Turns the settings gathered from registered listeners into a VideoEditParam, fits its frame size
 * to the export limits, and opens an export bottom dialog for it when the export button is tapped.
 * buildExportTask runs every listener against one builder, then applies the save directory and
 * file name for the frame type. The click handler rejects a result whose loop flag is false and
 * otherwise hands it to the dialog. The pending task and whether the dialog was showing survive
 * recreation through the state bundle and the ExportSession singleton, and the constructor
 * restores them.
 */
package app.video.tool;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.dlg.BaseFullExportBottomView;
import cn.com.garnolio.tailor.video.dlg.BmpEditExportBottomView;
import cn.com.garnolio.tailor.video.dlg.ExportSession;
import cn.com.garnolio.tailor.video.dlg.VideoFrameExportBottomView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.base.ActivityDelegate;
import app.media.ProcessorListener;
import app.media.VideoEditParam;
import app.media2.ThumbnailStrip;
import app.util.ResultTask;
import app.video.Preloader;
import app.video.VideoPlayer;
import app.video.VideoPreloader;
import app.video.VideoUtils;

import app.panel.BasePanel;

import app.lifecycle.ActivityStateListener;

import java.util.ArrayList;
import java.util.List;

public class FrameExportPanel extends BasePanel {
    /**
     * Looked up by bindViews: frame type 108 gets the GIF export dialog and every other type gets
     * the generic one.
     */
    private BaseFullExportBottomView exportDlg;
    private VideoInfo videoInfo;
    private VideoPlayer editor;
    /**
     * Last task accepted by the export button; it is also the value handed to ExportSession when
     * activity state is saved.
     */
    private VideoEditParam exportTask;
    /**
     * Work type from the launching intent, 100 when the extra is absent; it selects the directory,
     * the file extension and the dialog.
     */
    private int frameType;

    /**
     * buildExportTask calls these in registration order, so a later listener can overwrite a
     * builder field that an earlier one set.
     */
    private List<ProcessorListener> frameListeners;
    private FloatingActionButton exportFab;

    public FrameExportPanel(ActivityDelegate delegate, ViewGroup toolsRoot, VideoPlayer editor, VideoInfo videoInfo) {
        super(delegate);
        this.videoInfo = videoInfo;
        this.editor = editor;
        frameListeners = new ArrayList<>();
        frameType = delegate.getActivity().getIntent().getIntExtra("KEY_FRAME_TYPE", 100);
        // Views must be bound before the restore block below, because that block calls into
        // exportDlg.
        bindViews(toolsRoot);
        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outstate) {
                outstate.putBoolean("ARG_FRAME_SHOW_EXOPRT_VIDEO", exportDlg != null ? exportDlg.isShowing() : false);
                // The task itself goes to the ExportSession singleton rather than the bundle; the
                // restore block reopens the dialog only if that singleton still returns params.
                ExportSession.getInstance().setParams(exportTask);
                return false;
            }
        });
        if (delegate.getSavedState() != null) {
            if (delegate.getSavedState().getBoolean("ARG_FRAME_SHOW_EXOPRT_VIDEO", false)) {
                VideoEditParam params = ExportSession.getInstance().getParams();
                if (params != null) {
                    exportTask = params;
                    // The restore path passes true to either dialog type, where the click handler
                    // passes false.
                    if (exportDlg instanceof VideoFrameExportBottomView) {
                        ((VideoFrameExportBottomView) exportDlg).onEditReady(params, true);
                    } else if (exportDlg instanceof BmpEditExportBottomView) {
                        ((BmpEditExportBottomView) exportDlg).restoreEditParams(params, true);
                    }
                    exportDlg.show2();
                }
            }
        }
    }

    // Scales the frame up to the minimum export size, then caps each side at 4096.
    private void fitSizeToLimits(VideoEditParam params) {
        int dstW = params.getFrameWidth();
        int dstH = params.getFrameHeight();
        int reqW = VideoUtils.minWidth;
        int reqH = VideoUtils.minHeight;
        // A scale above 1 means that side is under the minimum, and the larger scale is applied to
        // both sides so both reach it with the aspect kept. For a minimum of 100 by 100 and a 50
        // by 80 frame, wScale is 2 and hScale is 1.25, giving 100 by 160.
        float wScale = (reqW * 1f) / dstW;
        float hScale = (reqH * 1f) / dstH;
        if (wScale > 1) {
            if (hScale > 1) {
                if (wScale > hScale) {
                    dstW = reqW;
                    dstH = (int) (dstH * wScale);
                } else {
                    dstW = (int) (dstW * hScale);
                    dstH = reqH;
                }
            } else {
                // Only the width is short, so it is raised to the minimum and the height is scaled
                // by the same factor.
                dstW = reqW;
                dstH = (int) (dstH * wScale);
            }
        } else {
            if (hScale > 1) {
                if (wScale > 1) {
                    if (wScale > hScale) {
                        dstW = reqW;
                        dstH = (int) (dstH * wScale);
                    } else {
                        dstW = (int) (dstW * hScale);
                        dstH = reqH;
                    }
                } else {
                    // Only the height is short, so the width is scaled by hScale.
                    dstW = (int) (dstW * hScale);
                    dstH = reqH;
                }
            }
        }
        // A side over 4096 is shrunk to 4096 with the aspect kept, unless the other side is
        // already at or below its minimum; then no size fits and the loop flag is cleared. For
        // 5000 by 2000 with a lower minimum, the height becomes 0.4 times 4096, truncated to 1638.
        if (dstW > 4096) {
            if (dstH > reqH) {
                dstH = (int) ((dstH * 1f / dstW) * 4096);
                dstW = 4096;
            } else {
                params.setLoop(false);
            }
        }
        if (dstH > 4096) {
            if (dstW > reqW) {
                dstW = (int) ((dstW * 1f / dstH) * 4096);
                dstH = 4096;
            } else {
                params.setLoop(false);
            }
        }
        // The loop flag serves as the validity flag that the export button checks, and it is set
        // true only when both sides end inside the minimum-to-4096 range.
        if (dstH >= reqH && dstH <= 4096 && dstW >= reqW && dstW <= 4096) {
            params.setLoop(true);
        }
        params.setFrameWidth(dstW);
        params.setFrameHeight(dstH);
    }

    /**
     * Maps the work type to the first segment of the save path; 108 and 109 share one, and any
     * unlisted type falls back to the video frame folder.
     */
    private String getFrameTypeDir() {
        switch (frameType) {
            case 101:
                return "subtitle/";
            case 102:
                return "gif/";
            case 108:
            case 109:
                return "bmpedit/";
        }
        return "videoframe/";
    }

    public void addFrameListener(ProcessorListener listener) {
        frameListeners.add(listener);
    }

    public VideoEditParam buildExportTask() {
        // The default path is keyed by the source's size and modification time plus a timestamp
        // folder, so types not overridden below get a fresh folder for each export.
        String rootDir = getFrameTypeDir() + videoInfo.getFileSize() + videoInfo.getLastModified() + "/" + System.currentTimeMillis();
        VideoEditParam.VideoEditParamBuilder builder = new VideoEditParam.VideoEditParamBuilder().setVideoInfo(videoInfo).setSaveDir(rootDir);
        int listenerCnt = frameListeners.size();
        for (int i = 0; i < listenerCnt; i++) {
            ProcessorListener pl = frameListeners.get(i);
            pl.onConfigured(builder);
        }
        // This runs after the listeners, so these directories win over any save directory a
        // listener set. GIF exports share one folder per source video, 108 and 109 use only the
        // type folder, and 102 and 108 also get edit type 103.
        if (frameType == 102) {
            rootDir = getFrameTypeDir() + videoInfo.getFileSize() + videoInfo.getLastModified();
            builder.setSaveDir(rootDir).setEditType(103);
        } else if (frameType == 109) {
            rootDir = getFrameTypeDir();
            builder.setSaveDir(rootDir);
        } else if (frameType == 108) {
            rootDir = getFrameTypeDir();
            builder.setSaveDir(rootDir).setEditType(103);
        }
        VideoEditParam params = builder.build();
        int frameW = params.getFrameWidth();
        int frameH = params.getFrameHeight();
        int rotation = params.getRotation();
        // Width and height are swapped for quarter-turn rotations so that the limits apply to the
        // rotated output.
        if (rotation == 90 || rotation == 270) {
            params.setFrameWidth(frameH);
            params.setFrameHeight(frameW);
        }
        fitSizeToLimits(params);
        // When the transform matrix's third entry is below 1, the output goes to a sibling
        // directory with an _r suffix.
        if (params.getTransformMatrix() != null && params.getTransformMatrix()[2] < 1) {
            params.setSaveDir(rootDir + "_r");
        }
        // Names are built after fitting, so they carry the final size: a millisecond timestamp, an
        // underscore, then for example 720x1280.gif. Other types keep whatever file name the
        // builder produced.
        if (frameType == 102) {
            params.setFileName(System.currentTimeMillis() + "_" + params.getFrameWidth() + "x" + params.getFrameHeight() + ".gif");
        } else if (frameType == 109) {
            params.setFileName(System.currentTimeMillis() + "_" + params.getFrameWidth() + "x" + params.getFrameHeight() + ".jpg");
        } else if (frameType == 108) {
            params.setFileName(System.currentTimeMillis() + "_" + params.getFrameWidth() + "x" + params.getFrameHeight() + ".gif");
        }
        return params;
    }

    /**
     * rebindViews can call this again with a new root; each call replaces exportFab, exportDlg and
     * the click listener.
     */
    private void bindViews(final ViewGroup toolsRoot) {
        exportFab = toolsRoot.findViewById(R.id.exportFab);
        exportDlg = toolsRoot.findViewById(frameType == 108 ? R.id.gifExportDlg : R.id.exportDlg);
        exportFab.setOnClickListener((v) -> {
            VideoEditParam params = buildExportTask();
            // A false loop flag from fitSizeToLimits means no frame size fits the limits, so no
            // dialog is opened.
            if (!params.isLoop()) {
                delegate.showMessageRes(R.string.ta_video_crop_ratio_error);
                return;
            }
            this.exportTask = params;

            if (exportDlg instanceof BmpEditExportBottomView) {
                BmpEditExportBottomView bmpEditExportBottomView = (BmpEditExportBottomView) exportDlg;
                Preloader bmpProvider = editor.getPreloader();
                if (bmpProvider instanceof VideoPreloader) {
                    VideoPreloader videoProvider = (VideoPreloader) bmpProvider;
                    // Frames must be preloaded before the bitmap export dialog can be shown.
                    if (!videoProvider.isPrepared()) {
                        // While frames load, the loading state is shown and progress is forwarded;
                        // the early return below leaves showing the dialog to onFinished.
                        delegate.onLoadingChanged(true);
                        videoProvider.setProgressListener(new ThumbnailStrip.ThumbnailListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(float progress) {
                                delegate.getHolder().onProgress((int) progress);
                            }

                            @Override
                            public void onFinished(long spendTime) {
                                ((BmpEditExportBottomView) exportDlg).restoreEditParams(exportTask, false);
                                delegate.onLoadingChanged(false);
                                // Showing the dialog and pausing are posted to the dialog view
                                // instead of running inside the progress callback.
                                exportDlg.post(new ResultTask() {
                                    @Override
                                    public void execute() {
                                        exportDlg.show2();
                                        editor.pause();
                                    }
                                });
                            }
                        });
                        return;
                    }
                }
                // If the preloader is already prepared or is not a VideoPreloader, the params go
                // to the dialog straight away.
                bmpEditExportBottomView.restoreEditParams(exportTask, false);
            } else if (exportDlg instanceof VideoFrameExportBottomView) {
                ((VideoFrameExportBottomView) exportDlg).onEditReady(exportTask, false);
            } else {
                // Any other dialog type receives no params, so it is not shown.
                return;
            }

            exportDlg.show2();
            editor.pause();
        });
    }

    /**
     * Used after the layout is inflated again; the pending exportTask field is kept.
     */
    public void rebindViews(ViewGroup toolsRoot) {
        bindViews(toolsRoot);
    }
}
