/*
 * Stand-in for the Google Mobile Ads SDK's AdListener (no registry here serves the SDK): the
 * class that MainActivity's interstitial listener extends.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
