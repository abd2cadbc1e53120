/*
 * Row view for one help video. findViews looks up the thumbnail, title and duration views and
 * routes a debounced tap on the whole row to the Listener. The chained setters then fill those
 * views and load the thumbnail with Glide. The setters use fields that findViews assigns, so they
 * work only after it has run.
 */
package guide;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.list.ViewComponent;
import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

/**
 * One help video row: thumbnail, title and duration label.
 */
public class GuideView extends ViewComponent {
    private ImageView thumbView;
    private TextView titleView, durView;
    private Listener listener;

    @Override
    protected void setupViews() {
    }

    @Override
    protected void findViews() {
        thumbView = view.findViewById(R.id.ivThumb);
        titleView = view.findViewById(R.id.tvTitle);
        durView = view.findViewById(R.id.tvDur);
        // The listener field is read when the tap happens, so setListener may be called after
        // findViews; a tap with no listener set does nothing.
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_item_guide;
    }

    public GuideView setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public GuideView setDuration(String dur) {
        durView.setText(dur);
        return this;
    }

    public GuideView setThumbnail(String url) {
        // Glide shows the placeholder drawable until the image arrives, then center-crops it to
        // fill the ImageView.
        Glide.with(thumbView.getContext()).load(url).placeholder(R.drawable.ta_base_ic_img_holder)
                .centerCrop().into(thumbView);
        return this;
    }

    /**
     * Returns this, so a binder can chain it with the other setters.
     */
    public GuideView setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public interface Listener {
        void onClick();
    }
}
