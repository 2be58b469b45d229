/*
 * Puts the same analog clock layout on every widget id the platform asks to update. No settings or
 * state are read, so every instance looks the same.
 */
package common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import app.alrenex.retro.iconpack.R;

/**
 * Analog clock provider. The platform's AnalogClock in the layout keeps the time itself, so each
 * update only puts the layout on the widget.
 */
public class AnalogClockWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array pushes nothing.
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, new RemoteViews(context.getPackageName(), R.layout.widget_analog_clock));
        }
    }
}
