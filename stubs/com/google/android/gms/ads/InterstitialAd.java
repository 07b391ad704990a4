// Stand-in for the Google Mobile Ads SDK's InterstitialAd: the ad service can't be had here. A load is
// reported loaded on the main thread; a show is logged and reported closed, as when the user closes it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {}

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {}

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "load");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Never reports a failure, unlike the SDK.
                listener.onAdLoaded();
            }
        });
    }

    public void show() {
        Log.i("InterstitialAd", "show");
        listener.onAdClosed();
    }
}
