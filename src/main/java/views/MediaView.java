package views;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.list.ViewComponent;

import cn.com.garnolio.tailor.R;

import com.bumptech.glide.Glide;

/**
 * Grid cell of the media pickers: a square thumbnail with a check badge, a description line and
 * an optional badge icon (e.g. GIF). A tap on the cell reports onAttach with the tapped view; a tap
 * on the badge of a checkable cell toggles it and reports onSelectChanged.
 */
public class MediaView extends ViewComponent {
    private ImageView imageView;
    private ImageView checkIcon;
    private ImageView badgeIcon;
    private TextView descriptionText;
    private Listener listener;

    @Override
    protected void setupViews() {
    }

    @Override
    protected void findViews() {
        imageView = view.findViewById(R.id.ivMedia);
        checkIcon = view.findViewById(R.id.iconCheck);
        badgeIcon = view.findViewById(R.id.ivBadge);
        descriptionText = view.findViewById(R.id.tvMediaDes);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttach(v);
                }
            }
        });
        checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!checkIcon.isSelected());
                if (listener != null) {
                    listener.onSelectChanged(checkIcon.isSelected());
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_item_media;
    }

    /**
     * Loads a file or content URI; a video shows one of its frames.
     */
    public MediaView setImage(Uri uri) {
        Glide.with(imageView.getContext()).load(uri).placeholder(R.drawable.ta_base_ic_img_holder).centerCrop().into(imageView);
        return this;
    }

    public MediaView setChecked(boolean checked) {
        checkIcon.setSelected(checked);
        return this;
    }

    /**
     * The check badge is shown only on a checkable cell.
     */
    public MediaView setCheckable(boolean checkable) {
        checkIcon.setVisibility(checkable ? View.VISIBLE : View.GONE);
        return this;
    }

    public MediaView setDescription(String description) {
        descriptionText.setText(description);
        return this;
    }

    /**
     * iconRes is a drawable resource id; 0 hides the badge.
     */
    public MediaView setBadgeIcon(int iconRes) {
        if (iconRes == 0) {
            badgeIcon.setVisibility(View.GONE);
        } else {
            badgeIcon.setImageResource(iconRes);
            badgeIcon.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public MediaView setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public interface Listener {
        void onAttach(View cover);

        void onSelectChanged(boolean selected);
    }
}
