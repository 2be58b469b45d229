/*
 * Draws a month calendar as a bitmap for each widget id and sets what a tap on it opens.
 * updateAppWidget reads one widget's settings, and renderCalendar turns them into text lines.
 * TextDateWidgetProvider.renderLines draws those lines, and onUpdate repeats this for every id.
 * Boolean keys carry the PREFS prefix plus the widget id, while the colour, size and tap target
 * keys carry only the id.
 */
package common;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.RemoteViews;

import androidx.core.os.ConfigurationCompat;

import app.alrenex.retro.iconpack.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import o.TextDateWidgetProvider;

/**
 * Month calendar provider. Settings live in the file WidgetConfigurationCalendarActivity writes,
 * one set of keys per widget id.
 */
public class CalendarWidget extends AppWidgetProvider {
    public static final boolean DEFAULT_START_SUNDAY = false;
    public static final boolean DEFAULT_USE_DEVICE_LOCALE = false;
    public static final boolean DEFAULT_SHOW_MONTH_NAME = true;
    /**
     * "DEFAULT" opens the default calendar app, "" does nothing, anything else is a package name.
     */
    public static final String DEFAULT_TAP_TARGET = "DEFAULT";

    /**
     * Serves both as the preferences file name and as the prefix of the boolean keys, so
     * start_sunday for widget 12 is this string followed by "start_sunday12".
     */
    private static final String PREFS = "app.alrenex.retro.calendarwidget.settings.tag.";

    /**
     * This month as text: the month name (when asked), the weekday initials from the chosen first
     * day, then one line per week with each day in a 2-character column. The monospaced asset font
     * keeps the columns lined up.
     */
    public static Bitmap renderCalendar(Context context, boolean startSunday, boolean useDeviceLocale, boolean showMonthName, String[] colours, int fontSize) {
        Locale locale = useDeviceLocale
                ? ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0)
                : Locale.ENGLISH;
        int firstDay = startSunday ? Calendar.SUNDAY : Calendar.MONDAY;
        // The Calendar starts at now. Setting the day to 1 keeps the month and year, so
        // DAY_OF_WEEK below gives the weekday of the 1st and getActualMaximum gives the month's
        // length.
        Calendar calendar = Calendar.getInstance(locale);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        List<String> lines = new ArrayList<>();
        if (showMonthName) {
            lines.add(new SimpleDateFormat("LLLL", locale).format(calendar.getTime()));
        }

        // Weekday names are indexed by Calendar.SUNDAY (1) .. Calendar.SATURDAY (7).
        String[] weekdays = new DateFormatSymbols(locale).getShortWeekdays();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Maps column i to a weekday constant. With Monday first (2), i=0 gives index 2, i=5
            // gives 7 (Saturday), and i=6 wraps to (1+6)%7+1 = 1 (Sunday).
            String initial = weekdays[(firstDay - 1 + i) % 7 + 1].substring(0, 1).toUpperCase(locale);
            line.append(i > 0 ? " " : "").append(String.format(Locale.ENGLISH, "%2s", initial));
        }
        lines.add(line.toString());

        // Blank columns before the 1st, then the days, starting a new line after each 7th column.
        int column = (calendar.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        line = new StringBuilder();
        // column counts the days before the 1st in the chosen week order: a Sunday 1st with Monday
        // first gives (1-2+7)%7 = 6 blanks. The first blank is 2 spaces and later ones 3, matching
        // the width of a first day ("%2d") and of later days (space plus "%2d").
        for (int i = 0; i < column; i++) {
            line.append(i > 0 ? "   " : "  ");
        }
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            line.append(column > 0 ? " " : "").append(String.format(Locale.ENGLISH, "%2d", day));
            // A line is closed after the 7th column or on the last day, so the final week may be
            // short. column then resets to 0, so the next week starts without a leading space.
            if (++column == 7 || day == days) {
                lines.add(line.toString());
                line = new StringBuilder();
                column = 0;
            }
        }

        // Color.parseColor throws IllegalArgumentException on text it does not recognise, so one
        // bad entry in the list stops the whole render.
        int[] textColours = Arrays.stream(colours).mapToInt(Color::parseColor).toArray();
        return TextDateWidgetProvider.renderLines(context, lines.toArray(new String[0]), fontSize, textColours, "Left");
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean startSunday = prefs.getBoolean(PREFS + "start_sunday" + appWidgetId, DEFAULT_START_SUNDAY);
        boolean useDeviceLocale = prefs.getBoolean(PREFS + "use_device_locale" + appWidgetId, DEFAULT_USE_DEVICE_LOCALE);
        boolean showMonthName = prefs.getBoolean(PREFS + "show_month_name" + appWidgetId, DEFAULT_SHOW_MONTH_NAME);
        // The stored colour may hold several comma-separated values, as the configuration test
        // writes "#123456,#FF5555". split then yields one colour per entry.
        String[] colours = prefs.getString("colour" + appWidgetId, "#FFFFFF").split(",");
        int size = prefs.getInt("size" + appWidgetId, 30);
        String tapTarget = prefs.getString("tap_target" + appWidgetId, DEFAULT_TAP_TARGET);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
        remoteViews.setImageViewBitmap(R.id.widget_calendar_image,
                renderCalendar(context, startSunday, useDeviceLocale, showMonthName, colours, size));

        Intent tapIntent = null;
        // This literal must stay equal to DEFAULT_TAP_TARGET, or the default setting would fall
        // through to the package branch.
        if (tapTarget.equals("DEFAULT")) {
            tapIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (!tapTarget.equals("")) {
            // getLaunchIntentForPackage returns null for a package that is not installed or has no
            // launcher activity. That leaves the widget with no tap action.
            tapIntent = context.getPackageManager().getLaunchIntentForPackage(tapTarget);
        }
        if (tapIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.widget_calendar_image,
                    PendingIntent.getActivity(context, 0, tapIntent, PendingIntent.FLAG_IMMUTABLE));
        }

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
