/*
 * Builds a themed Context whose inflation goes through ViewPump and whose resources are wrapped in
 * ResourcesWrapper.
 */
package app.locale;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import app.res.ids.StyleResIds;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ThemeContextFactory {
    // 使用 volatile 保证多线程可见性
    public static volatile int themeResId = StyleResIds.resId;

    public static ContextThemeWrapper createThemedContext(ViewPump config, Context base) {
        ViewPump.init(config);
        Context configContext = ViewPumpContextWrapper.wrap(base);

        // themeResId is read once here, so changing it affects only contexts created later;
        // getResources returns a new wrapper on each call.
        return new ContextThemeWrapper(configContext, themeResId) {
            @Override
            public Resources getResources() {
                return new ResourcesWrapper(super.getResources());
            }
        };
    }
}
