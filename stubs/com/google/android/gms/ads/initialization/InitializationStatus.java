package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' InitializationStatus: carries no adapter states.
 */
public class InitializationStatus {
}
