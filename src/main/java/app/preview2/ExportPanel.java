/*
 * Builds the export parameters for the edited video and opens the export dialog from the floating
 * button. buildParams makes a builder with fixed file settings and lets every registered
 * ProcessorListener write its own edits into it, in registration order. It then swaps width and
 * height for quarter-turn rotations and fits the frame size to the VideoUtils limits. The click
 * handler turns that one parameter set into a list, with one entry per cut range when edit_type is
 * 2, shows the dialog and pauses the player. The list is kept in exportList and handed to the
 * ExportSession singleton on save, so the dialog can reopen with the same list after the activity
 * is recreated.
 */
package app.preview2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.base.ActivityDelegate;
import app.lifecycle.ActivityStateListener;
import app.media.ProcessorListener;
import app.media.VideoEditParam;
import app.panel.BasePanel;
import app.video.VideoPlayer;
import app.video.VideoUtils;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.dlg.ExportSession;
import cn.com.garnolio.tailor.video.dlg.VideoExportBottomView;

import java.util.ArrayList;
import java.util.List;

public class ExportPanel extends BasePanel {

    private VideoInfo videoInfo;
    /**
     * Filled by addModifier and read in order on each buildParams call.
     */
    private List<ProcessorListener> modifiers;
    private FloatingActionButton exportButton;
    private VideoExportBottomView exportDialog;
    private VideoPlayer editorHost;
    /**
     * Last list sent to the dialog; it is stored in ExportSession when the activity saves its
     * state.
     */
    private List<VideoEditParam> exportList;
    /**
     * Read from the edit_type intent extra, default 1; the value 2 makes the click handler split
     * the export by cut range.
     */
    private int editType;


