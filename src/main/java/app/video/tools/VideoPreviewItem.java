/*
 * Shows one preview thumbnail. loadImage fills the image view from a file through Glide with a
 * placeholder and center crop, resetImage puts the placeholder back, and getVisibleRect reports
 * where the item sits on screen.
 */
package app.video.tools;

import android.graphics.Rect;
import android.widget.ImageView;

import app.list.ViewComponent;
import app.util.AppContext;
import cn.com.garnolio.tailor.R;

import com.bumptech.glide.Glide;

import java.io.File;

public class VideoPreviewItem extends ViewComponent {

    private ImageView imageView;
    private int size;
    private Rect visibleRect;

    @Override
    protected void setupViews() {
        size = AppContext.getDimensionPixels(R.dimen.ta_video_preview_wh);
        visibleRect = new Rect();
    }

    @Override
    protected void findViews() {
        imageView = view.findViewById(R.id.imgPreview);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_preivew_item;
    }

    /**
     * Reuses the Rect created in setupViews, so the next call overwrites the returned object.
     * Callers must copy it to keep the value.
     */
    public Rect getVisibleRect() {
        view.getGlobalVisibleRect(visibleRect);
        return visibleRect;
    }

    public VideoPreviewItem loadImage(File imgFile) {
        Glide.with(imageView.getContext()).load(imgFile).placeholder(R.drawable.ta_base_ic_img_holder).centerCrop().into(imageView);
        return this;
    }

    public VideoPreviewItem resetImage() {
        imageView.setImageResource(R.drawable.ta_base_ic_img_holder);
        return this;
    }
}
