/*
 * Renders app widgets as bitmaps of date, time, greeting and weather text, one bitmap per widget
 * instance. Broadcasts reach onReceive, which hands instance ids to onUpdate. updateWidget then
 * reads that instance's settings, picks a greeting by hour and calls generateBitmap.
 * generateBitmap turns each template line into a SimpleDateFormat pattern and passes the results
 * to renderLines, which draws them with a bundled font. Settings live in one SharedPreferences
 * file per subclass, keyed by prefKey. That file also holds the unsuffixed needs_time_tick flag,
 * which updateWidget and onReceive share to decide whether UpdateService is started, and
 * subclasses supply the defaults and identifiers.
 */
package o;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import app.alrenex.retro.iconpack.R;
import app.alrenex.retro.iconpack.services.TextDateGreetingWidgetService;
import app.alrenex.retro.iconpack.services.TextDateWidgetService;
import app.alrenex.retro.iconpack.services.UpdateService;

import com.google.firebase.perf.metrics.Trace;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public abstract class TextDateWidgetProvider extends AppWidgetProvider {
    /**
     * Static, so it is one default for every subclass and instance, and it applies only while an
     * instance has no stored use_device_locale.
     */
    public static boolean useDeviceLocaleDefault = false;

    /**
     * One trace object per provider instance, started and stopped around each onUpdate batch.
     * updateWidget writes its attributes once per widget, so after a batch they describe the last
     * widget updated.
     */
    public Trace widgetTrace = Performance.getInstance().createTrace("widget");
    public boolean active = false;

    /**
     * A missing clock_format reads as getDefaultClockFormat(), as in updateWidget. Only the exact
     * value "Off" turns the clock off.
     */
    public final boolean isClockOn(SharedPreferences sharedPrefs, int appwidgetId) {
        String clockFormat = sharedPrefs.getString(prefKey("clock_format", appwidgetId), getDefaultClockFormat());
        return !clockFormat.equals("Off");
    }

    public final boolean usesClock(SharedPreferences sharedPrefs, int appwidgetId) {
        return isClockOn(sharedPrefs, appwidgetId);
    }

    /**
     * The ComponentName built from this class is used to look up installed widget ids and to
     * address the fallback click broadcast. Any other subclass uses its own class.
     */
    public final Class getServiceClass() {
        Class service;

        if (getClass().equals(TextDateWidget.class)) {
            service = TextDateWidgetService.class;
        } else if (getClass().equals(TextDateGreetingWidget.class)) {
            service = TextDateGreetingWidgetService.class;
        } else {
            service = getClass();
        }

        return service;
    }

    /**
     * Opens the app named by packageName when the PackageManager gives it a launch intent. An
     * empty name, or a package with no launch intent, falls back to a broadcast. Both branches use
     * request code 0 and FLAG_IMMUTABLE.
     */
    public PendingIntent buildClickIntent(Context context, String packageName) {
        if (packageName.length() > 0) {
            Intent appLaunchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (appLaunchIntent != null) {
                return PendingIntent.getActivity(context, 0, appLaunchIntent, PendingIntent.FLAG_IMMUTABLE);
            }
        }

        // The broadcast's action is getWidgetId. When getServiceClass is this provider's own
        // class, onReceive gets a non-update action with no id extra and so refreshes every
        // installed instance.
        return PendingIntent.getBroadcast(
            context,
            0,
            new Intent(context, getServiceClass()).setAction(getWidgetId()),
            PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Static, and it reads no widget settings itself because updateWidget passes them in. Each
     * line of dateFormatTemplate becomes one line of text, all formatted from one timestamp, and
     * size is handed to renderLines as the text size in pixels.
     */
    public static Bitmap generateBitmap(
        Context context,
        boolean showGreeting,
        boolean useDeviceLocale,
        String dateFormatTemplate,
        String alignment,
        String greeting,
        String preClockFormat,
        String[] colours,
        int size
    ) {
        final Trace generateBitmapTrace = Performance.newTrace("widget.bitmap.generate");
        // When RemoteConfig reports true for "widget", the stored template is ignored. The empty
        // template then yields one empty line, which renderLines draws at the width of a space.
        dateFormatTemplate = (RemoteConfig.getInstance().getBoolean("widget")) ? "" : dateFormatTemplate;

        final Date date = new Date(System.currentTimeMillis());
        // Only the first locale of the system configuration is used, and only when useDeviceLocale
        // is true; otherwise patterns are formatted in English.
        final Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        final Locale finalLocale = (useDeviceLocale) ? locale : Locale.ENGLISH;
        // String.split drops trailing empty strings, so a template ending in newlines produces no
        // blank lines at the bottom, while blank lines at the top or in between are kept.
        final String[] dateFormatLines = dateFormatTemplate.split("\n");
        final String[] formattedDates = new String[dateFormatLines.length];

        // Each value stays "unknown" when the permission is missing, the query yields no row, or
        // the column is absent or null.
        String locationString = "unknown";
        String countryString = "unknown";
        String weatherString = "unknown";
        String temperatureString = "unknown";
        String cityString = "unknown";

        ContentResolver contentResolver = context.getContentResolver();
        int permissionCheck = ContextCompat.checkSelfPermission(context, "app.alrenex.retro.permission.READ_WEATHER_DATA");
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Only the first row is read. The try-with-resources closes the cursor on every path,
            // and an exception part way through goes to ErrorReporter while the values already
            // read are kept.
            try (Cursor cursor = contentResolver.query(Uri.parse("content://app.alrenex.retro.weather.provider/data"), null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int locationIndex = cursor.getColumnIndex("location");
                    if (locationIndex > -1 && !cursor.isNull(locationIndex)) {
                        locationString = cursor.getString(locationIndex);
                    }

                    int countryIndex = cursor.getColumnIndex("country");
                    if (countryIndex > -1 && !cursor.isNull(countryIndex)) {
                        countryString = cursor.getString(countryIndex);
                    }

                    int weatherIndex = cursor.getColumnIndex("condition");
                    if (weatherIndex > -1 && !cursor.isNull(weatherIndex)) {
                        weatherString = cursor.getString(weatherIndex);
                    }

                    int temperatureIndex = cursor.getColumnIndex("current_temperature");
                    if (temperatureIndex > -1 && !cursor.isNull(temperatureIndex)) {
                        temperatureString = cursor.getString(temperatureIndex);
                    }

                    int cityIndex = cursor.getColumnIndex("city");
                    if (cityIndex > -1 && !cursor.isNull(cityIndex)) {
                        cityString = cursor.getString(cityIndex);
                    }
                }
            } catch (Exception e) {
               ErrorReporter.getInstance().recordException(e);
            }
        }

        for (int idx = 0; idx < formattedDates.length; idx++) {
            String line = dateFormatLines[idx];
            // Without the greeting option the token is left as text and is printed verbatim. The
            // greeting and weather values are inserted before the date tokens are replaced, so a
            // value containing a token such as {day} is expanded as well, and their apostrophes
            // are escaped like the template's own.
            if (showGreeting) {
                line = line.replace("{greeting}", greeting);
            }

            // The whole line becomes one SimpleDateFormat quoted literal; each token closes the
            // quote, adds its pattern letters and reopens it. Weather values go in first, then
            // all apostrophes are parked as "µµ". The next step must drop the empty "''" pairs
            // before turning "µµ" back into "''", or the restored apostrophes would be deleted
            // too. Example: "It's {day}" becomes "'Itµµs 'd''", then "'It''s 'd". A lone
            // apostrophe between tokens or at the line's edge is left as "'µµ'", a literal of its
            // own, which becomes "''" outside the quotes: "'{year}" gives "'µµ'yyyy", then
            // "''yyyy". With the clock "Off", the clock tokens stay inside the quotes and print
            // verbatim.
            String escapedLine = "'" + line
                                        .replace("{location}", locationString)
                                        .replace("{country}", countryString)
                                        .replace("{weather}", weatherString)
                                        .replace("{temperature}", temperatureString)
                                        .replace("{city}", cityString)
                                        .replace("'", "µµ")
                                        .replace("{weekday}", "'EEEE'")
                                        .replace("{day}", "'d'")
                                        .replace("{month}", "'MMMM'")
                                        .replace("{year}", "'yyyy'")
                                        .replace("{hour}", (preClockFormat.equals("Off")) ? "{hour}" : (preClockFormat.equals("24h format")) ? "'HH'" : "'h'")
                                        .replace("{minute}", (preClockFormat.equals("Off")) ? "{minute}" : "'mm'")
                                        .replace("{am/pm}", (preClockFormat.equals("Off")) ? "{am/pm}" : "'a'")
                                    + "'";

            // Turn the escaped literal single quotes back into doubled quotes, so they are
            // not confused with the SimpleDateFormat literal opening/closing single quote.
            String replacedLiteralQuotesLine = escapedLine
                                                    .replace("''", "")
                                                    .replace("'µµ'", "µµ")
                                                    .replace("µµ", "''");

            // Every line formats the same Date taken once above, so the lines never straddle a
            // minute change. Pattern letters are interpreted in finalLocale, so {month} gives a
            // localized month name only with the device locale.
            formattedDates[idx] = new SimpleDateFormat(replacedLiteralQuotesLine, finalLocale).format(date);

            // For non-English languages, replace every "i" with its locale-specific upper-case form.
            if (finalLocale != null && !finalLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                // Example: with a German device locale, "Mittwoch" becomes "MIttwoch"; with
                // Turkish, each "i" becomes a dotted capital.
                formattedDates[idx] = formattedDates[idx].replace("i", "i".toUpperCase(finalLocale));
            }
        }

        // Each comma-separated entry must be a colour that Color.parseColor accepts, or it throws
        // and no bitmap is made. One entry draws in a solid colour, and two or more draw as a
        // gradient.
        int[] textColours = Arrays.stream(colours).mapToInt(Color::parseColor).toArray();

        Bitmap bitmap = renderLines(
            context,
            formattedDates,
            size,
            textColours,
            alignment
        );
        generateBitmapTrace.stop();

        return bitmap;
    }

    /**
     * These defaults are used by updateWidget and isClockOn when an instance has no stored value
     * for the matching key.
     */
    public abstract String getDefaultDateFormat();
    public abstract boolean getDefaultShowGreeting();
    public abstract String getDefaultClockFormat();

    public abstract String getWidgetType();
    /**
     * Also serves as the prefs file name prefix and as the action of the fallback click broadcast.
     */
    public abstract String getWidgetId();

    /**
     * One SharedPreferences file per subclass; every instance's settings and the shared
     * needs_time_tick flag live in it.
     */
    public String getPrefsName() {
        return getWidgetId() + ".";
    }

    /**
     * Keys repeat the file prefix and end in the instance id with no separator: if getWidgetId
     * returns "clock", prefKey("size", 7) is "clock.size7".
     */
    public String prefKey(String key, int widgetId) {
        return getPrefsName() + key + widgetId;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Analytics failures are caught and passed to ErrorReporter, so the lifecycle callback
        // still completes.
        try {
            Analytics.getInstance().getTracker().track("widget", new HashMap<String, String>() {{
                put("type", getWidgetType());
                put("action", "enabled");
            }});
        } catch (Exception e) {
            ErrorReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // clear() empties the whole file once the last instance is gone, which also drops
        // needs_time_tick, so the next read falls back to its default.
        SharedPreferences.Editor editor = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();

        try {
            Analytics.getInstance().getTracker().track("widget", new HashMap<String, String>() {{
                put("type", getWidgetType());
                put("action", "disabled");
            }});
        } catch (Exception e) {
            ErrorReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Each id gets its own editor, and apply() writes asynchronously, so the removals may not
        // yet be on disk when this method returns.
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences.Editor editor = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit();
            editor.remove(prefKey("show_greeting", appWidgetId))
                    .remove(prefKey("use_device_locale", appWidgetId))
                    .remove(prefKey("date_format", appWidgetId))
                    .remove(prefKey("alignment", appWidgetId))
                    .remove(prefKey("greeting_morning", appWidgetId))
                    .remove(prefKey("greeting_afternoon", appWidgetId))
                    .remove(prefKey("greeting_evening", appWidgetId))
                    .remove(prefKey("greeting_night", appWidgetId))
                    .remove(prefKey("clock_format", appWidgetId))
                    .remove(prefKey("tap_target", appWidgetId))
                    .apply();
        }

        try {
            Analytics.getInstance().getTracker().track("widget", new HashMap<String, String>() {{
                put("type", getWidgetType());
                put("action", "deleted");
            }});
        } catch (Exception e) {
            ErrorReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Update broadcasts and null actions go to the superclass. Any other action is handled
        // here without calling super: it refreshes the ids in EXTRA_APPWIDGET_IDS, or all
        // installed instances when there are none.
        String action = intent.getAction();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        SharedPreferences sharedPrefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        // Read before any refresh below writes the flag, so this branch acts on the value left by
        // the previous broadcast.
        boolean needsTimeTick = sharedPrefs.getBoolean("needs_time_tick", false);

        if (action == null || action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // The service starts only when the app is exempt from battery optimizations. For an
            // update broadcast, AppWidgetProvider then calls onUpdate with the ids it carries.
            if (needsTimeTick && powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                context.getApplicationContext().startForegroundService(new Intent(context.getApplicationContext(), UpdateService.class));
            }

            super.onReceive(context, intent);
            return;
        }

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            onUpdate(context, appWidgetManager, appWidgetIds);
        } else {
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, getServiceClass()));
            boolean clockInUse = false;

            if (ids.length > 0) {
                onUpdate(context, appWidgetManager, ids);
                // Computed with isClockOn, so an instance with no stored clock_format uses the
                // widget's default clock format.
                clockInUse = Arrays.stream(ids).anyMatch(id -> usesClock(sharedPrefs, id));
            }

            // This full refresh is the only place that writes false: with no installed instances,
            // or none with the clock on, the flag is cleared.
            sharedPrefs.edit().putBoolean("needs_time_tick", clockInUse).apply();
        }

        // The default here is true, unlike above. If the ids arrived in the extra and every
        // instance has the clock off, the flag was never written, and the service still starts.
        if (sharedPrefs.getBoolean("needs_time_tick", true) && powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            context.getApplicationContext().startForegroundService(new Intent(context.getApplicationContext(), UpdateService.class));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The trace spans the whole batch, so its duration covers every instance rendered.
        widgetTrace.start();
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        widgetTrace.stop();
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The hour of day in the default time zone picks the value: 0–4 night, 5–11 morning, 12–16
     * afternoon, 17–23 evening. Example: at 16:59 the afternoon value is returned, and at 17:00
     * the evening one.
     */
    public static String pickGreeting(String morningValue, String afternoonValue, String eveningValue, String nightValue) {
        String greeting = "day";
        int hour = Calendar.getInstance(Locale.ENGLISH).get(Calendar.HOUR_OF_DAY);
        if (hour >= 0 && hour < 5) {
            greeting = nightValue;
        } else if (hour >= 5 && hour < 12) {
            greeting = morningValue;
        } else if (hour >= 12 && hour < 17) {
            greeting = afternoonValue;
        } else if (hour >= 17 && hour <= 23) {
            greeting = eveningValue;
        }

        return greeting;
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_custom);
        // Each update rebuilds the RemoteViews from scratch, so the loading placeholder has to be
        // hidden again every time.
        remoteViews.setViewVisibility(R.id.widget_custom_loading_placeholder, View.GONE);

        SharedPreferences sharedPrefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        boolean showGreeting = sharedPrefs.getBoolean(prefKey("show_greeting", appWidgetId), getDefaultShowGreeting());
        boolean useDeviceLocale = sharedPrefs.getBoolean(prefKey("use_device_locale", appWidgetId), useDeviceLocaleDefault);
        String tapTarget = sharedPrefs.getString(prefKey("tap_target", appWidgetId), "");
        final String dateFormat = sharedPrefs.getString(prefKey("date_format", appWidgetId), getDefaultDateFormat());
        final String alignment = sharedPrefs.getString(prefKey("alignment", appWidgetId), "Left");
        final String greetingMorning = sharedPrefs.getString(prefKey("greeting_morning", appWidgetId), "Morning");
        final String greetingAfternoon = sharedPrefs.getString(prefKey("greeting_afternoon", appWidgetId), "Afternoon");
        final String greetingEvening = sharedPrefs.getString(prefKey("greeting_evening", appWidgetId), "Evening");
        final String greetingNight = sharedPrefs.getString(prefKey("greeting_night", appWidgetId), "Night");
        final String clockFormat = sharedPrefs.getString(prefKey("clock_format", appWidgetId), getDefaultClockFormat());
        // A comma-separated list; the default "#FFFFFF" is a single entry, so the text is drawn in
        // solid white.
        final String[] colours = sharedPrefs.getString(prefKey("colour", appWidgetId), "#FFFFFF").split(",");

        String dateFormatSansClockTokens = dateFormat.replace("{hour}", "").replace("{minute}", "").replace("{am/pm}", "");
        // A stored size wins. Otherwise the size is 200 when the template holds only clock tokens
        // and plain text, and 60 when it has any other brace. Example: "{hour}:{minute}" reduces
        // to ":" and gets 200, while "{day} {month}" gets 60.
        int size = sharedPrefs.getInt(prefKey("size", appWidgetId), (dateFormatSansClockTokens.contains("{")) ? 60 : 200);

        // Any one instance with its clock on sets the shared flag for the whole subclass; this
        // method never resets it.
        if (!clockFormat.equals("Off")) {
            sharedPrefs.edit().putBoolean("needs_time_tick", true).apply();
        }

        final String greeting = pickGreeting(greetingMorning, greetingAfternoon, greetingEvening, greetingNight);

        Bitmap bitmap = generateBitmap(
            context,
            showGreeting,
            useDeviceLocale,
            dateFormat,
            alignment,
            greeting,
            clockFormat,
            colours,
            size
        );

        int viewId = R.id.widget_custom_text_left;
        // All three aligned views are hidden first, so switching alignment leaves no stale bitmap
        // showing. An unknown alignment falls back to the left view, matching the left placement
        // in renderLines.
        remoteViews.setViewVisibility(R.id.widget_custom_text_left, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_custom_text_center, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_custom_text_right, View.GONE);

        switch (alignment) {
            case "Left":
                viewId = R.id.widget_custom_text_left;
                break;
            case "Center":
                viewId = R.id.widget_custom_text_center;
                break;
            case "Right":
                viewId = R.id.widget_custom_text_right;
                break;
        }

        remoteViews.setViewVisibility(viewId, View.VISIBLE);
        remoteViews.setImageViewBitmap(viewId, bitmap);
        // A fresh click intent is built on each update, so a changed tap_target takes effect at
        // the next render.
        remoteViews.setOnClickPendingIntent(viewId, buildClickIntent(context, tapTarget));
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        try {
            widgetTrace.putAttribute("type", getWidgetType());
            widgetTrace.putAttribute("config_use_locale", useDeviceLocale ? "yes" : "no");
            widgetTrace.putAttribute("config_colour", String.join(",", colours));
            // Checks the template for clock tokens, not clock_format: an instance with the clock
            // "Off" but {hour} in its template still reports yes.
            widgetTrace.putAttribute("config_clock", (dateFormat.contains("{hour}") || dateFormat.contains("{minute}")) ? "yes" : "no");
            widgetTrace.putAttribute("config_shortcut", tapTarget.equals("") ? "no" : "yes");
            widgetTrace.incrementMetric("tick", 1);

            // Sampling: nextInt(200) hits 24 about once in 200 updates when the flag is set, and
            // nextInt(25) about once in 25 otherwise, where 24 is its largest value.
            boolean needsTimeTick = sharedPrefs.getBoolean("needs_time_tick", false);
            if (new Random().nextInt(needsTimeTick ? 200 : 25) == 24) {
                Analytics.getInstance().getTracker().track("widget", new HashMap<String, String>() {{
                    put("type", getWidgetType());
                    put("action", "tick");
                    put("show_greeting", (showGreeting) ? "yes" : "no");
                    put("use_locale", useDeviceLocale ? "yes" : "no");
                    put("alignment", alignment);
                    put("colour", String.join(",", colours));
                    put("clock", clockFormat);
                    put("clock_used", (dateFormat.contains("{hour}") || dateFormat.contains("{minute}")) ? "yes" : "no");
                    put("shortcut", tapTarget.equals("") ? "no" : "yes");
                    put("size", Integer.toString(size));
                    put("key", RemoteConfig.getInstance().getString("widget"));
                }});
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().recordException(e);
        }
    }

    /**
     * Draws the lines top to bottom on a transparent ARGB_8888 bitmap sized to the widest line and
     * the line count, then shrinks it uniformly if it exceeds the screen. textSize is in pixels.
     * Alignments "Center" and "Right" are handled, and anything else draws at the left edge.
     */
    public static Bitmap renderLines(
        Context context,
        String[] lines,
        float textSize,
        int[] colours,
        String alignment
    ) {
        Trace scaleBitmapTrace = Performance.getInstance().createTrace("widget.bitmap.scale");
        scaleBitmapTrace.start();
        Typeface customTypeface = Typeface.createFromAsset(context.getAssets(), "RetroMode.ttf");
        Paint textPaint = new Paint();

        textPaint.setTextSize(textSize);
        textPaint.setTypeface(customTypeface);
        textPaint.setTextAlign(Paint.Align.LEFT);

        // ascent() is negative above the baseline, so negating it gives the first baseline's
        // distance from the top and keeps the tallest glyphs inside the bitmap.
        float textActualBaseline = -textPaint.ascent();

        // Compares drawn widths, not character counts, so a shorter line of wide glyphs can win.
        // Starting from a space keeps an all-empty input at least a space wide.
        String longestLine = " "; // Default minimum width
        for (String line : lines) {
            if (textPaint.measureText(line) > textPaint.measureText(longestLine)) {
                longestLine = line;
            }
        }

        int width = (int) (textPaint.measureText(longestLine) + 0.5f); // round
        // Line pitch is descent plus the positive ascent, rounded half up. Example: ascent -46.2
        // and descent 11.9 give 58, so three lines make a bitmap 174 tall with baselines at 46.2,
        // 104.2 and 162.2.
        int baselineToBaseline = (int) (textPaint.descent() + textActualBaseline + 0.5f);
        int height = baselineToBaseline * ((lines.length == 0) ? 1 : lines.length); // at least one line tall

        if (height < 1 || width < 1) {
            scaleBitmapTrace.incrementMetric("dimensions_invalid", 1);

            // Probe the dimensions so invalid ones get reported before they are clamped.
            try {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (IllegalArgumentException e) {
                StringBuilder report = new StringBuilder();
                report.append("Bitmap height: ").append(height).append("; ");
                report.append("width: ").append(width).append("; ");
                report.append("longestLine: ").append(textPaint.measureText(longestLine)).append("; ");
                report.append("descent: ").append(textPaint.descent());
                ErrorReporter.getInstance().log(report.toString());
                ErrorReporter.getInstance().log("Message text: " + Arrays.toString(lines));
                ErrorReporter.getInstance().recordException(e);

                // Clamping happens only in the catch, after the rejected sizes have been logged
                // with the measurements that produced them.
                height = Math.max(height, 1);
                width = Math.max(width, 1);
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        Rect clipBounds = new Rect();
        // A fresh canvas clips to the whole bitmap, so canvasWidth equals width; clipBounds is
        // then reused as a scratch rectangle for text bounds.
        bitmapCanvas.getClipBounds(clipBounds);
        int canvasWidth = clipBounds.width();

        if (colours.length == 1) {
            textPaint.setColor(colours[0]);
        } else {
            // Null positions spread the colours evenly along the diagonal from the top-left to the
            // bottom-right corner, and CLAMP holds the end colours past its ends.
            textPaint.setShader(new LinearGradient(0, 0, width, height, colours, null, Shader.TileMode.CLAMP));
        }

        for (int line = 0; line < lines.length; line++) {
            float xPos = 0f;

            if (alignment.equals("Center")) {
                textPaint.getTextBounds(lines[line], 0, lines[line].length(), clipBounds);
                // Centres the drawn ink, not the advance width: getTextBounds measures the visible
                // glyphs, and subtracting bounds.left cancels their left bearing.
                xPos = canvasWidth / 2f - clipBounds.width() / 2f - clipBounds.left;
            } else if (alignment.equals("Right")) {
                // Example: width 300 and a line measuring 120.4 give 120, so the line starts at x
                // 180 and ends flush with the right edge.
                xPos = width - (int) (textPaint.measureText(lines[line]) + 0.5f);
            }

            bitmapCanvas.drawText(lines[line], xPos, textActualBaseline + (baselineToBaseline * line), textPaint);
        }

        int deviceHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        // Scales by the smaller ratio so the aspect ratio is kept and both sides fit. Example: a
        // 2160×400 bitmap on a 1080×2340 screen gives ratios 0.5 and 5.85, so it becomes 1080×200.
        if (width > deviceWidth || height > deviceHeight) {
            scaleBitmapTrace.incrementMetric("dimensions_oversized", 1);
            float scaleX = deviceWidth / (float) width;
            float scaleY = deviceHeight / (float) height;
            float scale = Math.min(scaleX, scaleY);

            if (height < 1 || width < 1) {
                scaleBitmapTrace.incrementMetric("dimensions_invalid", 1);

                try {
                    Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
                } catch (IllegalArgumentException e) {
                    StringBuilder report = new StringBuilder();
                    report.append("Bitmap height: ").append(height).append("; ");
                    report.append("width: ").append(width).append("; ");
                    report.append("longestLine: ").append(textPaint.measureText(longestLine)).append("; ");
                    report.append("descent: ").append(textPaint.descent()).append("; ");
                    report.append("deviceHeight: ").append(deviceHeight).append("; ");
                    report.append("deviceWidth: ").append(deviceWidth);
                    ErrorReporter.getInstance().log(report.toString());
                    ErrorReporter.getInstance().log("Message text: " + Arrays.toString(lines));
                    ErrorReporter.getInstance().recordException(e);

                    height = Math.max(height, 1);
                    width = Math.max(width, 1);
                }
            }

            // The smoothing flag filters while shrinking; the scaled copy replaces bitmap, so the
            // full-size drawing is not returned.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
        }

        scaleBitmapTrace.stop();
        return bitmap;
    }
}
