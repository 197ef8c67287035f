/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves.
 * Not the real SDK: it holds only what BBMainActivity calls, shows a plain placeholder and
 * fetches nothing. See README.md.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A banner view: loading a request shows a labelled placeholder box of the ad size and tells the
 * listener that the ad loaded.
 */
public class AdView extends TextView {

    private AdListener adListener;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        setContentDescription(adUnitId);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            float density = getResources().getDisplayMetrics().density;
            setWidth((int) (adSize.getWidth() * density));
            setHeight((int) (adSize.getHeight() * density));
            setGravity(Gravity.CENTER);
            setBackgroundColor(Color.rgb(0xFF, 0xF3, 0xC4));
            setTextColor(Color.BLACK);
            setText("Ad");
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }
}
