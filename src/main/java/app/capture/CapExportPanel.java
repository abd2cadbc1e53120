/*
 * Builds the file-export request for a captured video and shows it in the export dialog. Each tap
 * on the floating button runs createExportRequest: a builder gets the video, a save folder and a
 * clock-based file name, each registered ProcessorListener adjusts it in the order added, and
 * after build the frame size is fitted into the VideoUtils bounds. refreshExport binds the button
 * and dialog from a new root view and reopens the dialog if it was showing.
 */
package app.capture;

import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.media.ProcessorListener;
import app.media.VideoEditParam;
import app.panel.BasePanel;
import app.util.AppContext;
import app.util.ResultTask;
import app.video.VideoUtils;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.dlg.CapExportBottomView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class CapExportPanel extends BasePanel {
    private CapExportBottomView exportDialog;
    private FloatingActionButton exportFab;
    private VideoInfo video;
    /**
     * Called in insertion order on the same builder, so each processor sees the changes made by
     * the ones before it.
     */
    private List<ProcessorListener> processors;

    public CapExportPanel(ActivityDelegate owner, View rootView, VideoInfo video) {
        super(owner);
        this.video = video;
        processors = new ArrayList<>();
        bindViews(rootView);
    }

    private void bindViews(View rootView) {
        exportFab = rootView.findViewById(R.id.exportFab);
        exportDialog = rootView.findViewById(R.id.exportDlg);
        exportFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new request is built on every tap, so processor changes made since the last
                // tap are picked up.
                VideoEditParam param = createExportRequest();
                exportDialog.showEditParams(param);
                exportDialog.show2();
            }
        });
    }

    public void addProcessor(ProcessorListener processor) {
        processors.add(processor);
    }

    public VideoEditParam createExportRequest() {
        // The file name comes from the clock at call time, so each call gets a new name unless two
        // fall in the same millisecond.
        VideoEditParam.VideoEditParamBuilder param = new VideoEditParam.VideoEditParamBuilder()
            .setEditType(VideoEditParam.EDIT_TYPE_FILE)
            .setVideoInfo(video)
            .setSaveDir("videocap/")
            .setFileName(System.currentTimeMillis() + ".mp4");
        for (int i = 0, size = processors.size(); i < size; i++) {
            processors.get(i).onConfigured(param);
        }
        VideoEditParam p = param.build();
        scaleToBounds(p);
        return p;
    }

    // Scales small frames up to the minimum size, clamps large ones to the maximum and flags whether the result fits
    private void scaleToBounds(VideoEditParam p) {
        int width = p.getFrameWidth(), height = p.getFrameHeight();
        float scaleX = 1.0f * VideoUtils.minWidth / width;
        float scaleY = VideoUtils.minHeight * 1.0f / height;
        // When a side is below its minimum, both sides are scaled by one factor to keep the shape,
        // and the larger factor is used so both reach their minimum; with factors 1.5 for width
        // and 2.0 for height, width is multiplied by 2.0 and height becomes minHeight.
        if (scaleX > 1) {
            if (scaleY > 1 && !(scaleX > scaleY)) {
                width = (int) (width * scaleY);
                height = VideoUtils.minHeight;
            } else {
                width = VideoUtils.minWidth;
                height = (int) (height * scaleX);
            }
        } else if (scaleY > 1) {
            if (!(scaleX > 1) || !(scaleX > scaleY)) {
                width = (int) (width * scaleY);
                height = VideoUtils.minHeight;
            } else {
                width = VideoUtils.minWidth;
                height = (int) (height * scaleX);
            }
        }
        // A too-wide frame shrinks to maxWidth with its aspect ratio kept, unless its height is
        // already at or below the minimum; then the loop flag is cleared instead. The height check
        // below does the same with the axes swapped.
        if (width > VideoUtils.maxWidth) {
            if (height > VideoUtils.minHeight) {
                float ratio = 1.0f * height / width;
                width = VideoUtils.maxWidth;
                height = (int) (width * ratio);
            } else {
                p.setLoop(false);
            }
        }
        if (height > VideoUtils.maxHeight) {
            if (width > VideoUtils.minWidth) {
                float ratio = 1.0f * width / height;
                height = VideoUtils.maxHeight;
                width = (int) (height * ratio);
            } else {
                p.setLoop(false);
            }
        }
        // Outside any bound the flag keeps whatever the builder or the branches above left.
        if (height >= VideoUtils.minHeight && height <= VideoUtils.maxHeight && width >= VideoUtils.minWidth && width <= VideoUtils.maxWidth) {
            p.setLoop(true);
        }
        p.setFrameWidth(width);
        p.setFrameHeight(height);
    }

    public void refreshExport(ViewGroup rootView) {
        if (exportDialog != null) {
            // Read before hide(), which would otherwise lose whether the dialog has to come back.
            boolean visible = exportDialog.isShowing();
            exportDialog.hide();
            exportDialog = null;
            if (visible) { //重新加入开启dialog
                // exportFab is read when the task runs, after bindViews below has replaced it, so
                // the click reaches the new button and dialog.
                AppContext.postDelayed(new ResultTask() {
                    @Override
                    public void execute() {
                        exportFab.performClick();
                    }
                }, 500);
            }
        }
        bindViews(rootView);
    }
}
