/*
 * Stand-in for the Flurry analytics SDK, which no registry here serves: it sends nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    /**
     * This is empty, where Flurry initializes its agent.
     */
    public static void init(Context context, String apiKey) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }
}
