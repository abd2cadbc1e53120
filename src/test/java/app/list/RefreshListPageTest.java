/*
 * Drives RefreshListPage directly, with a load listener that records each page index it is asked
 * for and answers that are fed back through onDataLoaded. The tests check four behaviours: paging
 * stops after a short page, reload starts again from page 0, a pull-to-refresh during a pending
 * request is answered by exactly one new request, and an answer after the screen is destroyed is
 * dropped without an exception.
 */
package app.list;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import adapter.BaseItem;
import adapter.ItemWithCount;
import app.base.TestScreen;
import app.util.AppContext;

/** The paged grid of the media tabs: pages are asked in turn, a short page ends paging. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RefreshListPageTest {

    /**
     * Builds n identical rows; the tests only count them, so the value 10 in each row plays no
     * part.
     */
    private static List<BaseItem> rows(int n) {
        List<BaseItem> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(new ItemWithCount(10));
        }
        return list;
    }

    @Test
    public void loadsPagesInTurnUntilAShortPageAndRestartsOnReload() {
        AppContext.init(RuntimeEnvironment.getApplication());
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        FrameLayout parent = new FrameLayout(screen);
        // The page is attached to a throwaway parent and bound to the screen's activity delegate,
        // so it has a live adapter and RecyclerView without a layout file.
        RefreshListPage page = ViewComponent.createAndAddView(RefreshListPage.class, parent, true, screen.getActivityDelegate());
        List<Integer> asked = new ArrayList<>();
        // A page holding pageSize rows counts as full; fewer than that counts as the last page.
        page.setPageSize(10);
        page.setLoadListener((pageIndex, pageSize) -> asked.add(pageIndex));

        // Trace: the first call asks for page 0. The answer of 10 rows is full, so the next call
        // asks for page 1. The answer of 3 rows is short, so the third call asks for nothing.
        page.loadNextPage();
        page.onDataLoaded(rows(10), true);
        page.loadNextPage();
        page.onDataLoaded(rows(3), true);
        page.loadNextPage();

        assertEquals(List.of(0, 1), asked);
        // 13 rows before the status row, which stays last.
        assertEquals(14, page.getAdapter().getItemCount());
        // The list is expected to be shown once rows have arrived.
        assertEquals(View.VISIBLE, page.getRecyclerView().getVisibility());

        // Reload asks for page 0 again, and its 2 rows replace the 13 earlier ones, leaving 2 rows
        // plus the status row.
        page.reload();
        page.onDataLoaded(rows(2), false);
        assertEquals(List.of(0, 1, 0), asked);
        assertEquals(3, page.getAdapter().getItemCount());
    }

    @Test
    public void aPullToRefreshDuringARequestIsAnsweredOnceByASynchronousListener() {
        AppContext.init(RuntimeEnvironment.getApplication());
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        FrameLayout parent = new FrameLayout(screen);
        RefreshListPage page = ViewComponent.createAndAddView(RefreshListPage.class, parent, true, screen.getActivityDelegate());
        List<Integer> asked = new ArrayList<>();
        // A one-element array lets the lambda read a flag that the test flips after the first
        // request, because captured locals must be effectively final.
        boolean[] answerAtOnce = {false};
        page.setPageSize(10);
        page.setLoadListener((pageIndex, pageSize) -> {
            asked.add(pageIndex);
            if (answerAtOnce[0]) {
                page.onDataLoaded(rows(2), false);
            }
        });

        // The first request for page 0 stays unanswered, so the refresh below begins while it is
        // pending.
        page.loadNextPage();
        answerAtOnce[0] = true;
        // From here on, the listener answers inside its own call, so the refresh's request is
        // answered before onRefreshBegin returns.
        page.onRefreshBegin(null);
        // Without the mend the late answer re-asks page 0 with the refresh still pending, and the
        // synchronous answer recurses until StackOverflowError.
        page.onDataLoaded(rows(10), true);

        // Exactly two requests are expected: the initial one and the refresh's. The late 10-row
        // answer to the first request must not cause a third.
        assertEquals(List.of(0, 0), asked);
        // the refreshed page's 2 rows before the status row
        assertEquals(3, page.getAdapter().getItemCount());
    }

    @Test
    public void anAnswerArrivingAfterTheScreenClosedIsIgnored() {
        AppContext.init(RuntimeEnvironment.getApplication());
        ActivityController<TestScreen> controller = Robolectric.buildActivity(TestScreen.class).setup();
        TestScreen screen = controller.get();
        FrameLayout parent = new FrameLayout(screen);
        RefreshListPage page = ViewComponent.createAndAddView(RefreshListPage.class, parent, true, screen.getActivityDelegate());
        // The listener never answers, so the request for page 0 stays pending.
        page.setLoadListener((pageIndex, pageSize) -> { });
        page.loadNextPage();
        // The screen is destroyed while the request is pending. The answer below comes afterwards,
        // and the test passes only if that call returns normally.
        controller.destroy();

        // Without the mend this throws a NullPointerException: the closed screen released the adapter.
        page.onDataLoaded(rows(10), true);
    }
}
