/*
 * Signs the user out and wipes local state. doNetworkAction first cancels search work and stops
 * the sync service. It then starts a background thread that sends the server logout while the task
 * thread clears the session, turns off attachment text search and the passcode, and resets the
 * providers. It also deletes note files, refreshes widgets and resets cached API, owner and
 * password data. The two threads run at the same time, and a server failure is only logged, so
 * local cleanup goes ahead whatever the server replies.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvono.dsnote.net.ApiAuth;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.permission.LocationPermissionHelper;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.DBChecker;
import com.zalvono.dsnote.utils.FileHelper;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.workers.FullTextSearchWorker;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylibx.passcode.utils.PassCodeSettings;

import java.io.IOException;

public class LogoutTask extends NetworkTask<Void, Void, Void> {
    private static final String TAG = LogoutTask.class.getSimpleName();

    public static final String SZ_NOTE_STATION = "NoteStation";
    public static final String SZ_SESSION = "session";

    private final Context mContext;

    public LogoutTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doNetworkAction() throws IOException {
        // Background search work and the sync service are stopped before the databases below are
        // reset.
        FullTextSearchWorker.cancelAll(mContext);

        // stop sync service
        Intent service = new Intent(mContext, SyncService.class);
        mContext.stopService(service);

        // log out on a separate thread while local data is cleared
        new Thread(() -> {
            try {
                doLogout();
            } catch (IOException e) {
                Log.e(TAG, "LogoutTask:", e);
            } finally {
                // Placed in finally so the connect URL is reset whether the logout call returned
                // or threw.
                NetUtils.resetConnectUrl(mContext);
            }
        }).start();

        // start to cleanup resources
        Log.i(TAG, "Clear sessionId");
        // The true argument is passed to clearSession along with the context.
        NetUtils.clearSession(mContext, true);

        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putBoolean("ns_enable_attachment_text_search", false)
                .apply();

        PassCodeSettings.setPassCodeEnable(false);

        Log.i(TAG, "Drop database & delete all folders");
        Utils.resetNoteProvider(mContext);
        Utils.resetTodoProvider(mContext);

        Log.i(TAG, "Refresh AppWidgets");
        // Both broadcasts are limited to this app's package, so only its own widget receivers get
        // them.
        mContext.sendBroadcast(new Intent("com.zalvono.dsnote.aciton.NOTEBOOK_APPWIDGET_UPDATE").setPackage(mContext.getPackageName()));
        mContext.sendBroadcast(new Intent("com.zalvono.dsnote.action.TODO_APPWIDGET_UPDATE").setPackage(mContext.getPackageName()));

        Log.i(TAG, "Drop database & folder");
        Utils.resetSearchProvider(mContext);
        Utils.resetSyncProvider(mContext);
        NoteUtils.deleteAll();
        FileHelper.deleteAllTempSkitchFiles(mContext);

        Log.i(TAG, "Reset WebAPI");
        // Cached knowledge of which server APIs exist is dropped, so the next sign-in queries them
        // again.
        WebAPI.getInstance(mContext).resetKnownAPIs();

        Log.i(TAG, "Reset uid/display_name mapping");
        NetUtils.resetOwnerMap(mContext);
        NetUtils.resetNotePassword(mContext);

        DBChecker.reset();

        return null;
    }

    /**
     * Clears the stored location permission state, then sends the auth logout for the NoteStation
     * session. A null reply or a server error code becomes a thrown exception, which the calling
     * thread logs.
     */
    private BasicVo doLogout() throws IOException {
        LocationPermissionHelper.reset(mContext);

        ApiAuth api = new ApiAuth(mContext);
        api.setApiName("SYNO.API.Auth")
                .setApiMethod(ApiAuth.Method.LOGOUT)
                .setApiVersion(1);
        api.putParam(SZ_SESSION, SZ_NOTE_STATION);

        BasicVo vo = api.call(BasicVo.class);
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorVo = vo.getError();
        if (errorVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorVo.getCode());
        } else {
            return vo;
        }
    }
}
