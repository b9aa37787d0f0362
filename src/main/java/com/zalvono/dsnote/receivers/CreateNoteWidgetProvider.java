/*
 * Builds the create-note home-screen widget for every widget id the system asks to update. The app
 * area opens SplashActivity. Four quick-action buttons each open EmptyGuardActivity with an
 * integer "action" extra. The finished views are then pushed to the widget manager.
 */
package com.zalvono.dsnote.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.EmptyGuardActivity;
import com.zalvono.dsnote.activities.SplashActivity;

public class CreateNoteWidgetProvider extends AppWidgetProvider {
	private static final int REQUEST_LAUNCH = 0;
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_RECORDING = 4;
	private static final int REQUEST_OTHERS = 5;
	private static final int REQUEST_PLAIN = 6;

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	private void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_create_note);

		Intent intent = new Intent(context, SplashActivity.class);
		PendingIntent launchIntent = PendingIntent.getActivity(context, REQUEST_LAUNCH, intent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.app, launchIntent);

		// Quick action codes: 100 camera, 103 audio, 104 attachment, 105 plain
		PendingIntent cameraNew = createNoteIntent(context, 100);
		views.setOnClickPendingIntent(R.id.new_camera, cameraNew);

		PendingIntent audioNew = createNoteIntent(context, 103);
		views.setOnClickPendingIntent(R.id.new_audio, audioNew);

		PendingIntent attNew = createNoteIntent(context, 104);
		views.setOnClickPendingIntent(R.id.new_att, attNew);

		PendingIntent plainNew = createNoteIntent(context, 105);
		views.setOnClickPendingIntent(R.id.new_plain, plainNew);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Each action code gets its own request code because PendingIntent matching ignores extras.
	 * With equal request codes, the buttons would share one PendingIntent and its first "action"
	 * value. For example, 103 gives REQUEST_RECORDING, which is 4. Codes not listed fall back to
	 * REQUEST_PLAIN, the same as 105.
	 */
	private PendingIntent createNoteIntent(final Context context, final int action) {
		int requestCode = REQUEST_PLAIN;
		switch (action) {
			case 103:
				requestCode = REQUEST_RECORDING;
				break;
			case 100:
				requestCode = REQUEST_CAMERA;
				break;
			case 104:
				requestCode = REQUEST_OTHERS;
				break;
			case 105:
				requestCode = REQUEST_PLAIN;
				break;
		}
		// All four buttons target the same activity, so only the "action" extra tells them apart.
		Intent intent = new Intent(context, EmptyGuardActivity.class);
		intent.putExtra("action", action);
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
