package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import adapter.BaseRecyclerAdapter;
import app.base.TestScreen;
import app.base.ViewTexts;
import app.data.model.BackupFile;
import app.data.model.SelectionResult;
import app.data.model.TempFile;
import app.menu.FileMenuItem;
import app.menu.MenuDialogItem;
import app.task.DownloadManager;
import app.task.TaskRegistry;
import app.util.AppContext;
import app.util.FileUtil;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.server.HttpForgroundService;

/** Tab 2, Wi-Fi transfer (JOBS §4): sub-tabs, server and float switches, clipboard and upload pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TransferTabTest {

    private ActivityController<TestScreen> controller;
    private TestScreen activity;
    private View root;
    private ServerSocket defaultPortHolder;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppContext.init(RuntimeEnvironment.getApplication());
        // On Wi-Fi, so the server switch is enabled.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 23}));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try {
            defaultPortHolder = new ServerSocket(DownloadManager.PORT);
        } catch (Exception ignored) {
        }

        File upload = FileUtil.getAppFile("upload/1700000000000", "from-browser.txt");
        try (FileOutputStream out = new FileOutputStream(upload)) {
            out.write("hi".getBytes());
        }

        controller = Robolectric.buildActivity(TestScreen.class).setup();
        activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FtpToolsFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        root = activity.findViewById(R.id.topRoot).getRootView();
    }

    @After
    public void tearDown() throws Exception {
        DownloadManager.getInstance().stop();
        controller.destroy();
        if (defaultPortHolder != null) {
            defaultPortHolder.close();
        }
    }

    @Test
    public void subTabsSwitchAndTheServerSwitchRunsTheServer() {
        TabLayout tabs = root.findViewById(R.id.tablayout);
        ViewPager2 pager = root.findViewById(R.id.viewpaper);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Clipboard", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());

        MaterialSwitch server = root.findViewById(R.id.smRadio);
        MaterialSwitch floatSwitch = root.findViewById(R.id.floatRadio);
        assertTrue(server.isEnabled());
        server.performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HttpForgroundService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("ARG_MSG", -1));
        assertFalse(floatSwitch.isChecked());

        Robolectric.buildService(HttpForgroundService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DownloadManager.getInstance().isRunning());
        assertTrue(server.isChecked());
        String address = ((TextView) root.findViewById(R.id.tvServer)).getText().toString();
        assertTrue(address, address.startsWith("http://192.168.1.23:"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.drawable.ta_ic_notify_server, shadowOf(notifications).getNotification(10).getSmallIcon().getResId());

        floatSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DownloadManager.getInstance().isFloatRunning());
        assertTrue(floatSwitch.isChecked());
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("ARG_MSG", -1));

        server.performClick();
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("ARG_MSG", -1));
    }

    @Test
    public void stickyRestartWithoutIntentStartsTheServerAgain() {
        HttpForgroundService service = Robolectric.buildService(HttpForgroundService.class).create().get();
        // the system restarts a sticky service with a null intent; without the mend nothing is started
        service.onStartCommand(null, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DownloadManager.getInstance().isRunning());
    }

    @Test
    public void textFromTheBrowserIsListedAndCopied() {
        ((TabLayout) root.findViewById(R.id.tablayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        SelectionResult received = SelectionResult.ofIdAndName(System.currentTimeMillis(), "code 4711");
        TaskRegistry.getInstance().register(received.getValue().first, received.getValue().second);
        EventBus.getDefault().post(received);
        shadowOf(Looper.getMainLooper()).idle();

        BaseRecyclerAdapter adapter = pageAdapter(1);
        assertTrue(adapter.getItem(2) instanceof MenuDialogItem);
        assertEquals("code 4711", ((MenuDialogItem) adapter.getItem(2)).getPair().second);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 4711", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void uploadPageListsUploadedFilesAndNewArrivals() throws Exception {
        BaseRecyclerAdapter adapter = pageAdapter(0);
        assertEquals("from-browser.txt", ((FileMenuItem) adapter.getItem(1)).getFile().getName());

        File arrived = FileUtil.getAppFile("upload/1800000000000", "photo.jpg");
        new FileOutputStream(arrived).close();
        EventBus.getDefault().post(new BackupFile(arrived, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(arrived, ((FileMenuItem) adapter.getItem(1)).getFile());
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void deleteAllUnstartedEmptiesTheDownloadPageAndTheQueue() throws Exception {
        ((TabLayout) root.findViewById(R.id.tablayout)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 1; i <= 3; i++) {
            File file = FileUtil.getAppFile("videoedit", "queued" + i + ".mp4");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[i]);
            }
            assertTrue(DownloadManager.getInstance().enqueue(file));
            EventBus.getDefault().post(new TempFile(file, 1));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        BaseRecyclerAdapter adapter = pageAdapter(2);
        assertEquals(4, adapter.getItemCount());

        RecyclerView list = (RecyclerView) ((RecyclerView) ((ViewPager2) root.findViewById(R.id.viewpaper)).getChildAt(0))
                .findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.listView);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ((View) ViewTexts.find(menu.getWindow().getDecorView(), "Delete all unstarted tasks").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(TaskRegistry.getInstance().getFiles().isEmpty());
        assertEquals(1, adapter.getItemCount());
    }

    private BaseRecyclerAdapter pageAdapter(int page) {
        ViewPager2 pager = root.findViewById(R.id.viewpaper);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        RecyclerView.ViewHolder holder = pages.findViewHolderForAdapterPosition(page);
        assertNotNull(holder);
        RecyclerView list = holder.itemView.findViewById(R.id.listView);
        return (BaseRecyclerAdapter) list.getAdapter();
    }
}
