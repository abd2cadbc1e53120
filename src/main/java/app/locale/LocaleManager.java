/*
 * Translates Android string resources from per-locale JSON maps: a resource id becomes its entry
 * name, which is looked up in the map for the current locale path, such as "locale/en". init must
 * run first; it stores the Config, picks the path, posts a background load from assets and
 * registers a receiver that reloads on a locale change. The TextView setters apply a cached
 * translation at once, or show the app's own string and queue the view weakly. When a load fills
 * the cache, a flush posted to the main looper re-applies the queued views.
 */
package app.locale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import app.util.AppContext;

import app.event.LanguageSwitchEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * All state lives in static fields, so INSTANCE and the static helpers share one cache, one queue
 * and one configuration.
 */
@SuppressLint("StaticFieldLeak")
public final class LocaleManager {

    public static final LocaleManager INSTANCE = new LocaleManager();

    private final static String resAutoNamespace = "http://schemas.android.com/apk/res-auto";

    /**
     * Maps a locale path to its entry-name-to-text map; entries are only added or replaced, never
     * removed, so earlier locales stay available.
     */
    private static final ConcurrentHashMap<String, Map<String, String>> jsonCache = new ConcurrentHashMap<>();
    private static final HashMap<Integer, String> idNameCache = new HashMap<>();
    private static final HashMap<String, Integer> nameIdCache = new HashMap<>();
    /**
     * Holds the full path, not just the code, so it doubles as the jsonCache key; empty until init
     * or a locale change sets it.
     */
    private static String currentLocale = "";

    private static boolean initialized = false;
    /**
     * Views that were given the fallback resource string while their translation was missing.
     */
    private static final LinkedList<PendingText> pendingUpdates = new LinkedList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single background thread started in the static block; every load is posted here, so loads
     * run one after another in post order.
     */
    private static final Handler workerHandler;
    private static Context resContext;
    /**
     * Set by init and read by buildLocalePath and loadAssets, so both need init to have run.
     */
    private static Config params;

    public static final class Config {
        private final Context context;
        private boolean enabled = true;
        private long timeoutMillis = 5000;
        /**
         * When non-blank, buildLocalePath uses it instead of the preference and system language,
         * and loadAssets reads only the bundled asset.
         */
        private String overrideLocale = "";

        public Config(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public long getTimeoutMillis() {
            return timeoutMillis;
        }

        public String getOverrideLocale() {
            return overrideLocale;
        }
    }

