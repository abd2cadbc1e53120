/*
 * Lets cards in a RecyclerView be reordered by dragging or by accessibility actions, both ending
 * in adapter.swap. The constructor builds an ItemTouchHelper on this callback and attaches it, and
 * setDragEnabled later detaches or reattaches it. reversed switches both the drag directions and
 * the action ids from the vertical axis to the horizontal one. While a card is dragged it is
 * marked as dragged, and the mark is cleared when the helper goes idle.
 */
package ui.reorder;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

import com.google.android.material.card.MaterialCardView;

import adapter.BaseRecyclerAdapter;
import app.res.ids.ActionLabelIds;
import app.res.ids.ViewIds;

public class CardReorderCallback extends ItemTouchHelper.Callback {

    private final BaseRecyclerAdapter adapter;
    private final RecyclerView recyclerView;
    private final ItemTouchHelper touchHelper;
    private final boolean reversed;
    private MaterialCardView draggedCard;

    public CardReorderCallback(RecyclerView recyclerView, BaseRecyclerAdapter adapter, boolean reversed) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.reversed = reversed;
        this.touchHelper = new ItemTouchHelper(this);
        setupAccessibility();
        touchHelper.attachToRecyclerView(recyclerView);
    }

    private void setupAccessibility() {
        // Replaces the list's accessibility delegate so that each item offers the move actions
        // that fit its position.
        recyclerView.setAccessibilityDelegateCompat(new RecyclerViewAccessibilityDelegate(recyclerView) {
            @Override
            public AccessibilityDelegateCompat getItemDelegate() {
                return new RecyclerViewAccessibilityDelegate.ItemDelegate(this) {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        int position = recyclerView.getChildLayoutPosition(host);
                        // In a list of four, position 0 gets only the forward action, position 3
                        // only the backward one, and positions 1 and 2 get both.
                        if (position != 0) {
                            info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                                    reversed ? ViewIds.action_move_left : ViewIds.action_move_up,
                                    host.getResources().getString(ActionLabelIds.move_backward)));
                        }
                        if (position != adapter.getItemCount() - 1) {
                            info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                                    reversed ? ViewIds.action_move_right : ViewIds.action_move_down,
                                    host.getResources().getString(ActionLabelIds.move_forward)));
                        }
                    }

                    @Override
                    public boolean performAccessibilityAction(View host, int action, Bundle args) {
                        int position = recyclerView.getChildLayoutPosition(host);
                        // Right and down both move one step forward, and left and up one step
                        // back, whatever reversed is.
                        if (action == ViewIds.action_move_right || action == ViewIds.action_move_down) {
                            moveItem(position, position + 1);
                            return true;
                        }
                        if (action == ViewIds.action_move_left || action == ViewIds.action_move_up) {
                            moveItem(position, position - 1);
                            return true;
                        }
                        // Any other action keeps its default handling.
                        return super.performAccessibilityAction(host, action, args);
                    }
                };
            }
        });
    }

    /**
     * Both routes exchange two positions through the adapter; accessibility moves use a neighbour,
     * and drags use the target under the card.
     */
    private void moveItem(int fromPosition, int toPosition) {
        adapter.swap(fromPosition, toPosition);
    }

    public void setDragEnabled(boolean enabled) {
        // Attaching null detaches the helper; attaching the list again turns dragging back on.
        touchHelper.attachToRecyclerView(enabled ? recyclerView : null);
    }

    public ItemTouchHelper getItemTouchHelper() {
        return touchHelper;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so only dragging along the chosen axis is possible.
        int dragFlags = reversed ? (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) : (ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Called each time the dragged card passes over another; returning true tells the helper
        // the move was done.
        moveItem(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        // The cast expects each item view to be a MaterialCardView; the card is kept so the idle
        // state can unmark it.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            draggedCard = (MaterialCardView) viewHolder.itemView;
            draggedCard.setDragged(true);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && draggedCard != null) {
            draggedCard.setDragged(false);
            draggedCard = null;
        }
    }
}
