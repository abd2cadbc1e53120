/*
 * Menu action for a clipboard entry: it posts SelectionResult.ofPair(pair), the event type that
 * ClipboardTaskPresenter queues, and then removes the entry keyed by pair.first from TaskRegistry.
 */
package app.filetask;

import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.data.model.SelectionResult;
import app.task.TaskRegistry;

import cn.com.garnolio.tailor.R;

import org.greenrobot.eventbus.EventBus;

public class DeleteItem extends FileActionItem{
    public DeleteItem(ActivityDelegate delegate, ViewGroup parent) {
        super(delegate, parent);
    }

    @Override
    protected int getLabelResId() {
        return R.string.base_delete;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        EventBus.getDefault().post(SelectionResult.ofPair(pair));
        TaskRegistry.getInstance().removeEntry(pair.first);
    }
}
