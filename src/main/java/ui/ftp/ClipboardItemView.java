/*
 * Shows one clipboard entry as a card with its content and a formatted time, and reports taps on
 * the card to an optional listener. The setters return this for chaining and write straight into
 * the views found by findViews, so they work only after those views are looked up.
 */
package ui.ftp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import app.list.ViewComponent;
import app.util.DateUtils;

public class ClipboardItemView extends ViewComponent {

    private TextView contentView;
    private ClipboardItemListener listener;
    private ViewGroup cardView;
    private TextView timeView;

    @Override
    protected void setupViews() {
        // Clicks go through DebouncedClickListener, and with no listener set a tap does nothing.
        cardView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    @Override
    protected void findViews() {
        contentView = view.findViewById(R.id.tvContent);
        cardView = view.findViewById(R.id.cardView);
        timeView = view.findViewById(R.id.tvTime);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_ftp_clipboard_item;
    }

    public ClipboardItemView setContent(String content) {
        contentView.setText(content);
        return this;
    }

    public ClipboardItemView setListener(ClipboardItemListener listener) {
        this.listener = listener;
        return this;
    }

    public ClipboardItemView setTime(String time) {
        // Formatting happens here, so callers pass the raw time string rather than display text.
        timeView.setText(DateUtils.formatTime(time));
        return this;
    }

    public interface ClipboardItemListener {
        void onClick();
    }

}
