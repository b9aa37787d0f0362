/*
 * Runs a WebView creation action and, on SDK level 36 and above, retries it when it throws an
 * unchecked exception.
 */
package com.zalvono.dsnote.utils;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public final class WebViewInflationHelper {
    private static final int MAX_INFLATE_ATTEMPTS = 3;
    private static final int ANDROID_16_API_LEVEL = 36;
    private static final long RETRY_DELAY_MS = 100L;

    private WebViewInflationHelper() {
    }

    public interface InflationAction<T> {
        T run();
    }

    public static <T> T runWithRetries(String tag,
                                       String failureMessage,
                                       InflationAction<T> action) {
        // Below level 36 the action runs once, and nothing it throws is caught.
        if (Build.VERSION.SDK_INT < ANDROID_16_API_LEVEL) {
            return action.run();
        }

        RuntimeException lastException =
                new IllegalStateException("WebView inflation retry loop exited unexpectedly");

        // Makes up to three attempts, sleeping 100 ms on the calling thread between them but not
        // after the last. A full failure therefore blocks for about 200 ms and then rethrows the
        // third exception. Only RuntimeException is caught, so Errors escape at once.
        for (int attempt = 1; attempt <= MAX_INFLATE_ATTEMPTS; attempt++) {
            try {
                return action.run();
            } catch (RuntimeException e) {
                lastException = e;
                if (attempt < MAX_INFLATE_ATTEMPTS) {
                    Log.w(tag, failureMessage + " failed on attempt " + attempt + "/"
                            + MAX_INFLATE_ATTEMPTS + ", retrying after " + RETRY_DELAY_MS + "ms", e);
                    SystemClock.sleep(RETRY_DELAY_MS);
                }
            }
        }

        throw lastException;
    }
}
