package cn.com.garnolio.base.ad;

import android.app.Activity;
import android.content.Intent;

import app.base.BaseActivity;
import app.res.ids.LayoutIds;
import ads.AdManager;
import adevent.AdError;
import adevent.AdListener;
import adload.AdLoader;

/**
 * Shows one cached ad, then finishes when it closes or fails.
 */
public class AdTranActivity extends BaseActivity {

    public static void launch(Activity activity){
        Intent intent = new Intent(activity, AdTranActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void initView() {

    }

    @Override
    public void initData() {
        // No cached ad means nothing to show, so the activity finishes at once without appearing
        // to the user.
        AdLoader adLoader = AdManager.getInstance().pollCachedAd();
        if(adLoader!=null) {
            // Every path requests the next ad. Close and error also end this activity.
            adLoader.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    AdTranActivity.this.finish();
                    AdManager.getInstance().loadNextAd();
                }

                @Override
                public void onAdError(AdError error) {
                    super.onAdError(error);
                    AdTranActivity.this.finish();
                    AdManager.getInstance().loadNextAd();
                }

                // Shown does not finish; the activity stays until close or error.
                @Override
                public void onAdShown() {
                    super.onAdShown();
                    AdManager.getInstance().loadNextAd();
                }
            });
            adLoader.show(this);
        }else {
            finish();
        }
    }


    @Override
    public int getLayoutId() {
        return LayoutIds.activity_ad_tran;
    }

}
