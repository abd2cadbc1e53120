/*
 * Renders one cut segment as a card with start and end time labels, an edit card and a remove
 * card, and forwards each tap to an optional ItemListener. findViews binds the views, and
 * setupViews creates the time formatter and wires the four click handlers, so the time setters
 * work only after setupViews has run. setEnabledState switches the labels and the edit icon
 * between primary and gray styling, and every setter returns this for chaining.
 */
package app.video.tools;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import app.list.ViewComponent;
import app.util.ViewUtils;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.base.widget.TimeFormatter;
import cn.com.garnolio.tailor.R;

import com.google.android.material.card.MaterialCardView;

public class CutItemPanel extends ViewComponent {

    private TextView startText;
    private TextView endText;
    private MaterialCardView removeCard;
    private MaterialCardView editCard;
    /**
     * Nullable: each click handler checks it, so a panel without a listener simply drops taps.
     */
    @Nullable private ItemListener listener;
    /**
     * Created in setupViews, not findViews; setStartTime and setEndTime read it.
     */
    private TimeFormatter formatter;
    private ImageView editIcon;

    /**
     * One callback per tappable area. No position or time is passed, so the receiver must know
     * which segment this panel shows.
     */
    public interface ItemListener {
        void onRemoveClicked();
        void onEditClicked();
        void onEndClicked();
        void onStartClicked();
    }

    private MaterialCardView cardView;

    @Override
    protected void setupViews() {
        formatter = new TimeFormatter();

        editCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) listener.onEditClicked();
            }
        });

        removeCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) listener.onRemoveClicked();
            }
        });

        startText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) listener.onStartClicked();
            }
        });

        endText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) listener.onEndClicked();
            }
        });
    }

    @Override
    protected void findViews() {
        startText = view.findViewById(R.id.tvStart);
        endText = view.findViewById(R.id.tvEnd);
        removeCard = view.findViewById(R.id.cardRemove);
        editCard = view.findViewById(R.id.cardEdit);
        cardView = view.findViewById(R.id.cardView);
        editIcon = view.findViewById(R.id.iconEdit);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tools_cut_item;
    }

    /**
     * Only the start and end labels change their enabled state. The edit and remove cards keep
     * their handlers, and the edit card only has its icon retinted.
     */
    public CutItemPanel setEnabledState(boolean enabled) {
        startText.setEnabled(enabled);
        endText.setEnabled(enabled);
        if (enabled) {
            startText.setEnabled(enabled);
            endText.setEnabled(enabled);
            startText.setBackgroundResource(R.drawable.ta_bg_primary_border_corner_4);
            endText.setBackgroundResource(R.drawable.ta_bg_primary_border_corner_4);

            // The tint is applied to whichever drawable the ImageView currently holds, so it
            // follows the icon the layout set.
            Drawable drawable = editIcon.getDrawable();
            DrawableCompat.setTint(drawable, context.getColor(R.color.ta_color_primary));
        } else {
            startText.setBackgroundResource(R.drawable.ta_bg_gray_border_corner_4);
            endText.setBackgroundResource(R.drawable.ta_bg_gray_border_corner_4);

            Drawable drawable = editIcon.getDrawable();
            DrawableCompat.setTint(drawable, context.getColor(R.color.ta_enable_gray));
        }
        return this;
    }

    /**
     * Delegates the visual emphasis to ViewUtils.highlight on the outer card.
     */
    public CutItemPanel highlightCard() {
        ViewUtils.highlight(cardView);
        return this;
    }

    /**
     * Uses the same formatter call and true flag as setStartTime, so both labels read alike.
     */
    public CutItemPanel setEndTime(long time) {
        endText.setText(formatter.formatTime(time, true));
        return this;
    }

    public CutItemPanel setListener(ItemListener listener) {
        this.listener = listener;
        return this;
    }

    public CutItemPanel setStartTime(long time) {
        startText.setText(formatter.formatTime(time, true));
        return this;
    }
}
