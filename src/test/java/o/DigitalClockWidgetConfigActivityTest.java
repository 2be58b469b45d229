package o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.alrenex.retro.iconpack.R;
import app.alrenex.retro.iconpack.activities.WidgetConfigurationDigitalClockActivity;
import app.alrenex.retro.iconpack.activities.WidgetConfigurationTextDateActivity;
import app.alrenex.retro.iconpack.services.TextDateWidgetService;
import app.alrenex.retro.iconpack.services.UpdateService;
import app.alrenex.retro.iconpack.services.WidgetClockDigitalService;

import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** The text widgets' configuration screens, as the launcher opens them. */
@RunWith(RobolectricTestRunner.class)
public class DigitalClockWidgetConfigActivityTest {

    /** The weather app's provider: one row, status "success". */
    public static class WeatherProvider extends ContentProvider {
        /**
         * Returning true reports the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every query, whatever its uri or selection, gets the same single row with status
            // "success".
            MatrixCursor c = new MatrixCursor(new String[] {"status"});
            c.addRow(new Object[] {"success"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * setup() takes the activity through create, start, resume and becoming visible, so it has
     * loaded its stored settings before the test touches any view.
     */
    private <T extends Activity> T open(Class<T> cls, int id) {
        return Robolectric.buildActivity(cls, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    private SharedPreferences prefs(TextDateWidgetProvider config) {
        return app.getSharedPreferences(config.getPrefsName(), Context.MODE_PRIVATE);
    }

    private static void save(Activity a) {
        a.findViewById(R.id.widget_custom_settings_save_button).performClick();
    }

    /**
     * Reads the title view of the most recent dialog; if no dialog was shown, getLatestDialog
     * gives null and this throws.
     */
    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void textWidgetLoadsChangesAndSaves() {
        Robolectric.setupContentProvider(WeatherProvider.class, "app.alrenex.retro.weather.provider");
        TextDateWidget config = new TextDateWidget();
        SharedPreferences prefs = prefs(config);
        int id = widgets.createWidget(TextDateWidgetService.class, R.layout.widget_custom);
        // These values are seeded before the screen opens, so they should appear in the loaded
        // controls.
        prefs.edit().putString(config.prefKey("date_format", id), "{day}").putString(config.prefKey("alignment", id), "Center")
                .putString(config.prefKey("greeting_morning", id), "Hi").putString(config.prefKey("colour", id), "#FF5555").commit();

        Activity a = open(WidgetConfigurationTextDateActivity.class, id);
        EditText format = a.findViewById(R.id.widget_custom_settings_format_date);
        EditText morning = a.findViewById(R.id.widget_custom_settings_greeting_morning);
        RadioGroup colours = a.findViewById(R.id.widget_custom_settings_colour_choice);
        assertEquals("{day}", format.getText().toString());
        assertTrue(((RadioButton) a.findViewById(R.id.widget_custom_settings_align_button_center)).isChecked());
        assertEquals("Hi", morning.getText().toString());
        // Colour choices are radio buttons with numeric ids starting at 1; the seeded single
        // colour matches the button with id 1.
        assertEquals(1, colours.getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.widget_custom_settings_placeholder_location).getVisibility());

        // Each placeholder button inserts its token at the cursor
        format.setSelection(0);
        // The cursor starts at 0 and each click inserts at the cursor and moves it past the token,
        // so the tokens appear in click order ahead of the original {day}.
        for (String b : "year month day weekday greeting hour minute ampm location".split(" ")) {
            a.findViewById(a.getResources().getIdentifier("widget_custom_settings_placeholder_" + b, "id", a.getPackageName())).performClick();
        }
        // The ampm button inserts "{am/pm}", not "{ampm}".
        String text = "{year}{month}{day}{weekday}{greeting}{hour}{minute}{am/pm}{location}{day}";
        assertEquals(text, format.getText().toString());

        a.findViewById(R.id.widget_custom_settings_checkbox_show_greeting).performClick();
        morning.setText("Yo");
        a.findViewById(R.id.widget_custom_settings_align_button_right).performClick();
        // Choosing button 2, turning the gradient on and choosing button 3 builds two colours,
        // which are saved joined by a comma.
        colours.findViewById(2).performClick();
        a.findViewById(R.id.widget_custom_settings_gradient_toggle).performClick();
        colours.findViewById(3).performClick();
        ((Slider) a.findViewById(R.id.widget_custom_settings_size)).setValue(20f);
        save(a);

        assertEquals(text, prefs.getString(config.prefKey("date_format", id), null));
        assertTrue(prefs.getBoolean(config.prefKey("show_greeting", id), false));
        assertEquals("Yo", prefs.getString(config.prefKey("greeting_morning", id), null));
        assertEquals("Right", prefs.getString(config.prefKey("alignment", id), null));
        assertEquals("#55FF55,#5599FF", prefs.getString(config.prefKey("colour", id), null));
        // The slider's float 20 is stored as an int.
        assertEquals(20, prefs.getInt(config.prefKey("size", id), 0));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(a.isFinishing());
        // After the save, the placed widget shows its right-aligned text view, matching the chosen
        // alignment.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_custom_text_right).getVisibility());
    }

    @Test
    public void aSavedColourThatMatchesNoChoiceFallsBackToTheFirst() {
        TextDateWidget config = new TextDateWidget();
        int id = widgets.createWidget(TextDateWidgetService.class, R.layout.widget_custom);
        // The first stored colour matches none of the radio choices.
        prefs(config).edit().putString(config.prefKey("colour", id), "#123456,#FF5555").commit();
        Activity a = open(WidgetConfigurationTextDateActivity.class, id);
        // Clearing and toggling the gradient leaves one colour; because the stored one matched
        // nothing, the first choice, "#FFFFFF", is what gets saved.
        a.findViewById(R.id.widget_custom_settings_gradient_clear).performClick();
        a.findViewById(R.id.widget_custom_settings_gradient_toggle).performClick();
        save(a);
        assertEquals("#FFFFFF", prefs(config).getString(config.prefKey("colour", id), null));
    }

    @Test
    public void textSaveRefusals() {
        TextDateWidget config = new TextDateWidget();
        SharedPreferences prefs = prefs(config);
        int id = widgets.createWidget(TextDateWidgetService.class, R.layout.widget_custom);
        Activity a = open(WidgetConfigurationTextDateActivity.class, id);
        ((EditText) a.findViewById(R.id.widget_custom_settings_format_date)).setText("x".repeat(501));
        // A 501-character format is refused with a dialog, and no format is stored.
        save(a);
        assertEquals("Widget text too long", dialogTitle());
        assertFalse(prefs.contains(config.prefKey("date_format", id)));

        // Without a valid widget id the screen closes without saving or RESULT_OK
        int invalid = AppWidgetManager.INVALID_APPWIDGET_ID;
        Activity b = open(WidgetConfigurationTextDateActivity.class, invalid);
        save(b);
        assertTrue(b.isFinishing());
        assertFalse(prefs.contains(config.prefKey("date_format", invalid)));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }

    @Test
    public void clockFormatNeedsCompletedSetup() {
        WidgetClockDigitalService config = new WidgetClockDigitalService();
        SharedPreferences prefs = prefs(config);
        int id = widgets.createWidget(WidgetClockDigitalService.class, R.layout.widget_custom);
        // In the default shadow state, battery optimisation is not ignored, so the save counts
        // setup as incomplete.
        Activity a = open(WidgetConfigurationDigitalClockActivity.class, id);
        save(a);
        assertEquals("Setup not completed", dialogTitle());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(prefs.contains(config.prefKey("clock_format", id)));

        // Setup complete: battery optimisation ignored, notifications off
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // With battery optimisation ignored and notifications off, the next save is expected to be
        // accepted.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        int id2 = widgets.createWidget(WidgetClockDigitalService.class, R.layout.widget_custom);
        Activity b = open(WidgetConfigurationDigitalClockActivity.class, id2);
        // Clearing the services started so far makes getNextStartedService return the one this
        // save starts.
        shadowOf(app).clearStartedServices();
        save(b);
        // No format was chosen on the screen, yet "24h format" is stored.
        assertEquals("24h format", prefs.getString(config.prefKey("clock_format", id2), null));
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
