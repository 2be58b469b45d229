/*
 * Tests the text-date widget providers under Robolectric by comparing, pixel by pixel, the bitmaps
 * they draw with bitmaps drawn directly by TextDateWidgetProvider.renderLines from the expected
 * text. Widgets are placed through the shadow AppWidgetManager with the widget_custom layout, and
 * the bitmap on their image view is read back. Templates go through generateBitmap with fixed
 * styling, so only the template and clock format vary. Other tests cover the permission gate on
 * weather placeholders, how broadcasts redraw, realign and request time ticks, and which
 * per-widget preferences deletion and disabling clear.
 */
package o;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;

import app.alrenex.retro.iconpack.R;
import app.alrenex.retro.iconpack.services.TextDateGreetingWidgetService;
import app.alrenex.retro.iconpack.services.TextDateWidgetService;
import app.alrenex.retro.iconpack.services.UpdateService;
import app.alrenex.retro.iconpack.services.WidgetClockDigitalService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The text widgets as the launcher places them and as broadcasts reach them. */
@RunWith(RobolectricTestRunner.class)
public class TextDateWidgetProviderTest {
    /**
     * Both are fields so every helper reads the same application and the same shadow, which holds
     * the placed widgets.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void noKillSwitch() {
        // An empty map undoes the "widget" default that templateTextRules sets, which would
        // otherwise leave the text blank in tests that run after it.
        RemoteConfig.getInstance().setDefaults(Map.of());
    }

    /**
     * Names come out in English whatever the default locale: "EEEE" gives a full weekday such as
     * "Monday", and "d MMMM yyyy" gives day, full month name and year.
     */
    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    /**
     * Reference bitmap: each string is one line, drawn white and left-aligned at the given size by
     * the same renderLines the provider output is compared with.
     */
    private Bitmap text(int size, String... lines) {
        return TextDateWidgetProvider.renderLines(app, lines, size, new int[]{Color.WHITE}, "Left");
    }

    /**
     * Reads every ARGB pixel row by row with stride equal to the width, so a 2x3 bitmap gives 6
     * ints; arrays of different lengths, as from differently sized text, fail at once.
     */
    private static int[] pixels(Bitmap b) {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return pixels;
    }

    private static void same(Bitmap expected, Bitmap actual) {
        assertArrayEquals(pixels(expected), pixels(actual));
    }

    // The template, with greeting "y'all", draws as the expected text.
    private void renders(String expected, String template, String clock) {
        // The fixed arguments ("Left", white, size 20) match text(20, …), so any pixel difference
        // comes from the template, greeting or clock handling.
        same(text(20, expected), TextDateWidgetProvider.generateBitmap(app, true, false, template, "Left", "y'all", clock, new String[]{"#FFFFFF"}, 20));
    }

    /**
     * Looks the view up in what the shadow shows for this widget id, so after a provider redraw it
     * reflects the new alignment and visibility.
     */
    private View view(int id, int viewId) {
        return widgets.getViewFor(id).findViewById(viewId);
    }

    /**
     * Creating the widget runs the provider's update; the bitmap is read from the left text view,
     * where the default alignment puts the text.
     */
    private Bitmap placed(Class<? extends TextDateWidgetProvider> provider) {
        int id = widgets.createWidget(provider, R.layout.widget_custom);
        return ((BitmapDrawable) ((ImageView) view(id, R.id.widget_custom_text_left)).getDrawable()).getBitmap();
    }

    /**
     * Each provider class has its own preferences file, named by getPrefsName; mode 0 is
     * MODE_PRIVATE.
     */
    private SharedPreferences prefs(TextDateWidgetProvider provider) {
        return app.getSharedPreferences(provider.getPrefsName(), 0);
    }

    @Test
    public void placedWidgetsDrawTheirDefaults() {
        // Date widget default: two lines, weekday then day, month and year, at size 60.
        same(text(60, now("EEEE"), now("d MMMM yyyy")), placed(TextDateWidgetService.class));
        // The expected greeting comes from pickGreeting itself, so the check holds at any hour.
        same(text(60, "Good " + TextDateWidgetProvider.pickGreeting("Morning", "Afternoon", "Evening", "Night") + "!"),
                placed(TextDateGreetingWidgetService.class));
        // The clock's text depends on the time, so this only checks that something wider than one
        // pixel was drawn.
        assertTrue(placed(WidgetClockDigitalService.class).getWidth() > 1);
        // The clock's default format asks for time ticks.
        assertTrue(prefs(new WidgetClockDigitalService()).getBoolean("needs_time_tick", false));
    }

