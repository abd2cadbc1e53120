package cn.com.garnolio.tailor;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import cn.com.garnolio.tailor.home.MainActivity;
import cn.com.garnolio.tailor.splash.SplashActivity;

import app.model.Config;

import app.video.VideoEventReceiver;

import app.util.AppContext;
import app.util.RemoteConfigHelper;

import app.locale.LocaleManager;
import app.locale.ThemeContextFactory;

import pb.ServiceConfig;
import pb.ServiceInitializer;

import app.session.AppSession;

import app.base.BaseApplication;

import y5.NetworkChangeReceiver;

import app.config.AppFlags;

import app.router.RouteRegistry;

import ads.AdManager;

import app.startup.AppInit;

/**
 * 裁剪工具应用入口类。
 * <p>基于 BaseApplication，初始化服务、路由、广告和默认参数。</p>
 */
public class TailorApp extends BaseApplication {

    /**
     * 初始化服务。
     * <p>初始化服务配置、远程配置和 Activity 生命周期管理。</p>
     */
    private void initServices() {
        ServiceInitializer.init(this, ServiceConfig.create(this));
        // 远程配置
        RemoteConfigHelper.getInstance().fetchConfig(R.xml.remote_config);
        // Activity 生命周期管理
        initActivityCallbacks();
    }

    /**
     * 设置 Config 默认参数。
     */
    private void applyConfigDefaults() {
        // These static assignments run on every start and overwrite any value Config held before
        // this call.
        Config.maxUploadSize = 35000;
        Config.popupProbability = 0.0f;
        Config.adProbability = 0.01f;
        Config.popupIntervalMillis = 5000;
        Config.popupFrequency = 200;
        Config.notifyIntervalMinutes = 1440;
        Config.showAds = true;
        Config.alignHomeFeed = true;
        Config.loginAfterAd = true;
        Config.maxTasks = 8;
    }

    private void initActivityCallbacks() {
        // Init comes first, then configure, then registration. The main, splash and icon settings
        // are therefore in place before the first lifecycle callback can arrive.
        AppSession.init();//初始化
        AppSession.getInstance().configure(new AppSession.Builder()
                .setMainActivityName(MainActivity.class.getName())
                .setSplashActivityName(SplashActivity.class.getName())
                .setIconRes(R.mipmap.ic_launcher));
        // 注册 Activity 生命周期回调
        registerActivityLifecycleCallbacks(AppSession.getInstance());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the process named after the package runs the full setup, then every process falls
        // through to the steps after the if.
        if (TextUtils.equals(AppContext.getProcessName(), "cn.com.garnolio.tailor")) {
            // The network receiver, debug mode and AdManager are set up only in the main process.
            AppContext.registerReceiver(this, new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // 开启调试模式
            AppContext.setDebugMode(true);
            AppInit.init(this);
            AdManager.getInstance().initialize();
            // 在AdManager 初始化后调用
            AdManager.getInstance().setAdUnitId("ca-app-pub-0000000000000000/0000000001");
            // These IDs are added to AdManager alongside the unit ID set just above.
            AdManager.getInstance().addAdId("ca-app-pub-0000000000000000/0000000002");
            AdManager.getInstance().addAdId("ca-app-pub-0000000000000000/0000000003");
        }
        // This and every step below run in every process, secondary ones included. VideoEventReceiver:
        // the main process answers the send-to-web requests of the others.
        VideoEventReceiver.register(this);
        AppFlags.setEnabled(false);

        initServices();
        // 注册路由
        RouteRegistry.registerRoutes();
        // 设置默认参数
        applyConfigDefaults();

        // 裁剪工具完整主题
        ThemeContextFactory.themeResId = R.style.Theme_Tailor;
        LocaleManager.INSTANCE.init(new LocaleManager.Config(this));
    }
}
