/*
 * AdMob view imitation whose only behaviour is toggling visibility.
 */
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the AdMob ad view: the ad service is not rebuilt here. It shows no ad, so with
 * "gone without ad" set it is GONE.
 */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setGoneWithoutAd(boolean goneWithoutAd) {
        setVisibility(goneWithoutAd ? GONE : VISIBLE);
    }

    public void setTextColor(int color) {
        // No ad text to colour.
    }
}
