package com.welnotix.core.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main (UI) thread.
 */
public final class UiThread {
    private UiThread() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
