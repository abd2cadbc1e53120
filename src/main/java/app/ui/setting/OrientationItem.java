/*
 * Adds a screen-orientation row to a settings list with portrait, landscape or system choices. A
 * static table links each menu item id to an ActivityInfo orientation constant, and the stored
 * value is turned back into a menu id to pick both the row label and the highlighted menu entry.
 * Choosing an entry stores the constant in sp_orientation, updates the label and posts an
 * OrientationEvent on the default EventBus.
 */
package app.ui.setting;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import cn.com.garnolio.tailor.R;

import app.event.OrientationEvent;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.util.AppContext;
import app.util.MenuUtil;
import app.panel.BasePanel;
import widget.SettingItemView;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
public class OrientationItem extends BasePanel {

    // The three values are distinct, so the reverse lookup by value in findOrientationId yields
    // one id per constant.
    private static final SparseIntArray orientationMap = new SparseIntArray();
    private SettingItemView itemView;

    static {
        orientationMap.append(R.id.ori_port, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        orientationMap.append(R.id.ori_land, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        orientationMap.append(R.id.ori_system, ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private int findOrientationId(int value) {
        int idx = orientationMap.indexOfValue(value);
        return orientationMap.keyAt(idx);
    }

    private int mapIdToValue(int id) {
        // An id not in the table maps to SCREEN_ORIENTATION_USER, the system choice.
        return orientationMap.get(id, ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private int getOrientationLabel(int orientation) {
        // E.g. a stored SCREEN_ORIENTATION_USER_LANDSCAPE becomes R.id.ori_land and then the
        // landscape label.
        int mode_id = toOrientationId(orientation);
        int labelStrId;
        switch (mode_id) {
            case R.id.ori_land:
                labelStrId = R.string.ta_setting_orientation_land;
                break;

            case R.id.ori_port:
                labelStrId = R.string.ta_setting_orientation_port;
                break;

            case R.id.ori_system:
            default:
                labelStrId = R.string.ta_setting_system;
                break;
        }

        return labelStrId;
    }

    private int toOrientationId(int value) {
        return findOrientationId(value);
    }

    private int readOrientation() {
        SharedPreferences sharedPreferences = AppContext.getPrefs("sp_orientation");

        // With nothing stored, the value is SCREEN_ORIENTATION_USER, which shows as the system
        // label.
        int ori = sharedPreferences.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_USER);
        return ori;
    }

    private void writeOrientation(int orientation) {
        // commit writes synchronously on the calling thread, so the value is on disk before the
        // event is posted.
        AppContext.getPrefs("sp_orientation")
                .edit()
                .putInt("orientation", orientation)
                .commit();
    }

    public OrientationItem(ActivityDelegate activity, ViewGroup parent) {
        super(activity);

        itemView = ViewComponent.createAndAddView(SettingItemView.class, parent, true, activity);
        itemView.setTitle(R.string.ta_setting_orientation)
                .setValueRes(getOrientationLabel(readOrientation()))
                .setOnItemClickListener(new SettingItemView.OnItemClickListener() {
                    @Override
                    public void onClick(View rootView) {
                        View anchorView = itemView.getAnchorView();
                        // The menu receives the id of the stored choice, read fresh from
                        // preferences on every tap.
                        MenuUtil.showHighlightedPopupMenu(anchorView, R.menu.ta_choose_orientation_menu, toOrientationId(readOrientation()), new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int ori = mapIdToValue(item.getItemId());
                                writeOrientation(ori);
                                itemView.setValueRes(getOrientationLabel(ori));
                                // Subscribers on the default EventBus receive the new constant;
                                // this class does not change the activity's orientation itself.
                                EventBus.getDefault().post(new OrientationEvent(ori));

                                return false;
                            }
                        });
                    }
                });

    }
}
