/*
 * Opens WidgetConfigurationCalendarActivity the way a launcher does, with
 * ACTION_APPWIDGET_CONFIGURE and a widget id created through the shadow AppWidgetManager. It
 * checks the screen against the preferences file CalendarWidget reads. Tests seed keys, act
 * through the screen's own views and read the file back. They cover loading and saving the
 * toggles, the colour fallback, and the app chooser writing the tap target.
 */
package app.alrenex.retro.iconpack.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.alrenex.retro.iconpack.R;
import app.alrenex.retro.iconpack.services.CalendarWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The calendar widget's configuration screen, as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationCalendarActivityTest {
    /**
     * Must equal CalendarWidget.PREFS, which names the preferences file and prefixes the boolean
     * keys.
     */
    private static final String TAG = "app.alrenex.retro.calendarwidget.settings.tag.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file the activity and CalendarWidget use, read and written directly by the tests.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(TAG, Context.MODE_PRIVATE);

    private FragmentActivity open(int id) {
        return Robolectric.buildActivity(WidgetConfigurationCalendarActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    @Test
    public void loadsTogglesAndSaves() {
        // createWidget yields a real id bound to CalendarWidgetService, so the keys below belong
        // to a widget the manager knows.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CalendarWidgetService.class, R.layout.widget_calendar);
        // commit() writes synchronously, so the values are stored before the screen opens.
        prefs.edit().putBoolean(TAG + "start_sunday" + id, true).putBoolean(TAG + "show_month_name" + id, false)
                .putString("colour" + id, "#FF5555").putInt("size" + id, 20).commit();

        FragmentActivity a = open(id);
        CheckBox sunday = a.findViewById(R.id.calendar_widget_settings_checkbox_start_sunday);
        CheckBox month = a.findViewById(R.id.calendar_widget_settings_checkbox_show_month_name);
        assertTrue(sunday.isChecked());
        assertFalse(month.isChecked());

        // Each click flips its checkbox: start_sunday becomes false, show_month_name true, and
        // use_device_locale goes from its default false to true.
        sunday.performClick();
        month.performClick();
        a.findViewById(R.id.calendar_widget_settings_checkbox_use_device_locale).performClick();
        a.findViewById(R.id.calendar_widget_settings_save_button).performClick();

        assertFalse(prefs.getBoolean(TAG + "start_sunday" + id, true));
        assertTrue(prefs.getBoolean(TAG + "show_month_name" + id, false));
        assertTrue(prefs.getBoolean(TAG + "use_device_locale" + id, false));
        // Colour and size were not touched, so saving must keep the seeded values.
        assertEquals("#FF5555", prefs.getString("colour" + id, null));
        assertEquals(20, prefs.getInt("size" + id, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A configuration activity must hand the same widget id back with RESULT_OK for the
        // launcher to place the widget.
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aSavedColourThatMatchesNoOptionFallsBackToTheFirst() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CalendarWidgetService.class, R.layout.widget_calendar);
        // The pair matches none of the screen's colour options. After clearing and toggling the
        // gradient, saving must store the first option, "#FFFFFF".
        prefs.edit().putString("colour" + id, "#123456,#FF5555").commit();

        FragmentActivity a = open(id);
        a.findViewById(R.id.calendar_widget_settings_gradient_clear).performClick();
        a.findViewById(R.id.calendar_widget_settings_gradient_toggle).performClick();
        a.findViewById(R.id.calendar_widget_settings_save_button).performClick();
        assertEquals("#FFFFFF", prefs.getString("colour" + id, null));
    }

    @Test
    public void chosenAppBecomesTapTargetAndUncheckingClearsIt() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Registers a launcher activity with a known label so the chooser has an entry to find.
        pm.addActivityIfNotPresent(notes).nonLocalizedLabel = "Zed Notes";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(notes, launcher);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CalendarWidgetService.class, R.layout.widget_calendar);

        FragmentActivity a = open(id);
        TextView chooser = a.findViewById(R.id.calendar_widget_settings_button_app_chooser);
        chooser.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Widget Tap Action");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // The chooser sorts by display name, so the position of "Zed Notes" is searched for rather
        // than assumed.
        int pick = 0;
        while (!"Zed Notes".equals(list.getAdapter().getItem(pick).toString())) pick++;
        // The pick must store the package name, not the label, and relabel the button "App: " plus
        // the label.
        list.performItemClick(null, pick, pick);

        assertEquals("com.example.notes", prefs.getString("tap_target" + id, null));
        assertEquals("App: Zed Notes", chooser.getText().toString());

        // Unchecking "open an app" clears the tap target at once, without saving
        a.findViewById(R.id.calendar_widget_settings_checkbox_open_calendar_on_click).performClick();
        // An empty string is what CalendarWidget.updateAppWidget reads as no tap action at all.
        assertEquals("", prefs.getString("tap_target" + id, null));
    }
}
