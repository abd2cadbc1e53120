package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: the native loader reports its "no fill" here.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
