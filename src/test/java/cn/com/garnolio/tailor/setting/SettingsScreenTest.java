package cn.com.garnolio.tailor.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.base.PopupMenus;
import app.util.AppContext;
import cn.com.garnolio.common.web.WebViewActivity;
import cn.com.garnolio.tailor.R;

/** Settings: eight rows in order; each row does its job (saved choice, started screen or intent). */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static void forgetOtherScreens(SettingActicity screen) throws Exception {
        Field field = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        field.setAccessible(true);
        ((Collection<WeakReference<AppCompatDelegate>>) field.get(null)).removeIf(ref -> ref.get() != screen.getDelegate());
    }

    @Test
    public void rowsSaveChoicesAndOpenTheirScreens() throws Exception {
        SettingActicity screen = Robolectric.buildActivity(SettingActicity.class).setup().get();
        ViewGroup rows = screen.findViewById(R.id.toolRoot);
        assertEquals(8, rows.getChildCount());

        PopupMenus.pick(rows.getChildAt(0), R.id.ori_land);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
                AppContext.getPrefs("sp_orientation").getInt("orientation", -1));
        assertEquals(AppContext.getString(R.string.ta_setting_orientation_land), text(rows.getChildAt(0), R.id.tvSettingValue));

        ListView languages = PopupMenus.open(rows.getChildAt(2));
        languages.performItemClick(null, 1, 1);
        idle();
        assertEquals("en", AppContext.getPrefs("SP_LANGUAGE").getString("language_code", null));

        rows.getChildAt(3).performClick();
        assertEquals(HelpAndGuideActicity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        rows.getChildAt(4).performClick();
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

        assertEquals("2.5.0720-release", text(rows.getChildAt(7), R.id.tvSettingValue));

        // Last: the night mode change recreates the screen. Screens of earlier tests in this JVM were
        // never destroyed; AppCompat would recreate them too, on their dead windows.
        forgetOtherScreens(screen);
        PopupMenus.pick(rows.getChildAt(1), R.id.theme_dark);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES,
                AppContext.getPrefs("night_mode_preferences").getInt("night_mode", -1));
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
