package com.zalvono.dsnote.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.EmptyGuardActivity;
import com.zalvono.dsnote.activities.SplashActivity;

public abstract class BasicAppWidgetProvider extends AppWidgetProvider {
    /**
     * Each button needs its own request code because PendingIntents for the same activity that
     * differ only in extras would otherwise match and be shared.
     */
    protected static final int REQUEST_LAUNCH = 0;
    protected static final int REQUEST_CAMERA = 1;
    protected static final int REQUEST_RECORDING = 4;
    protected static final int REQUEST_OTHERS = 5;
    protected static final int REQUEST_PLAIN = 6;
    protected static final int REQUEST_TODO = 7;

    protected static void updateShortcutView(final Context context, final RemoteViews views) {
        Intent launchIntent = new Intent(context, SplashActivity.class);
        PendingIntent launchIntentPending
                = PendingIntent.getActivity(context, REQUEST_LAUNCH, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.app, launchIntentPending);

        PendingIntent cameraNoteIntentPending = createNoteIntent(context, 100);
        views.setOnClickPendingIntent(R.id.new_camera, cameraNoteIntentPending);
        PendingIntent recordingNoteIntentPending = createNoteIntent(context, 103);
        views.setOnClickPendingIntent(R.id.new_audio, recordingNoteIntentPending);
        PendingIntent othersNoteIntentPending = createNoteIntent(context, 104);
        views.setOnClickPendingIntent(R.id.new_att, othersNoteIntentPending);
        PendingIntent plainNoteIntentPending = createNoteIntent(context, 105);
        views.setOnClickPendingIntent(R.id.new_plain, plainNoteIntentPending);

        PendingIntent todoIntentPending = createNoteIntent(context, 107);
        views.setOnClickPendingIntent(R.id.todos, todoIntentPending);
    }

    /**
     * Maps an action code to its request code, e.g. 103 gives REQUEST_RECORDING (4); unknown codes
     * fall back to REQUEST_PLAIN and share that slot with 105.
     */
    private static PendingIntent createNoteIntent(final Context context, final int action){
        int requestId;
        switch (action){
            case 100:
                requestId = REQUEST_CAMERA;
                break;
            case 103:
                requestId = REQUEST_RECORDING;
                break;
            case 104:
                requestId =  REQUEST_OTHERS;
                break;
            case 105:
                requestId = REQUEST_PLAIN;
                break;
            case 107:
                requestId = REQUEST_TODO;
                break;
            default:
                requestId = REQUEST_PLAIN;
        }

        Intent newNoteIntent = new Intent(context, EmptyGuardActivity.class);
        newNoteIntent.putExtra("action", action);
        // Without FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists is returned as
        // is, with the extras it was first created with.
        return PendingIntent.getActivity(context, requestId,
                newNoteIntent, PendingIntent.FLAG_IMMUTABLE);
    }
}
