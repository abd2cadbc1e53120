/*
 * A card for one subtitle image in an ordered list, showing a thumbnail, a drag handle and remove,
 * up and down buttons. One shared click listener tells the three buttons apart by view id and
 * calls the matching CardActionListener method. The layout is chosen from the context's
 * "alignRight" flag, and setControlsVisible shows or hides all the controls together.
 */
package app.preview;

import android.view.View;
import android.widget.ImageView;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;

import app.list.ViewComponent;
import app.util.ViewUtils;

public class SubtitlePreviewHolder extends ViewComponent {
    private View.OnClickListener clickListener;
    private ImageView previewImage;
    private ImageView dragIcon;
    private MaterialCardView removeCard;
    private MaterialCardView upCard;
    private MaterialCardView downCard;
    private SubtitlePreviewHolder.CardActionListener actionListener;

    @Override
    protected void setupViews() {
        // Clicks that arrive before setActionListener are dropped. An id other than the three
        // cards is ignored.
        clickListener = new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if(actionListener == null) {
                    return;
                }
                int id = v.getId();
                if(id == R.id.cardRemove) {
                    actionListener.onRemove();
                } else if(id == R.id.cardUp) {
                    actionListener.onMoveUp();
                } else if(id == R.id.cardDown) {
                    actionListener.onMoveDown();
                }
            }
        };

        removeCard.setOnClickListener(clickListener);
        upCard.setOnClickListener(clickListener);
        downCard.setOnClickListener(clickListener);
    }

    @Override
    protected void findViews() {
        previewImage = view.findViewById(R.id.preview);
        dragIcon = view.findViewById(R.id.iconDrag);
        removeCard = view.findViewById(R.id.cardRemove);
        upCard = view.findViewById(R.id.cardUp);
        downCard = view.findViewById(R.id.cardDown);
    }

    @Override
    protected int getLayoutId() {
        // Read when the layout is chosen, so the flag must be in the context before the view is
        // built.
        if(context.getBoolean("alignRight")) {
            return R.layout.ta_item_subtitle_preview_v;
        }
        return R.layout.ta_item_subtitle_preview;
    }

    public ImageView getDragIcon() {
        return dragIcon;
    }

    /**
     * GONE also removes the controls from layout, so the thumbnail can take their space.
     */
    public SubtitlePreviewHolder setControlsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        removeCard.setVisibility(visibility);
        upCard.setVisibility(visibility);
        downCard.setVisibility(visibility);
        dragIcon.setVisibility(visibility);
        return this;
    }

    public SubtitlePreviewHolder setActionListener(CardActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    public SubtitlePreviewHolder loadThumbnail(String imagePath, int expectWidth, int expectHeight) {
        // The view is sized first, and Glide then decodes at that same size, so the bitmap matches
        // the view.
        ViewUtils.setSize(previewImage, expectWidth, expectHeight);
        Glide.with(context.getActivity()).load(imagePath).override(expectWidth, expectHeight).into(previewImage);
        return this;
    }

    public interface CardActionListener {
        void onRemove();
        void onMoveDown();
        void onMoveUp();
    }
}
