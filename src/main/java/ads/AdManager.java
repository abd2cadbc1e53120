/*
 * Keeps one shared object that preloads native ads for TemplateView slots and a queue of
 * interstitial ads for later display. initialize starts MobileAds on a background thread, and its
 * completion callback sets initialized and starts both loaders; every loader returns early before
 * that. Native ads and waiting views meet in fillViews, which pairs the oldest waiting view with
 * the oldest loaded ad and asks for more ads when fewer than two are left. Interstitial unit IDs
 * queued with addAdId are loaded one at a time into cachedAds, and pollCachedAd hands out a cached
 * ad and queues its unit ID again.
 */
package ads;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.base.ActivityDelegate;
import app.util.AppContext;
import app.util.ResultTask;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AdManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile AdManager instance;
    private String adUnitId;
    private AdLoader adLoader;
    /**
     * Loaded interstitials in load order; pollCachedAd takes from the head.
     */
    private LinkedList<InterstitialAd> cachedAds = new LinkedList<>();
    /**
     * Interstitial unit IDs waiting to load; a failed load appends its ID at the tail again.
     */
    private LinkedList<String> adIds = new LinkedList<>();
    /**
     * Set only by the MobileAds completion callback; volatile because that callback's thread
     * writes it and other threads read it.
     */
    private volatile boolean initialized;
    /**
     * Guards loadNextAd so that at most one interstitial load runs at a time.
     */
    private boolean isLoading;
    /**
     * Fill tasks for views waiting for a native ad, oldest first.
     */
    private LinkedList<ResultTask<NativeAd>> pendingViews = new LinkedList<>();
    /**
     * Loaded native ads not yet given to a view, oldest first.
     */
    private LinkedList<NativeAd> nativeAds = new LinkedList<>();

    private AdManager() {
    }

    private void fillViews() {
        // Pairs at most one view with one ad per call; each arriving ad triggers its own call
        // through onNativeAdLoaded, so a batch of three ads fills up to three waiting views one by
        // one.
        if (this.pendingViews.size() > 0 && this.nativeAds.size() > 0) {
            ResultTask<NativeAd> task = this.pendingViews.pollFirst();
            task.setResult(this.nativeAds.pollFirst());
            task.run();
        }
        // Example: two ads with one waiting view leave one ad after the pairing, so a new batch is
        // requested; loadNativeAd itself does nothing before initialization or while a batch is
        // still loading.
        if (this.nativeAds.size() < 2) {
            loadNativeAd();
        }
    }

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    public void addAdId(String str) {
        this.adIds.add(str);
    }

    /**
     * Queues a task, tagged with the view's activity delegate, that shows the next native ad in
     * this view, then tries to fill at once; with no ad loaded the view waits until
     * onNativeAdLoaded calls fillViews.
     */
    public void bindView(TemplateView templateView) {
        this.pendingViews.add(new ResultTask<NativeAd>(AppContext.getViewDelegate(templateView)) {
            @Override
            public void execute() {
                templateView.setStyles(new NativeTemplateStyle.Builder().build());
                templateView.setNativeAd(getResult());
                // 0 is View.VISIBLE, so the view shows only once an ad has been set.
                templateView.setVisibility(0);
            }
        });
        fillViews();
    }

    /**
     * Destroys the view's native ad, then drops every pending task whose tag is the same delegate
     * object by reference, which can include tasks for other views that map to that delegate. Any
     * exception is printed and then swallowed.
     */
    public void cancelView(TemplateView templateView) {
        try {
            ActivityDelegate activityDelegate = AppContext.getViewDelegate(templateView);
            templateView.destroyNativeAd();
            // Removes through the Iterator so that entries can be dropped while walking the list.
            Iterator<ResultTask<NativeAd>> it = this.pendingViews.iterator();
            while (it.hasNext()) {
                if (it.next().getTag() == activityDelegate) {
                    it.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initialize() {
        // The MobileAds setup runs on a new thread, and only the completion listener starts the
        // native and interstitial loads.
        new Thread(new ResultTask() {
            @Override
            public void execute() {
                List<String> deviceIds = Arrays.asList("0AFBA1A5FF834FE0CC15CE594D921990", "6F5EDD5A277F046EEBE1A4B610D53ECE", "27CC6AC435C5C2C639B7D1A1F69BD93F", "58BA620C83ABB62349606C03B09B9A82", "863C66703B2A58D51E01DC384AEE5EB3", "954902685B1637D31D64EB45FB1BE3C7", "50C119A1FC8D042592019C8CB30AA386", "CD3A4E57B9BA34EAF1B3506E5D8C7FED");
                // Registers the fixed device ID list as test devices for all later ad requests.
                MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(deviceIds).build());
                MobileAds.initialize(AppContext.getContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus status) {
                        AdManager.this.initialized = true;
                        AdManager.this.loadNativeAd();
                        AdManager.this.loadNextAd();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the oldest cached interstitial, or null when none is cached. Its unit ID goes back
     * to the tail of adIds so that unit can load again, but this method does not start that load.
     */
    public InterstitialAd pollCachedAd() {
        InterstitialAd ad = this.cachedAds.poll();
        if (ad != null) {
            this.adIds.add(ad.getAdUnitId());
        }
        return ad;
    }

    @SuppressLint({"MissingPermission"})
    public void loadNativeAd() {
        if (this.initialized) {
            AdLoader currentLoader = this.adLoader;
            if (currentLoader == null || !currentLoader.isLoading()) {
                // Builds a new loader only when none exists or the previous one has finished, so
                // batches never overlap; a null or empty adUnitId falls back to the fixed unit
                // string.
                this.adLoader = new AdLoader.Builder(AppContext.getContext(), TextUtils.isEmpty(this.adUnitId) ? "ca-app-pub-3940256099942544/2247696110" : this.adUnitId).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        AdManager.this.nativeAds.add(nativeAd);
                        AdManager.this.fillViews();
                    }
                }).withAdListener(new AdListener() {
                    // Load failures are ignored.
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                    }
                }).build();
                // Requests up to three native ads in one batch; each one arrives separately at
                // onNativeAdLoaded.
                this.adLoader.loadAds(new AdRequest.Builder().build(), 3);
            }
        }
    }

    /**
     * Loads interstitials strictly one after another. A success caches the ad and goes straight on
     * to the next queued ID; a failure queues the ID again at the tail and stops the chain until
     * loadNextAd is called again. An empty queue returns with isLoading still false, and an empty
     * ID is dropped from the queue.
     */
    public void loadNextAd() {
        if (!this.isLoading && this.initialized) {
            final String adId = this.adIds.poll();
            if (TextUtils.isEmpty(adId)) {
                return;
            }
            this.isLoading = true;
            InterstitialAd.load(AppContext.getContext(), adId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    AdManager.this.addAdId(adId);
                    AdManager.this.isLoading = false;
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    super.onAdLoaded(ad);
                    AdManager.this.cachedAds.add(ad);
                    AdManager.this.isLoading = false;
                    AdManager.this.loadNextAd();
                }
            });
        }
    }

    /**
     * Affects only native batches started after this call; null or empty selects the fallback
     * unit.
     */
    public void setAdUnitId(String str) {
        this.adUnitId = str;
    }
}
