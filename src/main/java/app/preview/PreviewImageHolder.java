/*
 * Shows one image file in whichever of two views suits it: GIFs animate in a plain ImageView
 * loaded by Glide, and other images go to a subsampling zoomable view capped at 4x scale. Only one
 * of the two views is visible at a time.
 */
package app.preview;

import android.view.View;
import android.widget.ImageView;

import cn.com.garnolio.tailor.R;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import app.list.ViewComponent;
import app.util.FileUtil;

public class PreviewImageHolder extends ViewComponent {
    private SubsamplingScaleImageView previewView;
    private ImageView gifView;

    @Override
    protected void setupViews() {
    }

    @Override
    protected void findViews() {
        previewView = view.findViewById(R.id.preview);
        // Limits pinch zoom to four times the image scale.
        previewView.setMaxScale(4);
        gifView = view.findViewById(R.id.gifPreview);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_item_bmp_preview;
    }

    public PreviewImageHolder showImage(String filePath) {
        // GIFs are shown through Glide, other images in the zoomable view
        if(FileUtil.isGifName(filePath)) {
            // Glide is bound to the activity from the context, so the load follows that activity's
            // lifecycle.
            Glide.with(context.getActivity()).load(filePath).into(gifView);
            gifView.setVisibility(View.VISIBLE);
            previewView.setVisibility(View.GONE);
        } else {
            // Both branches set both visibilities, so a reused holder that switches from a GIF to
            // a still image hides the old view.
            gifView.setVisibility(View.GONE);
            previewView.setVisibility(View.VISIBLE);
            previewView.setImage(ImageSource.uri(filePath));
        }

        return this;
    }
}
