/*
 * Animates file rows into and out of a RecyclerView one at a time. enqueue appends a FileRecord to
 * pendingQueue and sends a main-looper message whose what is the record's mode. The handler only
 * acts on the queue head: mode 1 inserts its file at position 1, and mode 2 removes the row with
 * the same path. A busy flag holds back further messages until a delayed runnable, fired after the
 * item animation, clears the flag, polls the head and dispatches the next record's mode.
 * Subclasses supply the row menu through createMenu.
 */
package app.filetask;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;
import adapter.ItemWithCount;

import app.base.ActivityDelegate;
import app.data.model.FileRecord;
import app.list.RecyclerListView;
import app.menu.FileMenuItem;
import app.panel.BasePanel;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

import org.greenrobot.eventbus.EventBus;

import ui.presenter.DialogBase;

public class BaseTaskListPresenter extends BasePanel {
    protected DialogBase menu;
    protected RecyclerView recyclerView;
    protected BaseRecyclerAdapter adapter;
    protected RecyclerListView model;
    protected Handler handler;
    protected Queue<FileRecord> pendingQueue;
    /**
     * Set from the moment a record is applied until its delayed runnable runs. Messages that
     * arrive in between are ignored, and the runnable re-sends for whatever record is next.
     */
    private boolean busy;
    private long addDuration =0;
    private long moveDuration =0;
    public BaseTaskListPresenter(ActivityDelegate delegate, RecyclerListView model) {
        super(delegate);
        this.model = model;
        // createMenu runs inside this constructor, before any subclass field initializers, so an
        // override can rely only on its delegate argument.
        menu = createMenu(delegate);
        recyclerView = model.getRecyclerView();
        adapter = model.getAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(delegate.getActivity()));
        EventBus.getDefault().register(this);
        // Each wait is the animator's duration plus 10 ms, e.g. an add duration of 120 ms gives a
        // 130 ms pause, so an animation finishes before the next change starts.
        addDuration = recyclerView.getItemAnimator().getAddDuration()+10;
        moveDuration = recyclerView.getItemAnimator().getMoveDuration()+10;
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1: // file added
                        // A dropped message leaves its record in the queue, where the pending
                        // runnable reaches it after polling the current head.
                        if(busy){
                            return;
                        }
                        if(pendingQueue!=null&&pendingQueue.size()>0){
                            File file = pendingQueue.peek().getFile();
                            // Position 1 keeps the ItemWithCount header at index 0 above the
                            // newest file.
                            adapter.addAt(new FileMenuItem(file, menu),1);
                            busy = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    busy = false;
                                    pendingQueue.poll();
                                    if(pendingQueue.size()>0){
                                        handler.sendEmptyMessage(pendingQueue.peek().getMode());
                                    }
                                }
                            },addDuration);
                            model.setHintVisible(false);
                        }
                        break;
                    case 2: // file removed
                        if(busy){
                            Log.i("zl","==handleMessage 4===");
                            return;
                        }
                        if(pendingQueue!=null&&pendingQueue.size()>0){
                            File file = pendingQueue.peek().getFile();
                            // A path not found gives -1, so no row is removed, but the record is
                            // still polled after the delay.
                            int index = findFilePosition(file);
                            if(index>=0){
                                adapter.removeAt(index);
                            }
                            busy = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    busy = false;
                                    pendingQueue.poll();
                                    if(pendingQueue.size()>0){
                                        handler.sendEmptyMessage(pendingQueue.peek().getMode());
                                    }
                                }
                            },moveDuration);
                            // Returning here skips only the hint, because the runnable is already
                            // posted. A count of 1 or less means at most the header remains, so
                            // the empty hint is shown.
                            if(adapter.getItemCount()>1){
                                return;
                            }
                            model.setHintVisible(true);
                        }else {

                            Log.i("zl","==handleMessage 4===");
                        }
                        break;
                }

            }
        };
    }

    /**
     * Scans every row, skipping non-FileMenuItem rows such as the header, and returns the first
     * index whose file has the same absolute path, or -1 if none does.
     */
    private int findFilePosition(File file) {
        int size = adapter.getItemCount();
        BaseItem baseItem;
        FileMenuItem menuDialogItem;
        File temp;
        for (int i = 0; i < size; i++) {
            baseItem = adapter.getItem(i);
            if(baseItem instanceof FileMenuItem){
                menuDialogItem = (FileMenuItem) baseItem;
                temp = menuDialogItem.getFile();
                if(TextUtils.equals(file.getAbsolutePath(),temp.getAbsolutePath())){
                    return i;
                }
            }
        }
        return -1;
    }

    protected void enqueue(FileRecord record){
        if(pendingQueue==null){
            pendingQueue = new LinkedBlockingDeque<>();
        }
        // An empty adapter gets the ItemWithCount header first, so handler insertions at index 1
        // land after it.
        if(adapter.getItemCount()==0){
            adapter.insert(new ItemWithCount(),0,false);
            adapter.notifyDataSetChanged();
        }
        this.pendingQueue.offer(record);
        handler.sendEmptyMessage(record.getMode());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // subclasses supply the menu
    protected DialogBase createMenu(ActivityDelegate delegate) {
        throw null;
    }
}
