/*
 * Process-wide static holder for the Application, its wrapped Resources, a main-thread Handler and
 * an asset text cache, plus helpers for screen metrics, preferences, receivers, version checks and
 * finding a view's host BaseActivity. init must run first, because nearly every method reads the
 * fields it sets. Inside init, computeLargeScreen and the night-mode setup depend on resources
 * already being assigned. Shader sources come from assets through readAssetText: as plain text in
 * glsl mode, or otherwise passed through SecureUtil.decryptData.
 */
package app.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import app.base.ActivityDelegate;
import app.base.BaseActivity;
import app.locale.ResourcesWrapper;

import cn.com.garnolio.base.utils.SecureUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class AppContext
{
    private static Application application;

    private static Handler mainHandler;

    private static String mainThreadName;

    /**
     * Keyed by the asset name exactly as given to readAssetText; it is created in init, so
     * readAssetText before init throws.
     */
    private static HashMap<String, String> assetCache;

    private static Context appContext;

    private static Resources resources;

    private static boolean largeScreen;

    private static boolean debugMode;

    /**
     * Chooses between plain and decrypted shader loading in loadShaderSource; it stays false until
     * setGlslMode is called.
     */
    private static boolean glslMode;





    public static boolean isLargeScreen()
    {
        return largeScreen;
    }

    public static boolean isPortrait()
    {
        // Square and undefined orientations return false.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    }

    /**
     * Masks the size bits out of screenLayout, so large and extra-large both count: an xlarge
     * tablet gives true and a normal-size phone false. It reads the wrapped resources, so it needs
     * init to have assigned them.
     */
    public static boolean computeLargeScreen()
    {
        int screenLayout = resources.getConfiguration().screenLayout;
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    public static String readAssetText(String name)
    {
        // Empty text counts as a miss, so an empty asset is read again from the AssetManager on
        // every call.
        String assetText = assetCache.get(name);
        if (!TextUtils.isEmpty(assetText))
        {
            return assetText;
        }

        try
        {


            InputStream inputStream = resources.getAssets().open(name);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int d;
            // Copies one byte at a time into memory, and the whole asset is held at once before
            // decoding.
            while ((d = inputStream.read()) != -1)
            {
                outputStream.write(d);
            }
            byte[] bytes = outputStream.toByteArray();
            outputStream.close();
            inputStream.close();

            assetText = new String(bytes, "UTF-8");

            // Normalises Windows line endings so cached text uses only "\n".
            assetText = assetText.replaceAll("\\r\\n", "\n");

            assetCache.put(name, assetText);
        }
        catch (Exception e)
        {
            // On any failure nothing is cached, and the method returns null, or the empty cached
            // text if one was found.
            e.printStackTrace();
        }

        return assetText;
    }


    public static String loadShaderSource(String shaderPath) {

        if(glslMode){
            // Every "shader" in the path becomes "glsl", so "shader/blur.shader" is read as
            // "glsl/blur.glsl".
            return readAssetText(shaderPath.replace("shader","glsl"));
        }
        else
        {
            String encryptText = readAssetText(shaderPath);
            // The asset at the unchanged path holds encoded text that is decrypted before use; a
            // failed read hands null to the decryptor.
            return SecureUtil.decryptData(encryptText);
        }


    }


    public static void postDelayed(Runnable runnable, long delay)
    {
        mainHandler.postDelayed(runnable, delay);
    }


    // 在主线程中运行 Runnable
    public static void runOnMainThread(Runnable runnable)
    {
        // Compares against the thread name recorded in init, so it runs inline only on that
        // thread. Any other thread posts to mainHandler and returns before the runnable has run.
        if (Thread.currentThread().getName().equals(mainThreadName))
        {
            runnable.run();
        }
        else
        {
            mainHandler.post(runnable);
        }
    }



    /**
     * 注册广播接收器。
     * @param context 上下文。
     * @param receiver 广播接收器。
     * @param filter 意图过滤器。
     * @param flags 广播接收器的标志。
     */
    public static void registerReceiverWithFlags(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // 如果 Android 版本是 Tiramisu 或更高版本，使用带有 flags 参数的 registerReceiver 方法。
        if (isTiramisuOrLater()) {
            context.registerReceiver(receiver, filter, flags);
        } else {
            // 否则，使用不带 flags 参数的 registerReceiver 方法。
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 注册广播接收器。
     * @param context 上下文。
     * @param receiver 广播接收器。
     * @param filter 意图过滤器。
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // 调用带有 flags 参数的 registerReceiverWithFlags 方法，并传入 Context.RECEIVER_EXPORTED 作为 flags 参数。
        registerReceiverWithFlags(context, receiver, filter, Context.RECEIVER_EXPORTED);
    }


    public static void setGlslMode(boolean glslMode)
    {
        AppContext.glslMode = glslMode;
    }

    public static void setDebugMode(boolean debugMode)
    {
        AppContext.debugMode = debugMode;
    }


    public static void stopServiceByClass(Class clazz)
    {
        Intent intent = new Intent(getContext(), clazz);
        // Uses the application context, so a service can be stopped without any Activity.
        appContext.stopService(intent);
    }


    // 获取 SharedPreferences 实例
    public static SharedPreferences getCommonPrefs()
    {
        // A private file named SP_COMMON; saveBoolean writes to it asynchronously through apply.
        return appContext.getSharedPreferences("SP_COMMON", Context.MODE_PRIVATE);
    }

    public static void saveBoolean(String key, boolean value)
    {
        getCommonPrefs().edit().putBoolean(key, value).apply();
    }


    public static int dpToPx(float dpValue)
    {
        if (appContext == null)
        {
            // Before init there is no density, so a factor of 3 is assumed: 10dp gives 30px.
            return (int) (dpValue * 3);
        }


        final float scale = resources.getDisplayMetrics().density;
        // Truncates rather than rounds: 10.5dp at density 2.0 gives 21, and 1dp at density 1.5
        // gives 1.
        return (int) (dpValue * scale);
    }


    public static ActivityDelegate getViewDelegate(View view)
    {
        // Returns null when the view's context chain holds no BaseActivity, for example a view
        // inflated with the application context.
        BaseActivity hostContext = findHostContext(view);
        if (hostContext == null)
        {
            return null;
        }
        return hostContext.getActivityDelegate();
    }

    /**
     * 通过 View 查找宿主 Activity。
     * @param view 输入的 View。
     * @return 返回宿主 Activity，如果没有找到则返回 null。
     */
    public static BaseActivity findHostContext(View view) {
        // 获取 View 的上下文
        Context context = view.getContext();

        // 循环遍历上下文，直到找到 BaseActivity 或者没有更多的上下文可遍历
        while (context instanceof ContextWrapper) {
            // 如果上下文是 BaseActivity，则返回该 Activity
            if (context instanceof BaseActivity) {
                return (BaseActivity) context;
            }
            // 否则继续向上遍历上下文
            context = ((ContextWrapper) context).getBaseContext();
        }
        // 如果没有找到 BaseActivity，则返回 null
        return null;
    }

    public static Application getApplication()
    {
        return application;
    }

    public static int getColor(int id)
    {
        return resources.getColor(id);
    }

    // 获取 SharedPreferences 实例
    public static SharedPreferences getPrefs(String name)
    {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /*
     * @brief 获取应用程序的上下文对象
     * @return 应用程序的上下文对象
     */
    public static Context getContext()
    {
        return appContext;
    }

    public static String getProcessName()
    {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : runningApps)
        {
            // Returns an empty string when no running process matches this pid.
            if (process.pid == android.os.Process.myPid())
            {
                return process.processName;
            }
        }
        return "";
    }

    public static int getDimensionPixels(int id)
    {
        // getDimension gives pixels as a float, which is truncated here, so 12.7px becomes 12.
        return (int) resources.getDimension(id);
    }

    /*
     * @brief 获取应用程序的包名
     * @return 应用程序的包名
     */
    public static String getPackageName()
    {
        return appContext.getPackageName();
    }

    /*
     * @brief 获取应用程序的资源管理器
     * @return 应用程序的资源管理器
     */
    public static Resources getResources()
    {
        return resources;
    }

    /*
     * @brief 获取屏幕高度
     * @return 屏幕高度（以像素为单位）
     */
    public static int getScreenHeight()
    {
        return resources.getDisplayMetrics().heightPixels;
    }

    /*
     * @brief 获取屏幕中较长的一边
     * @return 屏幕中较长的一边的像素数
     */
    public static int getLongerSide()
    {
        int width = resources.getDisplayMetrics().widthPixels;
        int height = resources.getDisplayMetrics().heightPixels;
        // Independent of orientation: 1080 by 2400 gives 2400 whether held upright or sideways.
        return width > height ? width : height;
    }

    /*
     * @brief 获取屏幕宽度
     * @return 屏幕宽度（以像素为单位）
     */
    public static int getScreenWidth()
    {
        return resources.getDisplayMetrics().widthPixels;
    }

    /*
     * @brief 获取屏幕中较短的一边
     * @return 屏幕中较短的一边的像素数
     */
    public static int getShorterSide()
    {
        int width = resources.getDisplayMetrics().widthPixels;
        int height = resources.getDisplayMetrics().heightPixels;
        return width > height ? height : width;
    }

    /*
     * @brief 获取指定资源ID对应的字符串
     * @param id 资源ID
     * @return 对应的字符串
     */
    public static String getString(int id)
    {
        return resources.getString(id);
    }

    /*
     * @brief 获取系统服务
     * @param name 系统服务名称
     * @return 对应的系统服务对象
     */
    public static Object getSystemServiceByName(String name)
    {
        return appContext.getSystemService(name);
    }

    public static boolean isOreoOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isSOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }


    public static boolean isTiramisuOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }


    public static boolean isDebugMode()
    {
        return debugMode;
    }

    public static boolean isDarkTheme(Resources.Theme theme)
    {
        // Reads the night bits from the theme's own configuration, so an Activity that forces
        // night mode can answer differently from the system.
        int nightMode = theme.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void init(Application app)
    {
        appContext = app;
        application = app;
        Resources resSource = app.getResources();
        // All later resource lookups, including getString, getColor and the screen metrics, go
        // through ResourcesWrapper rather than the raw Resources.
        resources = new ResourcesWrapper(resSource);
        // A Handler made without arguments binds to the looper of the calling thread. init must
        // therefore run on the main thread for postDelayed and runOnMainThread to reach it.
        mainHandler = new Handler();
        mainThreadName = Thread.currentThread().getName();

        assetCache = new HashMap<>();
        // Must come after the resources assignment, since computeLargeScreen reads that field.
        largeScreen = computeLargeScreen();

        // 获取保存的夜间模式设置。默认值是 -1，表示跟随系统。
        int nightMode = getPrefs("night_mode_preferences").getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        // 设置夜间模式。
        AppCompatDelegate.setDefaultNightMode(nightMode);

    }


    /**
     * 使用 InputStream 打开指定路径下的资源，并返回一个 InputStream 对象。
     *
     * @param file 要打开的资源的路径。
     * @return 返回一个 InputStream 对象，如果打开资源时出现异常，则返回 null。
     */
    public static InputStream openAsset(String file) {
        InputStream inputStream = null;
        try {
            String fileName = file;
            // Strips one leading slash, because AssetManager paths are relative: "/img/a.png"
            // opens "img/a.png". Any failure returns null.
            if (fileName.indexOf("/") == 0) {
                fileName = fileName.substring(1);
            }

            inputStream = resources.getAssets().open(fileName);
        } catch (Exception err) {
            err.printStackTrace();
        }

        return inputStream;
    }


}
