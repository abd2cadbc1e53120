/*
 * Shows one tappable add card from its own layout and forwards each debounced tap on it to an
 * optional AddListener; setupViews relies on the card that findViews found.
 */
package app.video.tools;

import android.view.View;

import androidx.annotation.Nullable;

import app.list.ViewComponent;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import com.google.android.material.card.MaterialCardView;

public class AddCutPanel extends ViewComponent {

    /**
     * May stay null, in which case taps are ignored rather than failing.
     */
    @Nullable private AddListener listener;
    private MaterialCardView addCard;

    @Override
    protected void setupViews() {
        addCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) listener.onAddTapped();
            }
        });
    }

    @Override
    protected void findViews() {
        addCard = view.findViewById(R.id.cardAdd);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tools_cut_item_add;
    }

    public interface AddListener {
        void onAddTapped();
    }

    /**
     * Returns this so calls can chain; passing null silences taps.
     */
    public AddCutPanel setListener(AddListener listener) {
        this.listener = listener;
        return this;
    }
}
