/*
 * A selectable thumbnail card with a separate check button. Tapping the check button flips the
 * stored checked state and reports the new value, and a long press on the card reports the current
 * value. The checked field is mirrored into the icon's selected state and the card's checked
 * state. The layout comes from context flags, with full screen taking priority over right
 * alignment.
 */
package app.preview;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;

import app.list.ViewComponent;
import app.util.ViewUtils;

public class SubtitleSelectItemHolder extends ViewComponent {

    private MaterialCardView cardView;
    private ImageView image;
    private MaterialCardView checkCard;
    private ImageView checkIcon;
    private boolean checked;
    private SubtitleSelectItemHolder.SelectItemListener listener;

    private void loadImage(ImageView imageView, String thumbnailPicPath, int expectWidth, int expectHeight) {
        ViewUtils.setSize(imageView, expectWidth, expectHeight);
        Glide.with(context.getActivity()).load(thumbnailPicPath).override(expectWidth, expectHeight).into(imageView);
    }

    /**
     * A null or empty path makes the image INVISIBLE rather than GONE, so the slot keeps its size.
     * The size is applied in both branches.
     */
    public SubtitleSelectItemHolder setImage(String imagePath, int expectWidth, int expectHeight) {
        if(!TextUtils.isEmpty(imagePath)) {
            loadImage(image, imagePath, expectWidth, expectHeight);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.INVISIBLE);
        }
        ViewUtils.setSize(this.image, expectWidth, expectHeight);
        return this;
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void findViews() {
        cardView = (MaterialCardView) view;
        image = view.findViewById(R.id.preview);
        checkCard = view.findViewById(R.id.cardCheck);
        checkIcon = view.findViewById(R.id.iconCheck);
        checkCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // With no listener set, a tap changes nothing. Otherwise the listener hears the
                // new value before the views are updated to show it.
                if(listener != null) {
                    boolean selected = !checked;
                    listener.onItemClick(v, selected);
                    setChecked(selected);
                }
            }
        });
        cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(listener != null) {
                    listener.onItemLongPress(v, checked);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        // Full screen is checked first, so it wins when both flags are set.
        if(context.getBoolean("isFullScreen")) {
            return R.layout.ta_item_subtitle_sel_item_full;
        }
        if(context.getBoolean("alignRight")) {
            return R.layout.ta_item_subtitle_sel_item_v;
        }
        return R.layout.ta_item_subtitle_sel_item;
    }

    public View getCardView() {
        return cardView;
    }

    public View getCheckCard() {
        return checkCard;
    }

    /**
     * Changes only the views and the field; the listener is not notified.
     */
    public SubtitleSelectItemHolder setChecked(boolean checked) {
        this.checked = checked;
        checkIcon.setSelected(checked);
        cardView.setChecked(checked);
        return this;
    }

    public SubtitleSelectItemHolder setCardVisible(boolean visible) {
        // Hides only the check button; the checked state and the card's checked look stay as they
        // were.
        checkCard.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public SubtitleSelectItemHolder setListener(SubtitleSelectItemHolder.SelectItemListener listener) {
        this.listener = listener;
        return this;
    }

    public interface SelectItemListener {
        void onItemLongPress(View view, boolean hasChecked);
        void onItemClick(View view, boolean checked);
    }
}
