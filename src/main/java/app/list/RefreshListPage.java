/*
 * Paged list with pull-to-refresh and load-on-scroll: setupViews wires the pull layout, the
 * adapter, the scroll listener and a status row, and loadNextPage asks the PageLoadListener for
 * page pageIndex of pageSize items. Callers answer with onDataLoaded, which fills the adapter,
 * advances pageIndex and calls resetLoading so the next request can start. The shared flags
 * loadingNow, failed, firstPage and pendingLoad decide whether a request starts, is deferred or is
 * skipped. In reverse mode the status row is the last adapter item and is included in item counts,
 * and an adapter observer keeps the visibility of the empty container, list and status row in
 * step.
 */
package app.list;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;

import app.base.ActivityDelegate;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.util.AppContext;

import cn.com.garnolio.base.widget.BaseRefreshLoadingHeader;
import cn.com.garnolio.base.widget.DisableHorizontalMovePtrFrameLayout;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

/**
 * 带分页，下拉刷新，上拉加载功能的列表控件
 */
public class RefreshListPage extends ViewComponent implements PtrHandler {

    /**
     * Optional external listener; scroll callbacks reach it after this class's own handling.
     */
    private RecyclerView.OnScrollListener scrollListener;
    //header extra component
    private ViewGroup emptyContainer;
    //footer loading
    private ViewGroup loadingContainer;
    private DisableHorizontalMovePtrFrameLayout refreshLayout;
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter adapter;
    /**
     * When false, checkCanDoRefresh refuses every pull.
     */
    private boolean refreshEnabled = true;

    /**
     * Status row item; in reverse mode it is appended to the adapter in setupViews, and new pages
     * are inserted ahead of it.
     */
    private StatusHolder statusHolder;
    /**
     * reverseOrder selects the mode in which the adapter holds the status row, so the number of
     * data items is the item count minus one.
     */
    private boolean hasMoreData = true, reverseOrder = true;
    /**
     * Set from the start of a request until resetLoading or resetState runs; tryStartLoad refuses
     * while it is set.
     */
    private boolean loadingNow = false;
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * Set once no further page should be fetched (an empty or short page); it blocks tryStartLoad
     * until resetState clears it.
     */
    private boolean failed = false;
    /**
     * Ends a request: re-arms firstPage, clears loadingNow and stops the pull animation; if a load
     * was deferred in the meantime, paging now restarts from page 0 through resetState.
     */
    public void resetLoading() {
        firstPage = true;
        loadingNow = false;
        refreshLayout.refreshComplete();
        if (pendingLoad) {
            pendingLoad = false;
            resetState();
        }
    }

    /**
     * Zero-based index of the page requested next; it is incremented only when a page brings data.
     */
    private int pageIndex = 0;
    private int pageSize = 10;
    /**
     * Cleared when a request goes out and re-armed by resetLoading; loadNextPage calls the
     * listener only while it is set, and otherwise marks pendingLoad.
     */
    private boolean firstPage = true;
    private StatusListener statusListener;

    /**
     * 尝试开始加载
     */
    private synchronized boolean tryStartLoad() {
        // Synchronized, so concurrent callers cannot both claim the load.
        if (loadingNow || failed) {
            return false;
        }
        loadingNow = true;
        return true;
    }

    /**
     * Seeds the maximum with index 0, so the array needs at least one entry; returns the largest
     * last-visible position across staggered spans, e.g. {7, 9, 8} gives 9.
     */
    private int maxSpan(int[] findLastCompletelyVisibleItemPositions) {
        int max = findLastCompletelyVisibleItemPositions[0];
        for (
                int value : findLastCompletelyVisibleItemPositions) {
            if (value > max)
                max = value;
        }
        return max;
    }

    private int spanOfItem(int i) {
        int spanSize = 1;
        // Falls back to a span of 1 for negative or out-of-range positions and when there is no
        // adapter or item list.
        if (i >= 0 && adapter != null && adapter.getItems() != null && adapter.getItems().size() > i) {
            spanSize = adapter.getItem(i).getSpanSize();
        }
        return spanSize;
    }

    private boolean canLoadMore(RecyclerView.LayoutManager layoutManager, int lastVisibleItemPosition) {
        // Loads more only when more data is expected, when something beyond the lone status row is
        // laid out (more than one child in reverse mode, any child otherwise), and when the last
        // visible position reaches the final item, e.g. position 20 of 21 items.
        return hasMoreData &&
                layoutManager.getChildCount() > (reverseOrder ? 1 : 0) &&
                lastVisibleItemPosition >= layoutManager.getItemCount() - 1;
    }