    static {
        HandlerThread thread = new HandlerThread("locale res");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    private LocaleManager() {
    }

    public static String getCurrentLocale() {
        return currentLocale;
    }

    public static String getLocalePath(LocaleManager manager) {
        return manager.buildLocalePath();
    }

    public static void setCurrentLocale(String locale) {
        LocaleManager.currentLocale = locale;
    }

    /**
     * The weak reference lets a queued update outlive its view without holding it; get returns
     * null once the view is collected.
     */
    public static final class PendingText extends WeakReference<TextView> {
        private int resId;
        private boolean isHint;
        private Object[] args;

        public PendingText(TextView tvView, int resId, boolean isHint, Object... args) {
            super(tvView);
            this.resId = resId;
            this.isHint = isHint;
            this.args = args;
        }

        public Object[] getArgs() {
            return args;
        }

        public int getResId() {
            return resId;
        }

        public boolean isHint() {
            return isHint;
        }
    }

    private void queuePending(TextView tvView, int resId, boolean isHint, Object... args) {
        pendingUpdates.add(new PendingText(tvView, resId, isHint, args));
        // 不要立即刷新,依赖加载完成事件触发
    }

    /**
     * The flush touches views but is triggered from loadAssets on the worker thread, so it is
     * posted to the main looper.
     */
    private void scheduleFlush() {
        mainHandler.post(() -> LocaleManager.flushPending());
    }

    private static void flushPending() {
        PendingText pending;
        // Entries are applied with makePending false, so a translation that is still missing
        // returns without re-queueing and the loop ends once the queue is empty.
        while ((pending = pendingUpdates.poll()) != null) {
            // 确保弱引用有效
            try {
                if (pending.get() != null) {
                    LocaleManager.INSTANCE
                            .applyText(pending.get(), pending.getResId(), pending.isHint(),
                                    false, false
                                    , pending.getArgs());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private JSONObject loadJsonFile(String localePath, File filePath) {
        return null;
    }

    /**
     * optString turns non-string values, including nested objects, into their string form.
     */
    private Map<String, String> parseJson(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.optString(key));
        }
        return map;
    }

    private long getFileTimestamp(String localePath) {
        return -1;
    }

    /**
     * The code is chosen in order: a non-blank override, then the stored language_code preference,
     * and only when that is "default" (also its value when unset) the system locale.
     */
    private String buildLocalePath() {
        String local;
        if (!(params.getOverrideLocale() == null || params.getOverrideLocale().isBlank())) {
            local = params.getOverrideLocale();
        } else {
            local = AppContext.getPrefs("SP_LANGUAGE")
                    .getString("language_code", "default");

            if (TextUtils.equals(local, "default")) {
                local = Locale.getDefault().getLanguage();
                String country = Locale.getDefault().getCountry();
                // Chinese splits by region or script: TW, HK, MO or a Hant script give "zh-HK",
                // other Chinese gives "zh"; other languages keep their bare code, so en_US yields
                // "locale/en".
                if (local.equalsIgnoreCase("zh")) {
                    if (country.equalsIgnoreCase("tw") ||
                            country.equalsIgnoreCase("hk") ||
                            country.equalsIgnoreCase("mo")
                            || "hant".equalsIgnoreCase(Locale.getDefault().getScript())) {
                        local = "zh-HK";
                    } else {
                        local = "zh";
                    }
                }
            }
        }
        return "locale/" + local;
    }

    private String getTranslation(Resources res, int resId) {
        String entryName = getEntryName(res, resId);
        return lookup(entryName);
    }

    private String lookup(String entryName) {
        Map<String, String> strStringMap = jsonCache.get(currentLocale);
        // Returns "" when the current locale has no map yet and null when the map lacks the name;
        // callers treat both as missing.
        return strStringMap != null ? strStringMap.get(entryName) : "";
    }

    private void registerLocaleReceiver(Context ctx) {
        // During init this runs before initialized is set, so the receiver is registered on the
        // first init call.
        if (initialized) return;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        intentFilter.addAction("ACTION_SWITCH_LOCALE_LANGUAGE");
        AppContext.registerReceiver(ctx,
                new LocaleChangeReceiver(ctx),
                intentFilter);
    }

    public String getEntryName(Resources resources, int tvResId) {
        if (tvResId <= 0) {
            return "";
        }
        String resName = idNameCache.get(tvResId);
        try {
            // A missing or empty cached name is fetched again; if Resources throws, null is
            // returned and the lookup finds nothing.
            if (resName == null || resName.length() == 0) {
                resName = resources.getResourceEntryName(tvResId);
                idNameCache.put(tvResId, resName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resName;
    }

    public String getString(int res) {
        String ret;
        ret = "";
        if (resContext == null || res <= 0) {
            return ret;
        }

        String translation = getTranslation(resContext.getResources(), res);
        // Without a translation the app's own string is used, and if that throws, "" is returned.
        if (translation != null && translation.length() != 0) {
            ret = translation;
        } else {
            try {
                ret = resContext.getString(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * A second call returns at once, so a later Config is ignored.
     */
    public void init(Config params) {
        if (initialized) return;
        // params must be stored before buildLocalePath reads the override from it.
        LocaleManager.params = params;
        resContext = params.getContext();
        currentLocale = buildLocalePath();
        loadAssetsAsync(resContext.getAssets(), currentLocale);
        registerLocaleReceiver(resContext);
        initialized = true;
    }

    public String getLanguageCode() {
        // Strips the prefix, so "locale/zh-HK" gives "zh-HK"; with no slash lastIndexOf gives -1,
        // the substring starts at 0 and the whole value is returned.
        return currentLocale.substring(currentLocale.lastIndexOf("/") + 1);
    }

    /**
     * Runs on the worker thread; with an override, an asset hit is cached and flushed, and no
     * LanguageSwitchEvent is posted.
     */
    private static void loadAssets(AssetManager assets, String localePath) {
        if (!(params.getOverrideLocale() == null || params.getOverrideLocale().isBlank())) {
            Map<String, String> map = INSTANCE.readAssetJson(assets, localePath);
            if (map != null) {
                jsonCache.put(localePath, map);
                INSTANCE.scheduleFlush();
            }
        } else {
            Map<String, String> map = null;
            String jsonPath = localePath + ".json";
            File file = new File(jsonPath);
            if (!file.exists()) {
                // 首次加载, 同步读取assets中的JSON文件
                map = INSTANCE.readAssetJson(assets, localePath);
                // If the asset can't be read the file loader is tried instead; if it was read, a
                // file reload is posted to run after this task on the same thread.
                if (map == null) {
                    JSONObject jsonObject = INSTANCE.loadJsonFile(localePath, file);
                    if (jsonObject != null) {
                        map = INSTANCE.parseJson(jsonObject);
                    }
                } else {
                    workerHandler.post(() -> reloadFromFile(localePath, file));
                }
            } else {
                // When the file exists, this pass caches nothing; a reload is posted only if the
                // timestamp is more than timeoutMillis (5000 ms by default) old.
                long lastModified = INSTANCE.getFileTimestamp(localePath);
                long delta = System.currentTimeMillis() - lastModified;
                if (delta > params.getTimeoutMillis()) {
                    workerHandler.post(() -> loadFromFile(localePath, file));
                }
            }
            // Only a map read in this pass flushes the queue, because queued views can be
            // re-applied only once the cache holds their locale.
            if (map != null) {
                jsonCache.put(localePath, map);
                INSTANCE.scheduleFlush();
            }

            EventBus.getDefault().post(new LanguageSwitchEvent());
        }
    }

   /**
    * Replaces the cached map only when the file yields JSON, without flushing queued views or
    * posting an event.
    */
   private static void reloadFromFile(String localePath, File file) {
        JSONObject jsonObject = INSTANCE.loadJsonFile(localePath, file);
        if (jsonObject != null) {
            jsonCache.put(localePath, INSTANCE.parseJson(jsonObject));
        }
    }

    private static void loadFromFile(String localePath, File file) {
        JSONObject jsonObject = INSTANCE.loadJsonFile(localePath, file);
        if (jsonObject != null) {
            jsonCache.put(localePath, INSTANCE.parseJson(jsonObject));
        }
    }

    private Map<String, String> readAssetJson(AssetManager assets, String localePath) {
        try {
            // 从assets读取
            InputStream is = assets.open(localePath + ".json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, Charset.forName("UTF-8"));
            JSONObject jsonObject = new JSONObject(json);
            return parseJson(jsonObject);
        } catch (Exception e) {
            // A missing asset or malformed JSON ends here with null, which loadAssets treats as
            // not found.
            e.printStackTrace();
        }

        return null;
    }

    public void loadAssetsAsync(AssetManager assets, String localePath) {
        // The call only posts, so text set right after init may show fallback strings and be
        // queued until the load completes.
        workerHandler.post(() -> {
                    LocaleManager.loadAssets(assets, localePath);
        });
    }

    public void setHint(TextView tvView, int resId, boolean keepDelegateRefs, Object... args) {
        applyText(tvView, resId, true, true, keepDelegateRefs, args);
    }

    /**
     * @param isHint                  当前是否为Hint状态
     * @param makePending             缓存中找不到翻译时, 是否加入待刷新队列并使用默认值
     * @param makeAddTranslateActions 是否为该View注册切换语言后重新应用的操作
     * @param args                    格式化字符串值
     */
    private void applyText(TextView tvView, int resId, boolean isHint, boolean makePending,
                           boolean
            makeAddTranslateActions, Object... args) {
        if (resId <= 0) {
            return;
        }
        // An action object is built only when requested and the view has a delegate; isHint
        // chooses HintAction or TextViewAction.
        if (makeAddTranslateActions && AppContext.getViewDelegate(tvView) != null) {
            if (isHint) {
                new HintAction(tvView, resId, args);
            } else {
                new TextViewAction(tvView, resId, args);
            }
        }
        String text = getTranslation(tvView.getResources(), resId);
        if (text == null || text.length() == 0) {
            // With makePending the view is queued for the next flush; without it, as in
            // flushPending, the view keeps its current text.
            if (makePending) {
                queuePending(tvView, resId, isHint, args);
                // 首次或资源暂未加载时使用默认值
                text = tvView.getResources().getString(resId);
            } else return;
        }
        if (text != null && text.length() != 0) {
            if (isHint) {
                // Arguments are applied only when present, so "%d items" with {3} becomes "3
                // items", while text without args is set unchanged.
                if (args == null || args.length == 0) {
                    tvView.setHint(text);
                } else tvView.setHint(String.format(text, args));

            } else {
                if (args == null || args.length == 0) {
                    tvView.setText(text);
                } else tvView.setText(String.format(text, args));
            }
        }
    }

    public void setText(TextView tvView, int resId, boolean checkDelegate, Object... args) {
        applyText(tvView, resId, false, true, checkDelegate,
                args);
    }

    public void setHintAlways(TextView tvView, int resId, Object... args) {
        applyText(tvView, resId, true, true, true,
                args);
    }

    public void setTextAlways(TextView tvView, int resId, Object... args) {
        applyText(tvView, resId, false, true, true,
                args);
    }

}
