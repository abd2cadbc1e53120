/*
 * Adds a read-only settings row that shows a fixed version string.
 */
package app.ui.setting;

import android.view.ViewGroup;

import cn.com.garnolio.tailor.R;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.panel.BasePanel;
import widget.SettingItemView;

public class VersionItem extends BasePanel {

    private SettingItemView itemView;

    public VersionItem(ActivityDelegate activity, ViewGroup parent) {
        super(activity);

        itemView = ViewComponent.createAndAddView(SettingItemView.class, parent, true, activity);
        // The text is a literal and no click handler is set, so the row only displays it.
        itemView.setTitle(R.string.ta_setting_version)
                .setValueText("2.5.0720-release");
    }
}
