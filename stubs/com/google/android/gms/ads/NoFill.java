/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here). No ad server is here,
 * so no ad ever fills: each load reports "no fill" through the listener the app handed in,
 * on the main thread after the call returns, as the SDK calls back.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
    static final int ERROR_CODE_NO_FILL = 3;

    static void report(final AdListener listener) {
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
