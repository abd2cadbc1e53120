/*
 * Adds a theme row to a settings list with light, dark or follow-system choices. A static table
 * links each menu item id to an AppCompatDelegate night-mode constant, and the stored mode is
 * turned back into a menu id to choose both the row label and the highlighted menu entry. Choosing
 * an entry stores the mode in night_mode_preferences, updates the label and applies it app-wide
 * through setDefaultNightMode.
 */
package app.ui.setting;

import android.content.SharedPreferences;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;

import cn.com.garnolio.tailor.R;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.util.AppContext;
import app.util.MenuUtil;
import app.panel.BasePanel;
import widget.SettingItemView;

@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
public class ThemeItem extends BasePanel {

    // The three night-mode values are distinct, so findThemeId maps each back to a single menu id.
    private static final SparseIntArray themeMap = new SparseIntArray();
    private SettingItemView itemView;

    static {
        themeMap.append(R.id.theme_light, AppCompatDelegate.MODE_NIGHT_NO);
        themeMap.append(R.id.theme_dark, AppCompatDelegate.MODE_NIGHT_YES);
        themeMap.append(R.id.theme_default, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private int findThemeId(int theme) {
        int idx = themeMap.indexOfValue(theme);
        return themeMap.keyAt(idx);
    }

    private int getNightModeValue(int id) {
        // An id not in the table falls back to MODE_NIGHT_FOLLOW_SYSTEM.
        return themeMap.get(id, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private int mapNightModeToLabel(int night_mode) {
        int labelStrId;
        // E.g. MODE_NIGHT_YES resolves to R.id.theme_dark and the dark label; follow-system lands
        // in default and shows the system label.
        switch (toThemeId(night_mode)) {
            case R.id.theme_light:
                labelStrId = R.string.ta_setting_theme_light;
                break;

            case R.id.theme_dark:
                labelStrId = R.string.ta_setting_theme_dark;
                break;

            default:
                labelStrId = R.string.ta_setting_system;
                break;
        }

        return labelStrId;
    }

    private int toThemeId(int theme) {
        return findThemeId(theme);
    }

    private int readNightMode() {
        final String PRE_NAME = "night_mode_preferences";
        final String PRE_KEY = "night_mode";

        SharedPreferences preferences = AppContext.getPrefs(PRE_NAME);

        int theme = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        // With nothing stored, the mode is MODE_NIGHT_FOLLOW_SYSTEM.
        return preferences.getInt(PRE_KEY, theme);
    }

    private void writeNightMode(int theme) {
        final String PRE_NAME = "night_mode_preferences";
        final String PRE_KEY = "night_mode";

        // Uses the same file and key as readNightMode; commit writes synchronously, before the
        // mode is applied.
        AppContext.getPrefs(PRE_NAME)
                .edit()
                .putInt(PRE_KEY, theme)
                .commit();
    }

    public ThemeItem(ActivityDelegate activity, ViewGroup parent) {
        super(activity);

        itemView = ViewComponent.createAndAddView(SettingItemView.class, parent, true, activity);
        itemView.setTitle(R.string.ta_setting_theme)
                .setValueRes(mapNightModeToLabel(readNightMode()))
                .setOnItemClickListener(new SettingItemView.OnItemClickListener() {
                    @Override
                    public void onClick(View rootView) {
                        View anchorView = itemView.getAnchorView();
                        MenuUtil.showHighlightedPopupMenu(anchorView, R.menu.ta_choose_theme_menu, toThemeId(readNightMode()), new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int night_mode = getNightModeValue(item.getItemId());
                                writeNightMode(night_mode);
                                itemView.setValueRes(mapNightModeToLabel(night_mode));
                                // Applies the mode to the whole app; readNightMode reads the
                                // stored value back the next time this row is built.
                                AppCompatDelegate.setDefaultNightMode(night_mode);

                                return false;
                            }
                        });
                    }
                });

    }
}
