package app.base;

import app.res.ids.LayoutIds;

/** The smallest BaseActivity: an empty layout, no views of its own. */
public class TestScreen extends BaseActivity {
    @Override
    public void initData() {
    }

    @Override
    protected void initView() {
    }

    @Override
    protected boolean useLocaleWrapper() { return Boolean.getBoolean("noWrap") ? false : true; }

    @Override
    public int getLayoutId() {
        return LayoutIds.activity_ad_tran;
    }
}
