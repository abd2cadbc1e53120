/*
 * Decides where an app start goes: if AppSession.handleIntent takes the launch intent, or a
 * session is already logged in, the splash just closes; otherwise it opens MainActivity and then
 * closes, so the splash never stays in the back stack.
 */
package cn.com.garnolio.tailor.splash;

import android.os.Bundle;

import app.base.BaseActivity;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.home.MainActivity;

import app.session.AppSession;

//启动画面
public class SplashActivity extends BaseActivity {
    @Override
    public void initData() {

    }

    @Override
    protected void initView() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_splash_act;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppSession.handleIntent(getIntent(), this)) {
            finish();
            return;
        }
        if (AppSession.getInstance().isLoggedIn()) {
            finish();
            return;
        }
        MainActivity.launch(this);
        finish();
    }

}
