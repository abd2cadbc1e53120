/*
 * Adds a share row to a settings list; tapping it offers a plain-text message to other apps
 * through the system chooser.
 */
package app.ui.setting;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.com.garnolio.tailor.R;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.util.AppContext;
import app.panel.BasePanel;
import widget.SettingItemView;

public class ShareItem extends BasePanel {

    private SettingItemView itemView;

    public ShareItem(ActivityDelegate activity, ViewGroup parent) {
        super(activity);

        itemView = ViewComponent.createAndAddView(SettingItemView.class, parent, true, activity);
        itemView.setTitle(R.string.ta_setting_share)
                .setOnItemClickListener(new SettingItemView.OnItemClickListener() {
                    @Override
                    public void onClick(View rootView) {
                        // The text is the localized share message followed by a space and a fixed
                        // store page link.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, AppContext.getString(R.string.ta_setting_share_content) + " https://play.google.com/store/apps/details?id=cn.com.garnolio.tailor");
                        intent.setType("text/plain");
                        // The NEW_TASK flag is set on the inner send intent, not on the chooser,
                        // and the chooser's title reuses the row's share title string.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        delegate.getActivity().startActivity(Intent.createChooser(intent, AppContext.getString(R.string.ta_setting_share)));
                    }
                });
    }
}
