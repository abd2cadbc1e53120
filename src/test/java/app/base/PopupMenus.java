package app.base;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import cn.com.garnolio.base.widget.DebouncedClickListener;

/** Opens a screen's popup menu by tapping its anchor and picks items from it, as a tap would. */
public final class PopupMenus {

    private PopupMenus() {
    }

    /**
     * Taps the anchor and returns the list of the popup it opened. A debounced anchor gets the tap
     * past its wall-clock window, so a second tap soon after the first still opens the popup.
     */
    public static ListView open(View anchor) {
        View.OnClickListener click = shadowOf(anchor).getOnClickListener();
        if (click instanceof DebouncedClickListener) {
            ((DebouncedClickListener) click).onDebouncedClick(anchor);
        } else {
            anchor.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return findList(window.getContentView());
    }

    /** Taps the anchor and the popup item with this id. */
    public static void pick(View anchor, int itemId) {
        ListView list = open(anchor);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, itemId);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
