/*
 * Binds one item view of a file grid. findViews caches the child views and hooks debounced click
 * listeners onto the card and the badge. The chainable setters then fill the thumbnail, icon, text
 * and check state. The checked field is the single copy of the check state, and setChecked mirrors
 * it into the badge icon and the card.
 */
package app.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;

import app.list.ViewComponent;

/**
 * One work in a file grid: thumbnail, type icon, description and a check badge. A tap on the card
 * goes to onClick, a tap on the badge toggles the check.
 */
public class FileListHolder extends ViewComponent {
    private MaterialCardView cardView;
    private ImageView image;
    private ImageView icon;
    private TextView description;
    private MaterialCardView checkCard;
    private ImageView checkIcon;
    /**
     * The badge listener reads this to compute the next state, and only setChecked writes it.
     */
    private boolean checked;
    private ItemActionListener listener;

    @Override
    protected void setupViews() {
    }

    @Override
    protected void findViews() {
        // The layout's root view must be a MaterialCardView, or this cast throws.
        cardView = (MaterialCardView) view;
        image = view.findViewById(R.id.preview);
        icon = view.findViewById(R.id.icon);
        description = view.findViewById(R.id.tvDes);
        checkCard = view.findViewById(R.id.cardCheck);
        checkIcon = view.findViewById(R.id.iconCheck);
        cardView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Taps that come with no listener set are dropped.
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        checkCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The views switch first and the listener is told afterwards, so the badge shows
                // the new state even when no listener is set.
                boolean selected = !checked;
                setChecked(selected);
                if (listener != null) {
                    listener.onCheckedChange(selected);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_item_file_list;
    }

    public FileListHolder setThumbnail(String path) {
        // A null or empty path clears the image instead of loading one, so no earlier picture
        // stays visible.
        if (!TextUtils.isEmpty(path)) {
            Glide.with(context.getActivity()).load(path).into(image);
        } else {
            image.setImageDrawable(null);
        }
        return this;
    }

    public FileListHolder setChecked(boolean checked) {
        this.checked = checked;
        checkIcon.setSelected(checked);
        cardView.setChecked(checked);
        return this;
    }

    public FileListHolder setListener(ItemActionListener listener) {
        this.listener = listener;
        return this;
    }

    public FileListHolder setCheckVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden badge takes no space in the layout.
        checkCard.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * 0 hides the icon.
     */
    public FileListHolder setIcon(int resId) {
        if (resId != 0) {
            icon.setImageResource(resId);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        return this;
    }

    public FileListHolder setDescription(String text) {
        description.setText(text);
        // Null or empty text hides the view entirely.
        description.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    public interface ItemActionListener {
        void onClick(View v);

        void onCheckedChange(boolean checked);
    }
}
