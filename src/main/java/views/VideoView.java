package views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.list.ViewComponent;
import app.locale.LocaleManager;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

/**
 * Tool tile of the tools grids: an icon above a localized title. A tap on the tile reports
 * onSelect to the listener.
 */
public class VideoView extends ViewComponent {
    private ImageView iconView;
    private TextView titleView;
    private Listener listener;

    @Override
    protected void setupViews() {
    }

    @Override
    protected void findViews() {
        iconView = view.findViewById(R.id.ivToolIcon);
        titleView = view.findViewById(R.id.tvToolTitle);
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    listener.onSelect();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_item_tool_tile;
    }

    public VideoView setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * iconRes is a drawable resource id.
     */
    public VideoView setIcon(int iconRes) {
        iconView.setImageResource(iconRes);
        return this;
    }

    /**
     * titleRes is a string resource id, shown in the current app language.
     */
    public VideoView setTitle(int titleRes) {
        LocaleManager.INSTANCE.setTextAlways(titleView, titleRes);
        return this;
    }

    public interface Listener {
        void onSelect();
    }
}
