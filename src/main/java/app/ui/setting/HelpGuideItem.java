/*
 * Adds a help-and-guide row to a settings list; tapping it starts the help screen from the host
 * activity.
 */
package app.ui.setting;

import android.view.View;
import android.view.ViewGroup;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.setting.HelpAndGuideActicity;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.panel.BasePanel;
import widget.SettingItemView;

public class HelpGuideItem extends BasePanel {

    private SettingItemView itemView;

    public HelpGuideItem(ActivityDelegate activity, ViewGroup parent) {
        super(activity);

        itemView = ViewComponent.createAndAddView(SettingItemView.class, parent, true, activity);
        itemView.setTitle(R.string.ta_help_guide)
                .setOnItemClickListener(new SettingItemView.OnItemClickListener() {
                    @Override
                    public void onClick(View rootView) {
                        // The activity is read through delegate at click time rather than held in
                        // a field of this class.
                        HelpAndGuideActicity.start(delegate.getActivity());
                    }
                });
    }
}
