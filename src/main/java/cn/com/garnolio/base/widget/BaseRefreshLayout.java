/*
 * Refresh container built on PtrFrameLayout. Once XML inflation finishes it calls setupRefresh,
 * whose body is empty.
 */
package cn.com.garnolio.base.widget;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class BaseRefreshLayout extends PtrFrameLayout {

    public BaseRefreshLayout(Context context) {
        super(context);
    }

    public BaseRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only for instances inflated from XML, so an instance built in code
        // never reaches setupRefresh.
        setupRefresh();
    }

    private void setupRefresh() {

    }
}
