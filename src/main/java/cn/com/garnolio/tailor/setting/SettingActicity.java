/*
 * Builds the settings screen from a fixed sequence of setting items plus a native ad. initView
 * looks up the container, the title bar and the ad template. initData then titles the screen,
 * creates each item against the toolRoot container, and binds the ad. The ad is released again in
 * releaseResources.
 */
package cn.com.garnolio.tailor.setting;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.setting.FeedbackItem;
import app.ui.setting.HelpGuideItem;
import app.ui.setting.LanguageItem;
import app.ui.setting.OrientationItem;
import app.ui.setting.PrivacyItem;
import app.ui.setting.ShareItem;
import app.ui.setting.ThemeItem;
import app.ui.setting.VersionItem;

import app.base.BaseActivity;
import app.util.AppContext;

import ads.AdManager;

import cn.com.garnolio.common.widget.TitleBarView;
import cn.com.garnolio.tailor.R;

import com.google.android.ads.nativetemplates.TemplateView;

public class SettingActicity extends BaseActivity {

    private LinearLayout toolRoot;
    private TitleBarView titleBar;
    private TemplateView adTemplate;

    public static void start(Activity activity) {
        Intent it = new Intent(activity, SettingActicity.class);
        activity.startActivity(it);
    }

    @Override
    public void initData() {
        titleBar.setTitle(R.string.ta_setting);
        // Each item receives the delegate and toolRoot, and the new instance is not stored.
        // Whatever an item contributes to the screen is done in its constructor.
        new OrientationItem(delegate, toolRoot);
        new ThemeItem(delegate, toolRoot);
        new LanguageItem(delegate, toolRoot);
        new HelpGuideItem(delegate, toolRoot);
        new ShareItem(delegate, toolRoot);
        new FeedbackItem(delegate, toolRoot);
        new PrivacyItem(delegate, toolRoot);
        new VersionItem(delegate, toolRoot);

        // In landscape the ad template is limited to half of its constraint width, as on the help
        // screen.
        if (!AppContext.isPortrait()) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adTemplate.getLayoutParams();
            params.matchConstraintPercentWidth = 0.5f;
            adTemplate.setLayoutParams(params);
        }
        AdManager.getInstance().bindView(adTemplate);
    }

    @Override
    protected void initView() {
        toolRoot = rootView.findViewById(R.id.toolRoot);
        titleBar = findViewById(R.id.cardAppbar);
        adTemplate = findViewById(R.id.adTemplate);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_setting;
    }

    @Override
    protected boolean useLocaleWrapper() {
        return true;
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        AdManager.getInstance().cancelView(adTemplate);
    }
}
