/*
 * Tracks whether a failed sync has already been reported during the current foreground session.
 */
package com.zalvono.dsnote.utils;

public class SyncNotifyUtil {

    private static boolean sLastSyncFailed = false;
    private static boolean sAlreadyShow = false;

    public static void onAppForeground() {
        sAlreadyShow = false;
    }

    public static void onSyncFinish(boolean isFail) {
        sLastSyncFailed = isFail;
    }

    /**
     * Reports a failed last sync once per session: after a failure the first call returns true,
     * and later calls return false until onAppForeground.
     */
    public static boolean isNeedScrollToBottomAndReset() {
        if (sAlreadyShow) {
            return false;
        }
        sAlreadyShow = sLastSyncFailed;
        return sLastSyncFailed;
    }
}
