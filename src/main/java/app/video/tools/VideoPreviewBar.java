/*
 * Hosts a horizontal RecyclerView of preview items between a before card and a next card, plus a
 * time text and a center line. findViews builds a LinearLayoutManager with a custom scroll offset,
 * attaches it to the list in a posted task and wires the two cards to an optional
 * PreviewBarListener. The adapter is set from outside through getRecyclerView, and the
 * visible-position getters read the same layout manager.
 */
package app.video.tools;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.list.ViewComponent;
import app.util.AppContext;
import app.util.ResultTask;
import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

public class VideoPreviewBar extends ViewComponent {
    public interface PreviewBarListener {
        void onNextClicked(View view);

        void onBeforeClicked(View view);
    }

    private View centerLine;
    private View beforeCard;
    private View nextCard;
    private RecyclerView previewList;
    private ImageView beforeIcon, nextIcon;
    private TextView timeText;
    private LinearLayoutManager layoutManager;
    private PreviewBarListener listener;
    /**
     * Assumed width of each preview item in pixels, converted from 54dp. It is used only in the
     * scroll offset estimate.
     */
    private int itemWidth;

    public RecyclerView getRecyclerView() {
        return previewList;
    }

    public VideoPreviewBar setBeforeEnabled(boolean enabled) {
        beforeCard.setEnabled(enabled);
        beforeIcon.setEnabled(enabled);
        return this;
    }

    public VideoPreviewBar setNextEnabled(boolean enabled) {
        nextCard.setEnabled(enabled);
        nextIcon.setEnabled(enabled);
        return this;
    }

    public VideoPreviewBar setTimeText(String text) {
        timeText.setText(text);
        return this;
    }

    public VideoPreviewBar setListener(PreviewBarListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void findViews() {
        previewList = view.findViewById(R.id.preivewRv);
        centerLine = view.findViewById(R.id.centerLine);
        beforeCard = view.findViewById(R.id.cardBefore);
        nextCard = view.findViewById(R.id.cardNext);
        beforeIcon = view.findViewById(R.id.ivBefore);
        nextIcon = view.findViewById(R.id.ivNext);
        timeText = view.findViewById(R.id.tvTime);
        itemWidth = AppContext.dpToPx(54.0F);
        layoutManager = new LinearLayoutManager(previewList.getContext(), LinearLayoutManager.HORIZONTAL, false) {
            // Estimates the offset from the first visible item and the fixed item width
            @Override
            public int computeHorizontalScrollOffset(RecyclerView.State state) {
                // Adds three parts: the hidden part of the first visible item, one itemWidth for
                // each item from position 1 up to it, and half the list width once past position
                // 0. For example, first position 3 with its left edge at -20, itemWidth 162 and a
                // list 1080 wide gives 20 + 2 * 162 + 540 = 884. Any exception falls back to the
                // default offset.
                try {
                    int firstPosition = findFirstVisibleItemPosition();
                    View firstView = findViewByPosition(firstPosition);
                    int scrolledX = 0;
                    if (firstView != null) {
                        scrolledX -= firstView.getLeft();
                    }
                    for (int i = 1; i < firstPosition; i++) {
                        scrolledX += itemWidth;
                    }
                    if (firstPosition > 0) {
                        scrolledX += previewList.getWidth() / 2;
                    }
                    return scrolledX;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return super.computeHorizontalScrollOffset(state);
            }
        };

        // Tells the RecyclerView that its own size does not depend on the adapter contents, so
        // adapter changes need not trigger a relayout of the list itself.
        previewList.setHasFixedSize(true);
        // The layout manager is attached only when this posted task runs, so until then the list
        // has no layout manager and lays out nothing.
        previewList.post(new ResultTask() {
            @Override
            public void execute() {
                previewList.setLayoutManager(layoutManager);
            }
        });
        // Both cards are debounced and forward the clicked view; with no listener the click is
        // dropped.
        beforeCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    listener.onBeforeClicked(v);
                }
            }
        });
        nextCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    listener.onNextClicked(v);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_preivew_bar;
    }

    public int getFirstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int getLastVisiblePosition() {
        return layoutManager.findLastVisibleItemPosition();
    }


}