    @Test
    public void templateTextRules() {
        // Text outside tokens is literal, apostrophes included.
        renders("It's day " + now("d"), "It's day {day}", "Off");
        renders("Hi y'all", "Hi {greeting}", "Off");
        // A lone apostrophe beside a token or at the line's edge draws once.
        renders("'" + now("yyyy"), "'{year}", "Off");
        renders(now("d") + "'" + now("MMMM") + " " + now("EEEE") + "'s", "{day}'{month} {weekday}'s", "Off");
        // Clock "Off" keeps the clock tokens verbatim.
        renders("{hour}:{minute} {am/pm}", "{hour}:{minute} {am/pm}", "Off");
        // The device's regional English keeps its lowercase i.
        same(text(20, "fine " + now("d")), TextDateWidgetProvider.generateBitmap(app, false, true, "fine {day}", "Left", "", "Off", new String[]{"#FFFFFF"}, 20));
        // With "12h format" the {am/pm} token is filled in, matching the English "a" pattern, AM
        // or PM.
        renders(now("a"), "{am/pm}", "12h format");
        // Remote "widget" blanks the text: one empty, transparent line.
        RemoteConfig.getInstance().setDefaults(Map.of("widget", true));
        renders("", "It's {day}\nsecond", "Off");
    }

    /**
     * Every query returns one row: a city containing an apostrophe, a temperature, and a null
     * country; there is no weather column.
     */
    public static class Weather extends ContentProvider {
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"city", "current_temperature", "country"});
            cursor.addRow(new Object[]{"L'Aquila", "21", null});
            return cursor;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void weatherPlaceholdersNeedThePermission() {
        Robolectric.setupContentProvider(Weather.class, "app.alrenex.retro.weather.provider");
        // The provider has a city, but without the read permission {city} still draws as
        // "unknown".
        renders("unknown", "{city}", "Off");
        shadowOf(app).grantPermissions("app.alrenex.retro.permission.READ_WEATHER_DATA");
        // A missing column or a null value keeps "unknown".
        renders("L'Aquila 21 unknown unknown", "{city} {temperature} {country} {weather}", "Off");
    }

    @Test
    public void otherBroadcastsRedrawAlignAndTrackTheClock() {
        // Used directly for onReceive, preference names and keys; the shadow creates its own
        // instance for the placed widget.
        TextDateWidgetProvider provider = new TextDateWidgetService();
        SharedPreferences prefs = prefs(provider);
        Intent tick = new Intent(Intent.ACTION_TIME_TICK);
        int id = widgets.createWidget(TextDateWidgetService.class, R.layout.widget_custom);
        // No tap target: a broadcast to itself.
        view(id, R.id.widget_custom_text_left).performClick();
        // The action sent is the provider's getWidgetId, the same action the update service's
        // receiver is sent next.
        assertEquals(provider.getWidgetId(), shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Redrawn by the update service's receiver, the tap still reaches the placed widget's receiver.
        UpdateService.textDateReceiver.onReceive(app, new Intent(provider.getWidgetId()));
        view(id, R.id.widget_custom_text_left).performClick();
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(shadowOf(app).getBroadcastIntents().get(1), 0).size());
        // The exemption holds for both ticks below; only the tick with a 24h clock starts
        // UpdateService.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // No stored clock format: the date widget's default, "Off".
        provider.onReceive(app, tick);
        // The default of true makes this fail unless the key was actually written as false.
        assertFalse(prefs.getBoolean("needs_time_tick", true));
        // With the clock off, the tick starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // Keys are per widget id through prefKey; commit writes synchronously, so the next
        // onReceive reads all three values.
        prefs.edit().putString(provider.prefKey("alignment", id), "Center").putString(provider.prefKey("tap_target", id), app.getPackageName())
                .putString(provider.prefKey("clock_format", id), "24h format").commit();
        provider.onReceive(app, tick);
        // Here the default is false, so the 24h clock format must have stored true.
        assertTrue(prefs.getBoolean("needs_time_tick", false));
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        View center = view(id, R.id.widget_custom_text_center);
        assertEquals(View.VISIBLE, center.getVisibility());
        // Center alignment shows the center text view and hides the left one, so only one of them
        // draws.
        assertEquals(View.GONE, view(id, R.id.widget_custom_text_left).getVisibility());
        // An app tap target opens the app.
        center.performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deletingAndDisablingClearTheSettings() {
        TextDateWidgetProvider provider = new TextDateGreetingWidgetService();
        SharedPreferences prefs = prefs(provider);
        // Two widget ids, 1 and 2, each with its own date_format key in the same preferences file.
        prefs.edit().putString(provider.prefKey("date_format", 1), "a").putString(provider.prefKey("date_format", 2), "c").commit();
        provider.onDeleted(app, new int[]{1});
        // onDeleted removed only widget 1's key, leaving widget 2's entry as the whole map.
        assertEquals(Map.of(provider.prefKey("date_format", 2), "c"), prefs.getAll());
        // onDisabled, which Android sends when the provider's last widget is removed, empties the
        // file entirely.
        provider.onDisabled(app);
        assertTrue(prefs.getAll().isEmpty());
    }
}
