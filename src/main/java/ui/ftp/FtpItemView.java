/*
 * Shows one file-list row with an icon, a name and attribute text, and reports taps on the whole
 * row to an optional listener. Chainable setters write straight into the views found in findViews.
 */
package ui.ftp;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import app.list.ViewComponent;

public class FtpItemView extends ViewComponent {

    private ImageView iconView;
    private TextView attrView, nameView;
    private View dividerView;
    private FtpItemListener listener;

    @Override
    protected void setupViews() {

    }

    @Override
    protected void findViews() {
        iconView = view.findViewById(R.id.icon);
        nameView = view.findViewById(R.id.tvFileName);
        attrView = view.findViewById(R.id.tvFileAttr);
        dividerView = view.findViewById(R.id.divider);
        // The click handler is set on the root view in findViews, while setupViews is left empty.
        // It is debounced and ignores taps while no listener is set.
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
        return R.layout.ta_ftp_item;
    }

    public FtpItemView setAttr(String attr) {
        attrView.setText(attr);
        return this;
    }

    public FtpItemView setName(String name) {
        nameView.setText(name);
        return this;
    }

    public FtpItemView setListener(FtpItemListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Takes a drawable resource id, not a bitmap.
     */
    public FtpItemView setIcon(int icon) {
        iconView.setImageResource(icon);
        return this;
    }

    public interface FtpItemListener {
        void onClick();
    }
}
