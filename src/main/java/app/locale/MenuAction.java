/*
 * Re-applies localized titles to a MenuBuilder through MenuUtil when the host reports a language
 * change; the constructor adds the action as a listener on the host, so creating it is enough.
 */
package app.locale;

import android.annotation.SuppressLint;

import androidx.appcompat.view.menu.MenuBuilder;

import app.base.ActivityDelegate;
import app.util.MenuUtil;

import java.util.Objects;

@SuppressLint("RestrictedApi")
public class MenuAction extends BaseAction {

    /**
     * Holds the titleId given to the constructor.
     */
    protected int menuId;
    private MenuBuilder menu;

    public MenuAction(ActivityDelegate host, MenuBuilder menu, int titleId) {
        super(host);
        this.menuId = titleId;
        this.menu = menu;
        host.addLanguageListener(this);
    }

    @Override
    public void perform() {
        MenuUtil.setMenuTitles(this.host.getActivity(), menu, menuId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MenuAction that = (MenuAction) o;
        // Both equals and hashCode use menuId and menu, so they stay consistent with each other.
        return menuId == that.menuId && Objects.equals(menu, that.menu);
    }

    @Override
    public int hashCode() {
        return Objects.hash(menuId, menu);
    }
}