    /**
     * Adapter position to align with the top of the list while scrollPending is set; scrollOnIdle
     * chooses whether restoreScrollPosition applies it at once or smoothRestoreScroll applies it
     * when scrolling goes idle.
     */
    private int scrollTarget = 0;
    private boolean scrollPending = false;

    private void restoreScrollPosition() {
        if (!scrollPending || scrollOnIdle) {
            return;
        }
        scrollPending = false;
        LinearLayoutManager partialVisibleManager = (LinearLayoutManager) recyclerView.getLayoutManager();
      // Converts the adapter position into an index among the attached children, e.g. a target of
      // 12 with first visible 10 gives child 2; targets that are off screen are skipped.
      int adJust = scrollTarget - partialVisibleManager.findFirstVisibleItemPosition();

      if (adJust >= 0 && adJust < recyclerView.getChildCount()) {
            View targetView = recyclerView.getChildAt(adJust);
            int top = targetView.getTop();
            // Scrolling by the child's top offset moves that child to the top edge.
            recyclerView.scrollBy(0, top);
        }
    }
    /**
     * 更新界面状态
     */
    private void updateVisibility() {
        // Does nothing until findViews has found both the list and the empty container.
        if (recyclerView == null || emptyContainer == null) {
            return;
        }
        try {
            if (reverseOrder) {
                //有数据的时候，数据就是真实的大小-1
                boolean noData = adapter.getItemCount() <= 1;
                //是否显示空数据提示
                emptyContainer.setVisibility(noData ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(noData ? View.GONE : View.VISIBLE);
                // The status row shows only when real data exists; when the adapter holds just the
                // status row (count 1), the empty container replaces the list and the row is put
                // into its empty state.
                statusHolder.setVisible(adapter.getItemCount() > 1);
                if (adapter.getItemCount() <= 1) {
                    statusHolder.showEmpty();
                }
            } else {
                //根据数据个数判断是否有数据
                boolean noData = adapter.getItemCount() <= 0;
                emptyContainer.setVisibility(noData ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(noData ? View.GONE : View.VISIBLE);
                // In the non-reverse mode the adapter holds no status row, and every update marks
                // the list as exhausted, so further loads wait for resetState.
                statusHolder.showNoMore();
                failed = true;
            }
            // The footer container is hidden on every update; any exception from these view
            // updates is printed and swallowed.
            loadingContainer.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 滚动停止时平滑滚动到目标位置
     */
    private void smoothRestoreScroll(int newState) {
        // Acts only in smooth mode, with a position pending, and once scrolling has come to rest.
        if (!scrollPending || newState != RecyclerView.SCROLL_STATE_IDLE || !scrollOnIdle)
            return;
        scrollPending = false;
        LinearLayoutManager partialVisibleManager = (LinearLayoutManager) recyclerView.getLayoutManager();
      int adJust = scrollTarget - partialVisibleManager.findFirstVisibleItemPosition();
      if (adJust >= 0 && adJust < recyclerView.getChildCount()) {
            View targetView = recyclerView.getChildAt(adJust);
            int top = targetView.getTop();
            recyclerView.smoothScrollBy(0, top);
        }
    }

    /**
     * Returns null after onFinished has released the adapter.
     */
    public BaseRecyclerAdapter<BaseItem> getAdapter() {
        return adapter;
    }

    public BaseItem getItem(int position) {
        if (adapter != null) {
            return (BaseItem) adapter.getItem(position);
        }
        return null;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Overridable hook that fills the empty container; the default adds an EmptyHintView.
     */
    protected void initHeaderView(ViewGroup emptyContainer, ActivityDelegate context) {
        createAndAddView(EmptyHintView.class, emptyContainer, true, context);
    }

    /**
     * Overridable hook for the footer container; the default adds a StatusTextView.
     */
    protected void initFooterView(ViewGroup loadingContainer, ActivityDelegate context) {
        createAndAddView(StatusTextView.class, loadingContainer, true, context);
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void notifyItemChanged(int position) {
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Restarts from page 0 once the views exist; if a request is in flight, the restart is
     * deferred until that request's data arrives.
     */
    public synchronized void reload() {
        if (recyclerView != null) {
            resetState();
        }
    }

    private boolean scrollOnIdle = true;

    /**
     * The status row gets the full span count so it covers a whole row, while other items span
     * whatever their own getSpanSize returns, read through spanOfItem.
     */
    public void setGridLayout(final int spanCount, int direction) {
        if (statusHolder != null) {
            statusHolder.setSpanSize(spanCount);
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(AppContext.getContext(), spanCount, direction, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                return spanOfItem(position);
            }
        });
    }

    /**
     * Replaces the status row item and its listener; the row added to the adapter is whichever
     * holder exists when setupViews runs.
     */
    public synchronized void setItemType(Class<? extends ViewComponent> holderClass, StatusListener listener) {
        statusHolder = new StatusHolder(holderClass);
        this.statusListener = listener;
    }

    private PageLoadListener loadListener;

    public void setLoadListener(PageLoadListener listener) {
        loadListener = listener;
    }

    public void setPageSize(int pageSize) {
        // A negative size falls back to 10; zero is kept as given.
        this.pageSize = pageSize < 0 ? 10 : pageSize;
    }

    /**
     * Clears the failure and in-flight flags and rewinds to page 0 before requesting, so a refresh
     * works even after the list was marked exhausted.
     */
    protected synchronized void resetState() {
        failed = false;
        loadingNow = false;
        pageIndex = 0;
        loadNextPage();
    }

    /**
     * Set when a load is requested while another request is outstanding; onDataLoaded then drops
     * the arriving page, and resetLoading starts over from page 0.
     */
    private   boolean pendingLoad;

    public synchronized void onDataLoaded(List<BaseItem> listData, boolean hasMore) {
        this.loadingContainer.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
        // A deferred reload takes priority: the arriving page is discarded and not counted.
        if (pendingLoad) {
            updateVisibility();
            resetLoading();
            return;
        }
        // Nothing to fill once onFinished has released the adapter.
        if (adapter == null) {
            return;
        }
        // The first page replaces the existing content: reverse mode trims with trimToLast, the
        // other mode clears the adapter, and in both the list jumps to the top.
        if (pageIndex <= 0) {
            if (reverseOrder) {
                adapter.trimToLast();
            } else {
                adapter.clear();
            }
            recyclerView.scrollToPosition(0);
        }

        // An empty or null page ends paging and does not advance pageIndex.
        if (listData == null || listData.isEmpty()) {
            statusHolder.showNoMore();
            failed = true;
        } else {
            if (reverseOrder && adapter.getItemCount() > 0) {
                // Inserts at the item count minus one, just ahead of the final item, which in
                // reverse mode is the status row; e.g. with 10 items plus the row (11), new items
                // go in at 10.
                adapter.addAllAt(listData, adapter.getItemCount() - 1);
            } else {
                adapter.addAll(listData);
            }

            // Paging continues only if the caller reports more and the page came within 5 of
            // pageSize; with pageSize 10, a page of 5 items keeps going, while 4 items end paging
            // even when hasMore is true.
            if (hasMore && (pageSize - listData.size() <= 5)) {
            } else {
                statusHolder.showNoMore();
                failed = true;
            }
            pageIndex++;
        }
        // resetLoading runs only after the adapter and visibility have been updated, so the next
        // request never starts earlier.
        updateVisibility();
        resetLoading();
    }

    /**
     * Called from scrolling and from resetState; does nothing while a request runs or after paging
     * has ended, and otherwise switches the status row to loading before asking the listener for
     * pageIndex.
     */
    public void loadNextPage() {
        if (!tryStartLoad())
            return;
        statusHolder.showLoading();
        if (firstPage) {
            firstPage = false;
            if (loadListener != null) {
                loadListener.onLoadPage(pageIndex, pageSize);
            }
        } else {
            // The listener is not called here; the request is replayed from page 0 once the
            // outstanding one completes.
            pendingLoad = true;
        }
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // A pull restarts paging from page 0, subject to the same deferral as reload.
        resetState();
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // While the list is showing, a pull is allowed only when the list is scrolled to the top;
        // while the empty container is showing, any pull is allowed if refresh is enabled.
        if (this.recyclerView.getVisibility() == View.VISIBLE) {
            return this.refreshEnabled && !recyclerView.canScrollVertically(-1);
        }
        return this.refreshEnabled;
    }

    @Override
    protected void setupViews() {
        // attachView has already run findViews, so the containers and refresh layout used below
        // are set.
        initHeaderView(this.emptyContainer, this.context);
        initFooterView(this.loadingContainer, this.context);

        //refresh
        refreshLayout.setPtrHandler(this);
        BaseRefreshLoadingHeader header = new BaseRefreshLoadingHeader(AppContext.getContext());
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setHeaderView(header);

        adapter = new BaseRecyclerAdapter(this.context);
        recyclerView.setAdapter(adapter);
        //滚动监听
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            //滚动状态变化
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                smoothRestoreScroll(newState);
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The layout manager is read on every scroll because setGridLayout can swap it;
                // other manager types leave the last position at 0.
                RecyclerView.LayoutManager layoutManager = RefreshListPage.this.recyclerView.getLayoutManager();
                int lastVisibleItemPosition = 0;
                if (layoutManager instanceof GridLayoutManager) {
                    lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                    int[] positions = new int[((StaggeredGridLayoutManager) layoutManager).getSpanCount()];
                    ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(positions);
                    lastVisibleItemPosition = maxSpan(positions);
                } else if (layoutManager instanceof LinearLayoutManager) {
                    lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }

                //检查是否可以加载？
                if (canLoadMore(layoutManager, lastVisibleItemPosition)) {
                    loadNextPage();
                }
                restoreScrollPosition();
                if (scrollListener != null) {
                    scrollListener.onScrolled(recyclerView, dx, dy);
                }
            }
        });

        //未设置时使用默认的加载项
        if (statusHolder == null || statusListener == null) {
            // Default status row: LoadingView with its progress shown while loading and its
            // message shown when no more pages remain; the empty and fail states do nothing.
            setItemType(LoadingView.class, new StatusListener() {
                @Override
                public void onEmpty(ViewComponent itemView) {
                }

                @Override
                public void onLoading(ViewComponent itemView) {
                    ((LoadingView) itemView).showProgress();
                }

                @Override
                public void onFail(ViewComponent itemView) {
                }

                @Override
                public void onNoMore(ViewComponent itemView) {
                    ((LoadingView) itemView).showMessage();
                }
            });
        }

        if (reverseOrder) {
            // Appended once, before any data, so later pages are inserted ahead of it.
            adapter.add(statusHolder);
        }

        // Every change, insert or remove in the adapter recomputes visibility; item range changes
        // and moves do not.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateVisibility();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {

                updateVisibility();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateVisibility();
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onFinished() {
        // Unregisters the observer before dropping the adapter; afterwards getItem,
        // notifyDataChanged and onDataLoaded find the adapter null and skip their adapter work.
        super.onFinished();
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(dataObserver);
            adapter = null;
        }
    }

    @Override
    protected void findViews() {
        // The layout's root must be the pull-to-refresh layout, otherwise this cast fails.
        refreshLayout = (DisableHorizontalMovePtrFrameLayout) view;

        recyclerView = view.findViewById(ViewIds.recyclerView);
        emptyContainer = this.view.findViewById(ViewIds.emptyContainer);

        loadingContainer = this.view.findViewById(ViewIds.loadingContainer);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.refreshList;
    }

    /**
     * Status row item that remembers its last requested state, so a row bound later replays that
     * state through dispatchStatus; show calls reach the listener at once only if a view is
     * already bound.
     */
    private class StatusHolder<T extends ViewComponent> extends BaseItem<T> {
        private String status = "STATUS_ON_LOADING";
        /**
         * Defaults to 0, which is View.VISIBLE, until setVisible is called.
         */
        private int visibility;
        private ViewComponent item;

        public StatusHolder(java.lang.Class<T> itemViewClass) {
            super(itemViewClass);
        }

        private void dispatchStatus() {
            // An unknown status string dispatches nothing.
            switch (status) {
                case "STATUS_LOAD_DATA_EMPTY":
                    statusListener.onEmpty(this.item);
                    break;

                case "STATUS_LOADING_FAIL":
                    statusListener.onFail(this.item);
                    break;

                case "STATUS_ON_LOADING":
                    statusListener.onLoading(this.item);
                    break;

                case "STATUS_LOAD_NO_MORE":
                    statusListener.onNoMore(this.item);
                    break;
            }
        }

        public void showEmpty() {
            status = "STATUS_LOAD_DATA_EMPTY";
            if (this.item != null)
                statusListener.onEmpty(this.item);
        }

        public void showNoMore() {
            status = "STATUS_LOAD_NO_MORE";
            if (this.item != null)
                statusListener.onNoMore(this.item);
        }

        public void showLoading() {
            status = "STATUS_ON_LOADING";
            if (this.item != null)
                statusListener.onLoading(this.item);
        }

        public void setVisible(boolean visible) {
            visibility = visible ? View.VISIBLE : View.GONE;
            if (this.item != null) {
                this.item.getView().setVisibility(visibility);
            }
        }

        @Override
        public void bind(T item, int position, int index) {
            // Keeps the bound component so later status changes reach it directly, then reapplies
            // the last status and visibility to it.
            this.item = item;
            dispatchStatus();
            this.item.getView().setVisibility(visibility);
        }
    }

    /**
     * Callbacks that the status row forwards its state to; each receives the bound row component.
     */
    public interface StatusListener {
        void onEmpty(ViewComponent t);

        void onLoading(ViewComponent t);

        void onFail(ViewComponent t);

        void onNoMore(ViewComponent t);
    }

    /**
     * Receives the zero-based page index and the page size to fetch; loadingNow stays set until
     * onDataLoaded or resetState runs.
     */
    public interface PageLoadListener {
        void onLoadPage(int pageIndex, int pageSize);
    }
}
