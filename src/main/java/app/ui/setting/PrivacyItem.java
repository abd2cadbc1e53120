/*
 * Adds a privacy row to a settings list; tapping it opens a web view activity on a privacy policy
 * page bundled in the app's assets.
 */
package app.ui.setting;

import android.view.View;
import android.view.ViewGroup;

import cn.com.garnolio.common.web.WebViewActivity;
import cn.com.garnolio.tailor.R;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.panel.BasePanel;
import widget.SettingItemView;

public class PrivacyItem extends BasePanel {

    private SettingItemView itemView;

    public PrivacyItem(ActivityDelegate activity, ViewGroup parent) {
        super(activity);

        itemView = ViewComponent.createAndAddView(SettingItemView.class, parent, true, activity);
        itemView.setTitle(R.string.ta_setting_privacy)
                .setOnItemClickListener(new SettingItemView.OnItemClickListener() {
                    @Override
                    public void onClick(View rootView) {
                        // The address points into the packaged asset folder and is read as a local
                        // file, and the activity comes from delegate at click time.
                        WebViewActivity.start(delegate.getActivity(), "file:///android_asset/html/privacy_policy.html");
                    }
                });
    }
}
