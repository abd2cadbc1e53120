/*
 * Drives each of the settings screen's eight rows through its popup menu or a click, and checks
 * the saved preference, the started intent or the row text. The night-mode change recreates open
 * activities, so the first test makes it last, after forgetOtherScreens has cut AppCompat's static
 * delegate list down to this screen and the home screen. The second test sets LocaleManager up
 * again for the current application and switches languages, waiting for titles that only change
 * once the locale table loaded off the main thread is posted back. tearDown restores the system
 * night mode and English so later tests start from the defaults.
 */
package cn.com.garnolio.tailor.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.base.PopupMenus;
import app.locale.LocaleManager;
import app.util.AppContext;
import cn.com.garnolio.common.web.WebViewActivity;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.home.MainActivity;

/** Settings: eight rows in order; each row does its job (saved choice, started screen or intent, language, theme). */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        LocaleManager.setCurrentLocale("locale/en");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static void forgetOtherScreens(SettingActicity screen, MainActivity home) throws Exception {
        // AppCompatDelegate keeps weak references to the delegates of live activities in this
        // private static collection. removeIf keeps only the two given screens and also drops
        // cleared references, whose get() returns null.
        Field field = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        field.setAccessible(true);
        ((Collection<WeakReference<AppCompatDelegate>>) field.get(null))
                .removeIf(ref -> ref.get() != screen.getDelegate() && ref.get() != home.getDelegate());
    }

    private static int background(Activity screen) {
        // Red channel of the window background: below 0x80 is read as dark. This only works while
        // the background is a ColorDrawable; any other drawable fails the cast.
        return Color.red(((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor());
    }

    /** The locale table loads on LocaleManager's own thread; the texts change once it is posted back. */
    private static void waitForTitle(View row, String title) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round; the
        // final assertion reports the last title seen.
        for (int i = 0; i < 500 && !title.equals(text(row, R.id.tvSettingTitle)); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        assertEquals(title, text(row, R.id.tvSettingTitle));
    }

    @Test
    public void rowsSaveChoicesAndOpenTheirScreens() throws Exception {
        // The home screen is built first so it is alive when night mode changes, and its
        // background is checked at the end.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingActicity> settings = Robolectric.buildActivity(SettingActicity.class).setup();
        SettingActicity screen = settings.get();
        ViewGroup rows = screen.findViewById(R.id.toolRoot);
        assertEquals(8, rows.getChildCount());

        // Row 0 picks the orientation; landscape is stored as SCREEN_ORIENTATION_USER_LANDSCAPE,
        // and the row shows its label.
        PopupMenus.pick(rows.getChildAt(0), R.id.ori_land);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
                AppContext.getPrefs("sp_orientation").getInt("orientation", -1));
        assertEquals(AppContext.getString(R.string.ta_setting_orientation_land), text(rows.getChildAt(0), R.id.tvSettingValue));

        ListView languages = PopupMenus.open(rows.getChildAt(2));
        // Position and id 1 is the English entry, which saves the code "en".
        languages.performItemClick(null, 1, 1);
        idle();
        assertEquals("en", AppContext.getPrefs("SP_LANGUAGE").getString("language_code", null));

        rows.getChildAt(3).performClick();
        assertEquals(HelpAndGuideActicity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        rows.getChildAt(4).performClick();
        // The share row starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=cn.com.garnolio.tailor"));

        rows.getChildAt(5).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        rows.getChildAt(6).performClick();
        Intent privacy = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("file:///android_asset/html/privacy_policy.html", privacy.getStringExtra("ARG_URL"));
        // Reads the asset as well, so the test fails if the page the row points at is missing from
        // the assets.
        assertTrue(new String(screen.getAssets().open("html/privacy_policy.html").readAllBytes()).contains("<h1>Privacy policy</h1>"));

        // Row 7 shows the app's version name.
        assertEquals("2.5.0720-release", text(rows.getChildAt(7), R.id.tvSettingValue));

        // Last: the night mode change recreates the open screens dark. Screens of earlier tests in this
        // JVM were never destroyed; AppCompat would recreate them too, on their dead windows.
        forgetOtherScreens(screen, home.get());
        // Picking the dark theme stores MODE_NIGHT_YES and recreates the remaining screens.
        PopupMenus.pick(rows.getChildAt(1), R.id.theme_dark);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES,
                AppContext.getPrefs("night_mode_preferences").getInt("night_mode", -1));
        // Fetched again because the recreated screen has new views.
        rows = settings.get().findViewById(R.id.toolRoot);
        // Both screens now have dark backgrounds, and the row title text is light (red above
        // 0x80).
        assertTrue(background(settings.get()) < 0x80 && background(home.get()) < 0x80);
        assertTrue(Color.red(((TextView) rows.getChildAt(1).findViewById(R.id.tvSettingTitle)).getCurrentTextColor()) > 0x80);
    }

    @Test
    public void aSecondLanguageRetitlesTheOpenScreensAndEnglishBringsThemBack() throws Exception {
        // LocaleManager initialises once per JVM: subscribe it to this test's application again.
        Field initialized = LocaleManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Clearing the private flag lets init run again and subscribe the manager to this test's
        // application.
        initialized.set(null, false);
        LocaleManager.INSTANCE.init(new LocaleManager.Config(RuntimeEnvironment.getApplication()));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = home.findViewById(R.id.navView);
        TabLayout transferTabs = home.findViewById(R.id.tablayout);
        SettingActicity screen = Robolectric.buildActivity(SettingActicity.class).setup().get();
        ViewGroup rows = screen.findViewById(R.id.toolRoot);
        // Each label change subscribes the row's value again; the latest one must be the one replayed.
        for (int i = 0; i < 6; i++) {
            // Picks alternate landscape and portrait; i = 5 is odd, so the last pick is portrait,
            // which is the value that must show after the language change.
            PopupMenus.pick(rows.getChildAt(0), i % 2 == 0 ? R.id.ori_land : R.id.ori_port);
        }

        // Position 2 is the Simplified Chinese entry, as the row value checked below shows.
        PopupMenus.open(rows.getChildAt(2)).performItemClick(null, 2, 2);
        waitForTitle(rows.getChildAt(0), "屏幕方向");
        assertEquals("竖屏", text(rows.getChildAt(0), R.id.tvSettingValue));
        assertEquals("跟随系统", text(rows.getChildAt(1), R.id.tvSettingValue));
        assertEquals("简体中文", text(rows.getChildAt(2), R.id.tvSettingValue));
        // The home screen's nav items and transfer tabs are retitled too, not just the settings
        // screen.
        assertEquals("视频", nav.getMenu().findItem(R.id.navVideo).getTitle().toString());
        assertEquals("剪贴板", transferTabs.getTabAt(1).getText().toString());

        // Landscape is picked before switching back, so the English check also shows that the
        // newest orientation pick is the one displayed.
        PopupMenus.pick(rows.getChildAt(0), R.id.ori_land);
        PopupMenus.open(rows.getChildAt(2)).performItemClick(null, 1, 1);
        waitForTitle(rows.getChildAt(0), "Screen orientation");
        assertEquals("Landscape", text(rows.getChildAt(0), R.id.tvSettingValue));
        assertEquals("English", text(rows.getChildAt(2), R.id.tvSettingValue));
        assertEquals("Video", nav.getMenu().findItem(R.id.navVideo).getTitle().toString());
        assertEquals("Clipboard", transferTabs.getTabAt(1).getText().toString());
    }
}
