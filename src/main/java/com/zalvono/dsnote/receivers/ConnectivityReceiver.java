package com.zalvono.dsnote.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.SynoSafeJobIntentService;

import com.zalvono.dsnote.services.ConnectivityService;
import com.zalvono.dsnote.utils.Constants;

/**
 * Receives relay update requests ("com.zalvono.sylib.syhttp3.UPDATE_RELAY") and hands them to
 * ConnectivityService, which resolves the server address again.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same job id as App's network callback: JobIntentService needs one id per service.
        SynoSafeJobIntentService.enqueueWork(context, ConnectivityService.class, Constants.CONNECTIVITY_JOB_ID, intent);
    }
}
