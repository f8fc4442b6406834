/*
 * Stand-in for the Google Mobile Ads SDK's banner view: loadAd shows a plain placeholder banner,
 * the word Ad on a grey bar, as there is no ad server.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Real AdView fetches an ad here.
     */
    public void loadAd(AdRequest request) {
        setBackgroundColor(0xff9e9e9e);
        setTextColor(0xff000000);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }
}
