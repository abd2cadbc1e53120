/*
 * Activity whose only job is to host a cached interstitial ad. initData takes an ad from
 * AdManager. If there is one, initData shows it over this activity and closes the activity when
 * the ad is dismissed or fails to show. If there is none, it closes at once. Each ad outcome asks
 * AdManager to load the next ad.
 */
package cn.com.garnolio.base.ad;

import android.app.Activity;
import android.content.Intent;

import app.base.BaseActivity;
import app.res.ids.LayoutIds;
import ads.AdManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdTranActivity extends BaseActivity {

    /**
     * Starts the activity from any host activity, with no extras.
     */
    public static void launch(Activity activity){
        Intent intent = new Intent(activity, AdTranActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void initView() {

    }

    @Override
    public void initData() {
        // A null result means no ad is ready.
        InterstitialAd adLoader = AdManager.getInstance().pollCachedAd();
        if(adLoader!=null) {
            // The callback is attached before show so that no dismissal or failure event is
            // missed.
            adLoader.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // Finishing first returns the user to the launching screen; the reload does
                    // not depend on this activity.
                    AdTranActivity.this.finish();
                    AdManager.getInstance().loadNextAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    super.onAdFailedToShowFullScreenContent(error);
                    AdTranActivity.this.finish();
                    AdManager.getInstance().loadNextAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // Preloading starts while this ad is still on screen, and the activity stays
                    // open until dismissal.
                    AdManager.getInstance().loadNextAd();
                }
            });
            adLoader.show(this);
        }else {
            // Without an ad the activity closes right away, so the user never sees an empty
            // screen.
            finish();
        }
    }


    @Override
    public int getLayoutId() {
        return LayoutIds.activity_ad_tran;
    }

}
