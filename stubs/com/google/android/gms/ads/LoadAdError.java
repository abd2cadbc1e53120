package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' LoadAdError: the "no fill" every stand-in load answers with.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
