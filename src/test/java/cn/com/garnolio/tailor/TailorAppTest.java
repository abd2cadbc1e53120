/*
 * Checks what TailorApp.onCreate sets up, using the application Robolectric creates for the test.
 * In the main process that means debug mode, the network and video event receivers, remote config
 * defaults and a route to the help screen. When the process list names a different process, only
 * the video event receiver is expected. receivers lists the classes of all registered receivers in
 * registration order.
 */
package cn.com.garnolio.tailor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import app.router.core.Router;
import app.util.AppContext;
import app.util.RemoteConfigHelper;
import app.video.VideoEventReceiver;
import cn.com.garnolio.tailor.setting.HelpAndGuideActicity;
import y5.NetworkChangeReceiver;

/** App start: the main process gets the network receiver, debug mode and routes; others only the bridge receiver. */
@RunWith(RobolectricTestRunner.class)
public class TailorAppTest {

    private static List<Class<?>> receivers(TailorApp app) {
        List<Class<?>> list = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            list.add(w.getBroadcastReceiver().getClass());
        }
        return list;
    }

    @Test
    public void mainProcessSetsUpDebugModeReceiversRoutesAndDefaults() {
        TailorApp app = (TailorApp) RuntimeEnvironment.getApplication();

        assertTrue(AppContext.isDebugMode());
        List<Class<?>> registered = receivers(app);
        assertTrue(registered.contains(NetworkChangeReceiver.class));
        assertTrue(registered.contains(VideoEventReceiver.class));
        assertTrue(shadowOf(app).hasReceiverForIntent(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // The help video list comes back as JSON text, and finding one known video_id entry is
        // taken as proof that the defaults are in place.
        assertTrue(RemoteConfigHelper.getInstance().getString("help_video_list").contains("\"video_id\":\"tLr0TrimCut\""));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // navigate must return true for the route, and the activity it starts is recorded by the
        // shadow for the class check below.
        assertTrue(Router.getInstance().navigate(activity, "/act/guide"));
        assertEquals(HelpAndGuideActicity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherProcessRegistersOnlyTheEventBridge() {
        TailorApp app = (TailorApp) RuntimeEnvironment.getApplication();
        // The only running process has the current pid but a name other than the package name, so
        // a second onCreate sees itself outside the main process.
        ActivityManager.RunningAppProcessInfo remote = new ActivityManager.RunningAppProcessInfo();
        remote.processName = "cn.com.garnolio.tailor:remote";
        remote.pid = Process.myPid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(remote));
        // Debug mode is cleared first, so the assertion shows that onCreate did not turn it on
        // again.
        AppContext.setDebugMode(false);
        // Receivers from the application's first onCreate stay registered, so only those added
        // after this count are examined.
        int before = receivers(app).size();

        app.onCreate();

        assertFalse(AppContext.isDebugMode());
        List<Class<?>> added = receivers(app).subList(before, receivers(app).size());
        assertTrue(added.contains(VideoEventReceiver.class));
        assertFalse(added.contains(NetworkChangeReceiver.class));
    }
}
