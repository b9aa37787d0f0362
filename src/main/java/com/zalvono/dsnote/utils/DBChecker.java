/*
 * Decides whether the note database is usable and caches the answer in a static until reset is
 * called. When the answer is false, activities are sent back to the splash screen. The check
 * passes at once when NetUtils.getNSHash is empty; otherwise the local NoteProvider must confirm
 * its tables.
 */
package com.zalvono.dsnote.utils;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zalvono.dsnote.activities.SplashActivity;
import com.zalvono.dsnote.providers.NoteProvider;

public class DBChecker {
    /**
     * A Boolean rather than a boolean, so that null means not checked yet.
     */
    private static Boolean sCheckResult;

    public static boolean checkDB(@NonNull Context context) {
        if (sCheckResult == null) {
            // Short-circuit: the provider is consulted only when the hash is non-empty.
            sCheckResult = TextUtils.isEmpty(NetUtils.getNSHash(context)) || checkNoteProvider(context);
        }

        return sCheckResult;
    }

    public static void reset() {
        sCheckResult = null;
    }

    public static boolean checkDBForActivity(@NonNull Activity activity) {
        boolean result = DBChecker.checkDB(activity);
        if (!result) {
            activity.finish();
            Intent intent = new Intent(activity, SplashActivity.class);
            activity.startActivity(intent);
        }
        return result;
    }

    private static boolean checkNoteProvider(@NonNull Context context) {
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient("com.zalvono.dsnote.notedb");

        boolean result = false;
        if(client != null) {
            // getLocalContentProvider gives null when the provider runs in another process, and
            // the result then stays false.
            NoteProvider provider = (NoteProvider) client.getLocalContentProvider();
            if (provider != null) {
                result = provider.checkTables();
            }

            // The client is released whether or not a local provider was found.
            client.release();
        }

        return result;
    }
}
