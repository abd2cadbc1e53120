/*
 * Shows a single URL in a WebView and copies each page's title into the title bar. Callers pass
 * the address through start, which stores it under the ARG_URL extra. initView binds the WebView,
 * the title bar and the title listener, and initData then reads the extra and loads the page.
 */
package cn.com.garnolio.common.web;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.base.BaseActivity;

import cn.com.garnolio.common.widget.TitleBarView;
import cn.com.garnolio.tailor.R;

public class WebViewActivity extends BaseActivity {
    private String url;
    private WebView webView;
    private TitleBarView mTitleBarView;

    /**
     * @param act     activity context
     * @param urlPath url address
     */
    public static void start(Activity act, String urlPath) {
        final Intent intent = new Intent(act, WebViewActivity.class);
        intent.putExtra("ARG_URL", urlPath);
        act.startActivity(intent);
    }

    @Override
    public void initData() {
        // This needs initView to have run first, because webView is assigned there; a missing or
        // empty URL leaves the WebView blank.
        url = getIntent().getStringExtra("ARG_URL");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Shows the page title in the title bar.
     */
    private void initWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Runs each time the WebView reports a page title, so the bar follows navigation
                // to new pages.
                super.onReceivedTitle(view, title);
                TitleBarView titleBarView = mTitleBarView;
                titleBarView.setTitle(title);
            }
        });
    }

    @Override
    protected void initView() {
        webView = findViewById(R.id.webview);

        mTitleBarView = findViewById(R.id.cardAppbar);
        initWebChromeClient();
    }

    @Override
    public int getLayoutId() {
        return R.layout.com_act_webview;
    }
}
