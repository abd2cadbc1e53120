/*
 * Shows read-only facts about an image or clip as six key-value rows: width and height, file size,
 * file time, duration, frame count and path. findViews builds each row from the parallel holderIds
 * and labelIds arrays, and chainable setters then fill the values on the calling thread.
 * setupViews is empty, so the duration formatter is created lazily.
 */
package app.video.tools;

import cn.com.garnolio.base.widget.TimeFormatter;
import cn.com.garnolio.tailor.R;

import app.list.ViewComponent;
import app.util.DateUtils;
import app.util.FileUtil;

public class ImageInfoView extends ViewComponent {
    private KeyValueItemView widthHeightItem,sizeItem,timeItem,durationItem,frameNumItem,pathItem;
    /**
     * Index order for both arrays: 0 width-height, 1 size, 2 time, 3 duration, 4 frame count, 5
     * path; the two arrays must change together.
     */
    private int[] holderIds = new int[]{R.id.whHolder,R.id.sizeHolder,R.id.timeHolder
            ,R.id.durHolder,R.id.frameNumHolder,R.id.pathHolder};
    private int[] labelIds = new int[]{R.string.ta_video_wh,R.string.ta_video_size,R.string.ta_file_time,R.string.ta_video_dur,R.string.ta_frame_num,R.string.ta_file_path};
    private TimeFormatter timeFormatter;

    @Override
    protected void setupViews() {

    }

    @Override
    protected void findViews() {
        widthHeightItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[0]), getContext());
        widthHeightItem.setLabel(labelIds[0]);

        sizeItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[1]), getContext());
        sizeItem.setLabel(labelIds[1]);

        timeItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[2]), getContext());
        timeItem.setLabel(labelIds[2]);

        durationItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[3]), getContext());
        durationItem.setLabel(labelIds[3]);

        frameNumItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[4]), getContext());
        frameNumItem.setLabel(labelIds[4]);

        pathItem = ViewComponent.createForView(KeyValueItemView.class, view.findViewById(holderIds[5]), getContext());
        pathItem.setLabel(labelIds[5]);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_image_info;
    }

    public ImageInfoView setDuration(long duration) {
        // Nothing creates the formatter in setupViews, so it is built on first use here and reused
        // after that.
        if (timeFormatter==null) {
            timeFormatter = new TimeFormatter();
        }
        // The duration and frame-count rows are made visible when they are filled, so a caller
        // that never sets them leaves them in their layout state.
        durationItem.setVisible(true);
        durationItem.setValue(timeFormatter.formatTime(duration, true));
        return this;
    }

    public ImageInfoView setTime(long time) {
        // Formats a point in time with DateUtils, unlike setDuration, which formats a length with
        // TimeFormatter.
        timeItem.setValue(DateUtils.formatTime(time));
        return this;
    }

    public ImageInfoView setFrameNum(int frameNum) {
        frameNumItem.setVisible(true);
        frameNumItem.setValue(frameNum+"");
        return this;
    }

    public ImageInfoView setPath(String path) {
        pathItem.setValue(path);
        return this;
    }

    public ImageInfoView setSize(long size) {
        sizeItem.setValue(FileUtil.formatFileSize(size));
        return this;
    }

    public ImageInfoView setWidthHeight(int width, int height) {
        widthHeightItem.setValue(width+" * "+height);
        return this;
    }
}
