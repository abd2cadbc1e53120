package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import app.base.TestScreen;
import app.router.core.Router;
import app.util.AppContext;
import cn.com.garnolio.common.push.model.FcmMsgData;
import cn.com.garnolio.tailor.R;

/** A push route reaches its Router handler, at once or once the main screen is up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushRouteTest {
    private final List<String> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        AppSession.init();
        AppSession.getInstance().configure(new AppSession.Builder()
                .setMainActivityName(TestScreen.class.getName())
                .setSplashActivityName(Activity.class.getName())
                .setIconRes(R.mipmap.ic_launcher));
        app.registerActivityLifecycleCallbacks(AppSession.getInstance());
        Router.getInstance().register("/clip/:clip_id", (activity, request) -> {
            opened.add(request.getParam("clip_id") + " from " + request.getParam("src") + " " + request.getParam("q"));
            return true;
        });
    }

    @Test
    public void routeWaitsForTheMainScreenThenOpensWithPathAndQueryValues() {
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        Intent push = new Intent().putExtra(AppSession.EXTRA_ROUTE, "/clip/42?src=push&q=a%20b");

        assertFalse(AppSession.getInstance().isLoggedIn());
        assertFalse(AppSession.handleIntent(push, splash));
        assertTrue(opened.isEmpty());

        TestScreen main = Robolectric.buildActivity(TestScreen.class).setup().get();
        assertTrue(AppSession.getInstance().isLoggedIn());
        AppSession.getInstance().start(main);
        assertEquals(List.of("42 from push a%20b"), opened);

        // With the main screen alive the splash hands the route over and closes.
        assertTrue(AppSession.handleIntent(new Intent().putExtra(AppSession.EXTRA_ROUTE, "/clip/7"), splash));
        assertEquals("7 from null null", opened.get(1));
        assertFalse(Router.getInstance().navigate(main, "/nowhere/7"));
    }

    @Test
    public void pushMessageIsShownAndOpensTheSplashWithItsRoute() {
        FcmMsgData msg = new FcmMsgData();
        msg.setTitle("New guide");
        msg.setBody("See how to cut a video");
        msg.setRoute("/clip/9");

        AppSession.handlePushMessage(msg);

        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("New guide", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), open.getComponent().getClassName());
        assertEquals("/clip/9", open.getStringExtra(AppSession.EXTRA_ROUTE));
    }
}
