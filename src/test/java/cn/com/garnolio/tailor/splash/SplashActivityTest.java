/*
 * Checks the splash screen's two paths. On a cold start it starts MainActivity and finishes. When
 * the session counts a live home screen, a route carried in the launching intent is dispatched
 * through Router, the splash finishes and no activity is started. The @Before resets the session's
 * private live count by reflection, so earlier tests in the same JVM cannot make a cold start look
 * warm.
 */
package cn.com.garnolio.tailor.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.base.TestScreen;
import app.router.core.Router;
import app.session.AppSession;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.home.MainActivity;

/** The splash opens the home screen on a cold start; with home alive it only hands a push route over. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Home screens of earlier tests in this JVM were never destroyed; the session still counts them. */
    @Before
    public void forgetEarlierHomeScreens() throws Exception {
        Field alive = AppSession.class.getDeclaredField("mainAliveCount");
        alive.setAccessible(true);
        // Zero live home screens is the cold-start state the first test relies on.
        alive.setInt(AppSession.getInstance(), 0);
    }

    @Test
    public void coldStartOpensHomeAndCloses() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withHomeAliveAPushRouteIsFollowedWithoutASecondHome() {
        List<String> opened = new ArrayList<>();
        // The ":id" segment becomes a parameter, so "/splash-clip/5" makes the handler record "5".
        Router.getInstance().register("/splash-clip/:id", (activity, request) -> opened.add(request.getParam("id")));
        // Names TestScreen as the main activity, so the TestScreen built next is the home screen
        // the splash finds alive.
        AppSession.getInstance().configure(new AppSession.Builder()
                .setMainActivityName(TestScreen.class.getName())
                .setSplashActivityName(SplashActivity.class.getName())
                .setIconRes(R.mipmap.ic_launcher));
        ActivityController<TestScreen> home = Robolectric.buildActivity(TestScreen.class).setup();

        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra(AppSession.EXTRA_ROUTE, "/splash-clip/5");
        // The route extra makes the splash dispatch it instead of opening home.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();

        assertEquals(List.of("5"), opened);
        assertTrue(splash.isFinishing());
        // Null means no second home screen was started.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Destroyed so this home screen does not stay counted as alive.
        home.destroy();
    }
}
