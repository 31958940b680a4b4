/*
 * Wires each home-screen widget's two buttons: listen opens Transparent and settings opens
 * Settings. Every broadcast and every update rebuilds both pending intents and pushes the views to
 * all instances of this provider.
 */
package com.alrilia.talktome.cloud;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class TalkWidget extends AppWidgetProvider {

	private RemoteViews remoteViews;

	private ComponentName thisWidget;

	private AppWidgetManager manager;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// super.onReceive already calls onUpdate for update broadcasts, so those run updateWidget
		// twice; any other broadcast refreshes once.
		updateWidget(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidget(context, null);
	}

	private void updateWidget(Context context, Intent intent) {
		if (remoteViews == null) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		}

		Intent listenIntent = new Intent(context, Transparent.class);
		// Using the view id as the request code keeps the two pending intents distinct.
		// FLAG_CANCEL_CURRENT replaces any earlier one with the same code.
		PendingIntent listenPendingIntent = PendingIntent.getActivity(context,
				R.id.listen_button, listenIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.listen_button, listenPendingIntent);

		Intent settingsIntent = new Intent(context, Settings.class);
		PendingIntent settingsPendingIntent = PendingIntent.getActivity(context,
				R.id.settings_button, settingsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.settings_button, settingsPendingIntent);

		thisWidget = new ComponentName(context, TalkWidget.class);

		manager = AppWidgetManager.getInstance(context);
		if (manager != null && thisWidget != null && remoteViews != null) {
			// Updating by ComponentName changes every instance of this widget at once.
			manager.updateAppWidget(thisWidget, remoteViews);
		}
	}
}