    public ExportPanel(ActivityDelegate delegate, ViewGroup rootView, VideoPlayer editorHost, VideoInfo videoInfo) {
        super(delegate);
        this.videoInfo = videoInfo;
        this.editorHost = editorHost;
        this.modifiers = new ArrayList<>();

        editType = delegate.getIntent().getIntExtra("edit_type", 1);
        initViews(rootView);

        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // The dialog may not be bound yet, in which case false is saved and no restore
                // happens later.
                outState.putBoolean("is_show_export_video", exportDialog != null ? exportDialog.isShowing() : false);
                ExportSession.getInstance().setFrames(exportList);
                return false;
            }
        });


    }

    /**
     * Scales the frame so each side lands within its minimum and maximum, then stores the result
     * in editParam. The loop flag doubles as the fits-the-limits result that the export click
     * reads. It is set false where one side is too large but the other side cannot shrink, and set
     * true when the final size is inside all four bounds.
     */
    private void fitSize(VideoEditParam editParam) {
        //按最小、最大宽高限制调整导出尺寸
        int width = editParam.getFrameWidth();
        int height = editParam.getFrameHeight();
        // A scale above 1.0 means that side is below its minimum. For a frame half the minimum
        // width and three quarters the minimum height, scaleW is 2.0 and scaleH is about 1.33. The
        // larger factor wins, so width becomes the minimum and height doubles, which keeps the
        // aspect ratio and lifts both sides at once.
        float scaleW = 1.0f * VideoUtils.minWidth / width;
        float scaleH = 1.0f * VideoUtils.minHeight / height;
        //一个视频 最宽的必须符合宽度要求，最高的必须符合高度要求
        if (scaleW > 1.0f) {
            //宽度太小处理
            if (scaleH > 1.0f) {
                if (scaleW > scaleH) {
                    //如果宽度超出的多。则处理的时候 必须按比例，则高度被拉伸了。 必须从 宽度处理
                    //以原始的宽度按照比例到最低的宽度
                    width = VideoUtils.minWidth;
                    height = (int) (height * scaleW);
                } else {
                    //后面需要做适应最小高度的宽度处理
                    width = (int) (width * scaleH);
                    height = VideoUtils.minHeight;
                }
            } else {
                if (scaleW > 1.0f) {//宽度太小
                    if (scaleW > scaleH) {
                        //如果宽度超出的多。则处理的时候 必须按比例，则高度被拉伸了。 必须从 宽度处理
                        //以原始的宽度按照比例到最低的宽度
                        width = VideoUtils.minWidth;
                        height = (int) (height * scaleW);
                    } else {
                        //后面需要做适应最小高度的宽度处理
                        width = (int) (width * scaleH);
                        height = VideoUtils.minHeight;
                    }
                }

            }
        } else if (scaleH > 1.0f) {
            if (scaleW > 1.0f) {//宽度太小
                if (scaleW > scaleH) {
                    //如果宽度超出的多。则处理的时候 必须按比例，则高度被拉伸了。 必须从 宽度处理
                    //以原始的宽度按照比例到最低的宽度
                    width = VideoUtils.minWidth;
                    height = (int) (height * scaleW);
                } else {
                    //后面需要做适应最小高度的宽度处理
                    width = (int) (width * scaleH);
                    height = VideoUtils.minHeight;
                }
            } else {
                //果断按照高度处理
                width = (int) (width * scaleH);
                height = VideoUtils.minHeight;
            }
        }

        // Shrinks an over-wide frame to maxWidth at the same ratio, so a frame twice maxWidth wide
        // has its height halved. When height is already at or below minHeight, shrinking would
        // push it under, so the size is left as is and marked unfit.
        if (width > VideoUtils.maxWidth) {
            if (height > VideoUtils.minHeight) {
                float diff = 1.0f * height / width;

                width = VideoUtils.maxWidth;
                height = (int) (width * diff);
            } else {
                editParam.setLoop(false);
            }
        }

        // Same rule for height, checking width against minWidth before scaling down.
        if (height > VideoUtils.maxHeight) {
            if (width > VideoUtils.minWidth) {
                float diff = 1.0f * width / height;

                height = VideoUtils.maxHeight;
                width = (int) (height * diff);
            } else {
                editParam.setLoop(false);
            }
        }

        if (height >= VideoUtils.minHeight && height <= VideoUtils.maxHeight
                && width >= VideoUtils.minWidth && width <= VideoUtils.maxWidth) {
            editParam.setLoop(true);
        }

        //运算好width和宽度
        editParam.setFrameWidth(width);
        editParam.setFrameHeight(height);

    }

    /**
     * Binds the button and dialog from rootView and attaches the click handler; rebind calls this
     * again after the views are recreated.
     */
    private void initViews(ViewGroup rootView) {
        exportButton = rootView.findViewById(R.id.exportFab);
        exportDialog = rootView.findViewById(R.id.exportDlg);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoEditParam param = buildParams();

                //不适合限制导出，返回结束
                if (!param.isLoop()) {
                    delegate.showMessageRes(R.string.ta_video_crop_ratio_error);
                    return;
                }

                List<VideoEditParam> list = new ArrayList<>();
                if (editType == 1 || editType == 3) {
                    //全功能编辑，只有一个文件
                    list.add(param);
                } else if (editType == 2) {
                    //切多个视频，
                    if (param.getCutRanges() != null) {
                        List<Pair<Long, Long>> cutRanges = param.getCutRanges();
                        int len = cutRanges.size();
                        //取出所有的range。添加到list中。
                        long stamp = System.currentTimeMillis();
                        // Each copy keeps everything from param except the cut list and takes its
                        // own start and end from the pair. All files share one timestamp and
                        // differ by index, as in stamp_0.mp4 and stamp_1.mp4.
                        for (int i = 0; i < len; i++) {
                            Pair<Long, Long> pair = cutRanges.get(i);
                            VideoEditParam cp = VideoEditParam.copy(param);//拷贝另外一个对象，保证数据可以独立工作
                            cp.setCutRanges(null);//去掉时间片段记录
                            cp.setStartTimeUs(pair.first);
                            cp.setEndTimeUs(pair.second);
                            cp.setFileName(stamp + "_" + i + ".mp4");

                            list.add(cp);
                        }
                    }
                }

                // The list is empty when edit_type is 2 but no cut ranges are set, or when
                // edit_type is none of 1, 2 or 3, and then no dialog is shown.
                if (list.size() <= 0) return;

                exportList = list;
                exportDialog.postEditParams(list, false);
                exportDialog.show2();

                editorHost.pause();
            }
        });

        // Restore path: reopens the dialog with the list kept in ExportSession, passing true to
        // postEditParams where a fresh click passes false.
        if (delegate.getSavedState() != null && delegate.getSavedState().getBoolean("is_show_export_video", false)) {
            List<VideoEditParam> list = ExportSession.getInstance().getFrames();
            if (list != null) {
                exportList = list;
                exportDialog.postEditParams(list, true);
                exportDialog.show2();
            }
        }
    }

    /**
     * Listeners run in the order added, so a later one can overwrite a value set by an earlier
     * one.
     */
    public void addModifier(ProcessorListener modifier) {
        modifiers.add(modifier);
    }

    /**
     * The save directory joins the source file size and last-modified value with no separator,
     * giving each source file its own folder. The file name is the current time in milliseconds.
     */
    public VideoEditParam buildParams() {
        String saveDir = "videoedit/" + videoInfo.getFileSize() + videoInfo.getLastModified() + "/";
        VideoEditParam.VideoEditParamBuilder builder = new VideoEditParam.VideoEditParamBuilder()
                .setEditType(VideoEditParam.EDIT_TYPE_FILE)
                .setVideoInfo(videoInfo)
                .setBitrate(20)
                .setFrameRate(videoInfo.getCaptureFrameRate())
                .setSaveDir(saveDir)
                .setFileName(System.currentTimeMillis() + ".mp4");

        //组装其他有的的参数
        int len = modifiers.size();
        for (int i = 0; i < len; i++) {
            modifiers.get(i).onConfigured(builder);
        }

        VideoEditParam videoEditParam = builder.build();


        //旋转90或270度时交换宽高
        int frameWidth = videoEditParam.getFrameWidth();
        int frameHeight = videoEditParam.getFrameHeight();

        int rotation = videoEditParam.getRotation();
        if (rotation == 90 || rotation == 270) {
            videoEditParam.setFrameWidth(frameHeight);
            videoEditParam.setFrameHeight(frameWidth);
        }

        fitSize(videoEditParam);

        return videoEditParam;
    }

    /**
     * Called after the views are recreated; initViews also repeats the saved-state check.
     */
    public void rebind(ViewGroup rootView) {
        initViews(rootView);
    }
}
