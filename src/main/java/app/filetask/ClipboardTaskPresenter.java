/*
 * Shows clipboard text entries in a RecyclerView and applies add and remove events one at a time,
 * with item animations. refreshItems rebuilds the list from TaskRegistry pairs behind two header
 * rows. SelectionResult events arrive through EventBus on the main thread; each is queued in
 * pendingEvents and triggers a handler message whose what is the event's type. Type 1 inserts the
 * head entry at position 2 and copies its value to the clipboard, and type 2 removes the row with
 * the matching key. A busy flag and a delayed runnable keep each animation from overlapping the
 * next change.
 */
package app.filetask;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;
import adapter.ItemWithCount;

import app.base.ActivityDelegate;
import app.data.model.SelectionResult;
import app.menu.ClipboardMenuItem;
import app.menu.MenuDialogItem;
import app.panel.BasePanel;
import app.task.TaskRegistry;
import app.util.ClipboardUtil;
import app.util.SnackbarHelper;

import cn.com.garnolio.tailor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.presenter.DialogBase;

public class ClipboardTaskPresenter extends BasePanel {
    protected DialogBase menu;
    protected RecyclerView recyclerView;
    protected BaseRecyclerAdapter adapter;
    protected Handler handler;
    protected Queue<SelectionResult> pendingEvents;
    private boolean busy;
    private long addDuration =0;
    private long moveDuration =0;
    public ClipboardTaskPresenter(ActivityDelegate delegate, RecyclerView recyclerView) {
        super(delegate);
        // Every MenuDialogItem built by this presenter receives this ShareActionMenu.
        menu = new ShareActionMenu(delegate);
        this.recyclerView = recyclerView;
        adapter = new BaseRecyclerAdapter(delegate);
        recyclerView.setLayoutManager(new LinearLayoutManager(delegate.getActivity()));
        recyclerView.setAdapter(adapter);
        EventBus.getDefault().register(this);
        // 10 ms is added to each animator duration as a margin before the queue moves on.
        addDuration = recyclerView.getItemAnimator().getAddDuration()+10;
        moveDuration = recyclerView.getItemAnimator().getMoveDuration()+10;
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1: // entry added
                        // While busy the message is ignored; its event stays queued and is
                        // dispatched by the runnable that polls the current head.
                        if(!busy){
                            if(pendingEvents!=null&&pendingEvents.size()>0){
                                Pair<String, String> pair = pendingEvents.peek().getValue();
                                // Index 2 places new entries below the ItemWithCount and
                                // ClipboardMenuItem rows that refreshItems puts at 0 and 1.
                                adapter.addAt(new MenuDialogItem(pair, menu),2);
                                busy = true;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        busy = false;
                                        pendingEvents.poll();
                                        if(pendingEvents.size()>0){
                                            handler.sendEmptyMessage(pendingEvents.peek().getType());
                                        }
                                    }
                                },addDuration);
                                // The value half of the pair is copied to the system clipboard,
                                // with a snackbar to confirm it, each time an add event is
                                // applied.
                                ClipboardUtil.copy(pair.second);
                                SnackbarHelper.showSnackbarRes(delegate.getRootView(), R.string.ta_alread_copy2_clipboard);
                            }
                        }
                        break;
                    case 2: // entry removed
                        if(!busy){
                            if(pendingEvents!=null&&pendingEvents.size()>0){
                                Pair<String, String> pair = pendingEvents.peek().getValue();
                                // Rows are matched on pair.first only. With no match nothing is
                                // removed, yet the event is still polled after moveDuration.
                                int index = findPairPosition(pair);
                                if(index>=0){
                                    adapter.removeAt(index);
                                }
                                busy = true;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        busy = false;
                                        pendingEvents.poll();
                                        if(pendingEvents.size()>0){
                                            handler.sendEmptyMessage(pendingEvents.peek().getType());
                                        }
                                    }
                                },moveDuration);
                            }
                        }
                        break;
                }

            }
        };
    }

    /**
     * Returns the index of the first MenuDialogItem whose key equals pair.first, or -1.
     * TextUtils.equals lets null keys compare without throwing.
     */
    private int findPairPosition(Pair<String, String> pair) {
        int size = adapter.getItemCount();
        BaseItem baseItem;
        MenuDialogItem menuDialogItem;
        String key;
        for (int i = 0; i < size; i++) {
            baseItem = adapter.getItem(i);
            if(baseItem instanceof MenuDialogItem){
                menuDialogItem = (MenuDialogItem) baseItem;
                key = menuDialogItem.getPair().first;
                if(TextUtils.equals(pair.first,key)){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Builds the list in the order header, ClipboardMenuItem, then one MenuDialogItem per registry
     * pair, and swaps it in with replaceAll. With no pairs the list still holds the two header
     * rows.
     */
    public void refreshItems(){
        List<BaseItem> items = new ArrayList<>();
        List<Pair<String, String>> datas = TaskRegistry.getInstance().getPairs();
        int len = datas.size();
        items.add(new ItemWithCount());
        items.add(new ClipboardMenuItem());
        for (int i = 0; i < len; i++) {
            Pair<String, String> pair = datas.get(i);
            items.add(new MenuDialogItem(pair, menu));
        }
        adapter.replaceAll(items,true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, the same thread as the handler and its runnables, so
     * pendingEvents and busy are only touched there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFtpClipboardEvent(SelectionResult event) {
        if(pendingEvents==null){
            pendingEvents = new LinkedBlockingDeque<>();
        }
        this.pendingEvents.offer(event);
        handler.sendEmptyMessage(event.getType());
    }
}
