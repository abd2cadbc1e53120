/*
 * Drives a minimal BaseActivity through Robolectric to check two joins of its ActivityDelegate.
 * The first test adds a state-listener plugin and an anonymous BasePanel, walks the activity from
 * pause to destroy, and checks what each saw and in which order. The second builds the language
 * settings row, stores English in the language prefs, reloads the locale table and idles the main
 * looper until the row's text follows.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.lifecycle.ActivityStateListener;
import app.locale.LocaleManager;
import app.panel.BasePanel;
import app.ui.setting.LanguageItem;
import app.util.AppContext;
import cn.com.garnolio.tailor.R;

/** Lifecycle and language joins of BaseActivity / ActivityDelegate (WIRING §5). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameworkLifecycleTest {

    @Before
    public void setUp() {
        // Runs before each test, so AppContext points at this test's application before any screen
        // is built.
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pluginsGetTheLifecycleAndPanelsAreReleasedWithTheActivity() {
        ActivityController<TestScreen> controller = Robolectric.buildActivity(TestScreen.class).setup();
        ActivityDelegate delegate = controller.get().getActivityDelegate();
        List<String> calls = new ArrayList<>();
        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // This value is read back from the bundle given to saveInstanceState, which shows
                // that plugins write into the activity's own outState.
                outState.putString("trim", "1000-5000");
                calls.add("save");
                return false;
            }

            @Override
            public void onStop(Activity activity) {
                calls.add("stop");
            }

            @Override
            public void onDestroy(Activity activity) {
                calls.add("destroy");
            }
        });
        // The panel is built with the delegate and never stored; seeing its onDestroy in the calls
        // shows that the delegate keeps it and releases it when the activity is destroyed.
        new BasePanel(delegate) {
            @Override
            public void onDestroy() {
                calls.add("panel released");
            }
        };

        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();

        assertEquals("1000-5000", saved.getString("trim"));
        // The panel is released after stop but before the plugin's destroy callback.
        assertEquals(List.of("save", "stop", "panel released", "destroy"), calls);
    }

    @Test
    public void aLoadedLocaleTableReappliesTextsOfTheLiveScreen() throws Exception {
        ActivityController<TestScreen> controller = Robolectric.buildActivity(TestScreen.class).setup();
        TestScreen screen = controller.get();
        FrameLayout parent = new FrameLayout(screen);
        new LanguageItem(screen.getActivityDelegate(), parent);
        TextView value = parent.findViewById(R.id.tvSettingValue);
        // Before any language is stored, the row shows the follow-system label.
        assertEquals("Follow system", value.getText().toString());

        // The user picks English; the settings row follows once the locale table is reloaded.
        AppContext.getPrefs("SP_LANGUAGE").edit().putString("language", "English").putString("language_code", "en").commit();
        // commit, not apply, writes the prefs synchronously, so the re-initialized LocaleManager
        // sees English.
        LocaleManager.INSTANCE.init(new LocaleManager.Config(RuntimeEnvironment.getApplication()));
        LocaleManager.INSTANCE.loadAssetsAsync(screen.getAssets(), "locale/en");
        // Polls at most 200 times, 10 ms apart (about 2 s), idling the main looper each round so
        // that texts reapplied there take effect; it stops as soon as the row reads English.
        for (int i = 0; i < 200 && !"English".contentEquals(value.getText()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("row shows " + value.getText(), "English".contentEquals(value.getText()));
    }
}
