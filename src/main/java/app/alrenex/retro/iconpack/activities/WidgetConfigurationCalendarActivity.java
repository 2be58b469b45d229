/*
 * Configuration screen for a placed calendar widget. onCreate takes the widget id from the
 * launching intent, loads that widget's saved settings from a preferences file whose keys end in
 * the id, then builds the controls. Each control changes a field and redraws the preview through
 * CalendarWidget.renderCalendar. The fields hold the pending settings, and only the tap target is
 * written as it changes. Everything else waits for the save button, which calls saveAndFinish to
 * store the settings, refresh the widget and return RESULT_OK. Colours are stored as one
 * comma-joined string, and more than one colour means gradient mode.
 */
package app.alrenex.retro.iconpack.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.alrenex.retro.iconpack.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.slider.Slider;

import java.util.HashMap;

import common.AppChooserDialog;
import common.BugReportDialog;
import common.CalendarWidget;
import common.LoadingDialog;
import o.Analytics;
import o.ErrorReporter;
import o.RemoteConfig;

public class WidgetConfigurationCalendarActivity extends FragmentActivity {

    /**
     * Every preference key ends in this id, so each placed widget keeps its own settings.
     */
    public int widgetId;
    public boolean startSunday = CalendarWidget.DEFAULT_START_SUNDAY;
    public boolean useDeviceLocale = CalendarWidget.DEFAULT_USE_DEVICE_LOCALE;
    public boolean showMonthName = CalendarWidget.DEFAULT_SHOW_MONTH_NAME;
    /**
     * 30 is also the fallback used when no size has been saved.
     */
    public int fontSize = 30;
    public String tapTarget = CalendarWidget.DEFAULT_TAP_TARGET;
    /**
     * A single entry draws the widget in one colour; every extra entry adds a gradient stop, in
     * order.
     */
    public String[] colours = new String[] { "#FFFFFF"};
    public boolean gradientMode = false;
    /**
     * The full screen size in pixels is the largest area a widget could fill, and
     * adjustSliderRange uses it to cap the font size.
     */
    public int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    public int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    private void saveSettings() {
        saveAndFinish();
    }

    private void openWeatherPlayStore(View view) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=app.alrenex.retro.widget.weather"));
        // NEW_TASK opens the store page in its own task, outside this configuration screen.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(viewIntent);
    }

    /**
     * This hides the teaser only until the screen is opened again, because onCreate decides its
     * visibility anew from the remote flag.
     */
    private void hideWeatherTeaser(View view) {
        View weatherTeaser = findViewById(R.id.widget_retro_mode_weather_teaser);
        weatherTeaser.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to every view created afterwards.
        super.setTheme(R.style.CandyBar_Theme_App);
        super.onCreate(savedInstanceState);

        Analytics.getInstance()
                .getTracker()
                .track("view", new HashMap<String, String>(){{
                    put("section", "widget_config");
                    put("item", "calendar");
                }});

        setContentView(R.layout.widget_calendar_settings_fragment);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Setting RESULT_CANCELED first means any exit other than a successful save tells the
        // widget host that configuration failed, and the host then drops the new widget.
        setResult(RESULT_CANCELED);
        if (extras != null) {
            // Without extras, widgetId keeps the int field default of 0.
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if(RemoteConfig.getInstance().getBoolean("promo_weather")) {
            View weatherTeaser = findViewById(R.id.widget_retro_mode_weather_teaser);
            weatherTeaser.setVisibility(View.VISIBLE);
            View teaserLink = findViewById(R.id.widget_retro_mode_weather_teaser_link);
            teaserLink.setOnClickListener(this::openWeatherPlayStore);
            View teaserClose = findViewById(R.id.widget_retro_mode_weather_teaser_close);
            teaserClose.setOnClickListener(this::hideWeatherTeaser);
        } else {
            View weatherTeaser = findViewById(R.id.widget_retro_mode_weather_teaser);
            weatherTeaser.setVisibility(View.GONE);
        }

        // The tap_target, colour and size keys leave out the long prefix, but every key still ends
        // in the widget id.
        SharedPreferences widgetPrefs = getSharedPreferences("app.alrenex.retro.calendarwidget.settings.tag.", Activity.MODE_PRIVATE);
        startSunday = widgetPrefs.getBoolean("app.alrenex.retro.calendarwidget.settings.tag.start_sunday" + widgetId, CalendarWidget.DEFAULT_START_SUNDAY);
        useDeviceLocale = widgetPrefs.getBoolean("app.alrenex.retro.calendarwidget.settings.tag.use_device_locale" + widgetId, CalendarWidget.DEFAULT_USE_DEVICE_LOCALE);
        showMonthName = widgetPrefs.getBoolean("app.alrenex.retro.calendarwidget.settings.tag.show_month_name" + widgetId, CalendarWidget.DEFAULT_SHOW_MONTH_NAME);
        tapTarget = widgetPrefs.getString("tap_target" + widgetId, CalendarWidget.DEFAULT_TAP_TARGET);
        // For example, a saved "#FFFFFF,#000000" splits into two entries and turns gradient mode
        // on below. With nothing saved, the default joins the single "#FFFFFF" and splits back to
        // one entry.
        colours = widgetPrefs.getString("colour" + widgetId, String.join(",", colours)).split(",");
        fontSize = widgetPrefs.getInt("size" + widgetId, 30);

        gradientMode = colours.length > 1;

        // This first preview uses the colours exactly as saved, before the non-gradient branch
        // below may replace them.
        updatePreview();


        // get colour array
        View colorLayout = findViewById(R.id.calendar_widget_settings_colour);
        final String[] colorOptions = getResources().getStringArray(R.array.widget_colour_options);
        RadioGroup rg = findViewById(R.id.calendar_widget_settings_colour_choice);
        LayoutInflater inflater = LayoutInflater.from(this);

        // do not show colour picker if there is only one colour option
        if(colorOptions.length > 1) {
            colorLayout.setVisibility(View.VISIBLE);
            // build colour picker radio buttons
            for (int i = 0; i < colorOptions.length; i++) {
                // The root of each item layout is the RadioButton itself. Using its index as its
                // id lets the listeners map a checked id straight back into colorOptions.
                View colorPickerData = inflater.inflate(R.layout.widget_settings_colour_picker_item, null);
                RadioButton radioButton = (RadioButton) colorPickerData.getRootView();
                radioButton.setId(i);
                radioButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor(colorOptions[i])));
                // Only the first colour is compared, ignoring case, so in gradient mode the button
                // for the first stop is the one checked.
                if (colorOptions[i].equalsIgnoreCase(colours[0])) {
                    radioButton.setChecked(true);
                }
                rg.addView(radioButton);
            }
        } else {
            colorLayout.setVisibility(View.GONE);
        }

        // Handle gradient mode
        if(gradientMode) {
            TextView gradientToggle = findViewById(R.id.calendar_widget_settings_gradient_toggle_text);
            gradientToggle.setText("Gradient Mode: On");
            View gradientClear = findViewById(R.id.calendar_widget_settings_gradient_clear);
            gradientClear.setVisibility(View.VISIBLE);
            View gradientHint = findViewById(R.id.calendar_widget_settings_gradient_hint);
            gradientHint.setVisibility(View.VISIBLE);
        } else {
            TextView gradientToggle = findViewById(R.id.calendar_widget_settings_gradient_toggle_text);
            gradientToggle.setText("Gradient Mode: Off");
            try{
                // Outside gradient mode, colours is reset to the checked option. When no button is
                // checked the id is -1, indexing throws, and the catch falls back to the first
                // option. This also replaces a saved colour that is no longer among the options.
                colours = new String[]{colorOptions[rg.getCheckedRadioButtonId()]};
            } catch (Exception ex) {
                colours = new String[]{colorOptions[0]};
            }
            View gradientClear = findViewById(R.id.calendar_widget_settings_gradient_clear);
            gradientClear.setVisibility(View.GONE);
            View gradientHint = findViewById(R.id.calendar_widget_settings_gradient_hint);
            gradientHint.setVisibility(View.GONE);
        }

        // Listen for radio group changes and update the preview
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            // RadioGroup reports only changes of the checked button, so tapping the colour that is
            // already checked adds no stop.
            RadioButton checkedRadioButton = rg.findViewById(checkedId);
            if(gradientMode) { // In gradient mode, add to list and hide hint
                // Example: colours ["#FFFFFF"] with option 2 picked becomes a two-entry array,
                // "#FFFFFF" followed by colorOptions[2].
                String[] temp = new String[colours.length + 1];
                System.arraycopy(colours, 0, temp, 0, colours.length);
                temp[colours.length] = colorOptions[checkedRadioButton.getId()];
                colours = temp;
                View gradientHint = findViewById(R.id.calendar_widget_settings_gradient_hint);
                gradientHint.setVisibility(View.GONE);
            } else { // In regular mode, set as only colour
                colours = new String[]{colorOptions[checkedRadioButton.getId()]};
            }
            updatePreview();
        });

        // Handle gradient toggle
        View gradientToggle = findViewById(R.id.calendar_widget_settings_gradient_toggle);
        gradientToggle.setOnClickListener(v -> {
            // The assignment inside the condition flips gradientMode and then tests the new value.
            // Turning it on keeps the current colours as the first stop; turning it off collapses
            // them to the checked button's colour, or the first option when none is checked.
            if(gradientMode = !gradientMode) {
                // No redraw happens on this branch because turning gradient mode on leaves colours
                // unchanged.
                TextView gradientToggleText = findViewById(R.id.calendar_widget_settings_gradient_toggle_text);
                gradientToggleText.setText("Gradient Mode: On");
                View gradientClear = findViewById(R.id.calendar_widget_settings_gradient_clear);
                gradientClear.setVisibility(View.VISIBLE);
                View gradientHint = findViewById(R.id.calendar_widget_settings_gradient_hint);
                gradientHint.setVisibility(View.VISIBLE);
            } else {
                TextView gradientToggleText = findViewById(R.id.calendar_widget_settings_gradient_toggle_text);
                gradientToggleText.setText("Gradient Mode: Off");
                View gradientClear = findViewById(R.id.calendar_widget_settings_gradient_clear);
                gradientClear.setVisibility(View.GONE);
                View gradientHint = findViewById(R.id.calendar_widget_settings_gradient_hint);
                gradientHint.setVisibility(View.GONE);
                colours = new String[]{colorOptions[Math.max(rg.getCheckedRadioButtonId(), 0)]};
                updatePreview();
            }
        });

        // Handle gradient clear
        View gradientClear = findViewById(R.id.calendar_widget_settings_gradient_clear);
        // Clearing resets to the single checked colour (the first option when none is checked) but
        // stays in gradient mode, so later taps append to it.
        gradientClear.setOnClickListener(v -> {
            colours = new String[]{colorOptions[Math.max(rg.getCheckedRadioButtonId(), 0)]};
            updatePreview();
        });

        // The lower bound is fixed at 10. adjustSliderRange sets the upper bound from the rendered
        // preview and may lower fontSize before the label below reads it.
        Slider slider = findViewById(R.id.calendar_widget_settings_size);
        slider.setValueFrom(10);
        adjustSliderRange(slider);

        TextView sizeText = findViewById(R.id.calendar_widget_settings_size_text);
        sizeText.setText("Current size: " + fontSize + " (Tap for info)");
        // Info on how widget resizing works
        findViewById(R.id.calendar_widget_settings_size_help).setOnClickListener(v -> {
            if (!this.isFinishing() && !this.isDestroyed()) {
                new AlertDialog.Builder(this, R.style.Base_Theme_Material3_Dark_Dialog)
                        .setTitle("Widget Scaling")
                        .setMessage("The font size will be reflected only if the widget has enough horizontal and vertical space on your homescreen.\n\nLong-press the widget and resize it if you find that your launcher shrank the calendar.")
                        .setPositiveButton("Understood!", (dialog, which) -> {

                        })
                        .show();
            }
        });

        // This is registered after adjustSliderRange, so the setValue calls made there do not fire
        // it. The float value is truncated to an int, and every change redraws the preview.
        slider.addOnChangeListener((slider1, value, fromUser) -> {
            fontSize = (int) value;
            sizeText.setText("Current size: " + fontSize + " (Tap for info)");
            updatePreview();
        });

        CheckBox openCalendarCheckbox = findViewById(R.id.calendar_widget_settings_checkbox_open_calendar_on_click);
        MaterialButton appChooser = findViewById(R.id.calendar_widget_settings_button_app_chooser);
        appChooser.setOnClickListener(v -> {
            if (!this.isFinishing() && !this.isDestroyed()) {
                LoadingDialog loadingFragment = new LoadingDialog();
                loadingFragment.show(this.getSupportFragmentManager(), "Loading");
                AppChooserDialog appChooserFragment = new AppChooserDialog(widgetPrefs, "tap_target" + widgetId, appChooser);
                loadingFragment.dismiss();
                appChooserFragment.show(this.getSupportFragmentManager(), "Widget Tap Action");
            }
        });
        // There are three cases. "DEFAULT" keeps the box checked with the default calendar, an
        // empty string unchecks it and hides the chooser, and any other value is looked up as a
        // package name and shown by its label.
        if(tapTarget.equals("DEFAULT")) {
            openCalendarCheckbox.setChecked(true);
            appChooser.setVisibility(View.VISIBLE);
            appChooser.setText("App: Default Calendar");
        } else if(tapTarget.equals("")) {
            openCalendarCheckbox.setChecked(false);
            appChooser.setVisibility(View.INVISIBLE);
        } else {
            openCalendarCheckbox.setChecked(true);
            appChooser.setVisibility(View.VISIBLE);
            try {
                ApplicationInfo appInfo;
                // From API 33, getApplicationInfo takes an ApplicationInfoFlags object in place of
                // the deprecated int flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appInfo = getPackageManager().getApplicationInfo(tapTarget, PackageManager.ApplicationInfoFlags.of(0));
                } else {
                    appInfo = getPackageManager().getApplicationInfo(tapTarget, 0);
                }
                CharSequence appName = getPackageManager().getApplicationLabel(appInfo);
                appChooser.setText("App: " + appName);
            } catch (PackageManager.NameNotFoundException e) {
                // The lookup throws when the package is not installed. The target is then cleared
                // and written at once, so the stored value matches the screen while the box stays
                // checked.
                appChooser.setText("Choose app...");
                tapTarget = "";
                widgetPrefs.edit()
                        .putString("tap_target"+widgetId, tapTarget)
                        .apply();
            }
        }
        openCalendarCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Checking the box only shows the chooser; no target is stored until an app is picked.
            if(isChecked) {
                appChooser.setVisibility(View.VISIBLE);
                if(tapTarget.equals("")) {
                    appChooser.setText("Choose app...");
                }
            } else {
                appChooser.setVisibility(View.INVISIBLE);
                // Unchecking clears the target and writes it immediately, unlike the other
                // settings, which wait for saveAndFinish.
                tapTarget = "";
                widgetPrefs.edit()
                        .putString("tap_target"+widgetId, tapTarget)
                        .apply();
            }
        });

        CheckBox useDeviceLocaleCheckbox = findViewById(R.id.calendar_widget_settings_checkbox_use_device_locale);
        useDeviceLocaleCheckbox.setChecked(useDeviceLocale);
        // These checkboxes only update their field and redraw; saveAndFinish stores them.
        useDeviceLocaleCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            useDeviceLocale = isChecked;
            updatePreview();
        });
        CheckBox checkbox = findViewById(R.id.calendar_widget_settings_checkbox_start_sunday);
        checkbox.setChecked(startSunday);
        checkbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            startSunday = isChecked;
            updatePreview();
        });
        CheckBox showMonthNameCheckbox = findViewById(R.id.calendar_widget_settings_checkbox_show_month_name);
        showMonthNameCheckbox.setChecked(showMonthName);
        showMonthNameCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            showMonthName = isChecked;
            updatePreview();
        });

        FloatingActionButton saveButton = findViewById(R.id.calendar_widget_settings_save_button);
        saveButton.setOnClickListener(v -> {
            saveSettings();
        });

        MaterialCardView help = findViewById(R.id.help_button);
        help.setOnClickListener(v -> {
            if(!this.isFinishing() && !this.isDestroyed()) {
                BugReportDialog bugReportFragment = new BugReportDialog();
                bugReportFragment.show(this.getSupportFragmentManager(), "Bug Report");
            }
        });
    }

    /**
     * The cap comes from rendering a white preview at the current size and scaling it to fit the
     * screen. The result is rounded down to a multiple of 10 and kept between 20 and 300. Example:
     * fontSize 30 with a 300x200 px preview on a 1080x2340 screen gives scales 3.6 and 11.7, so
     * the factor is 3.6. 30*3.6/10 is 10.8, truncated to 10, which sets the maximum at 100.
     */
    private void adjustSliderRange(Slider slider) {
        Bitmap preview = CalendarWidget.renderCalendar(getApplicationContext(), startSunday, useDeviceLocale, showMonthName, new String[] { "#FFFFFF" }, fontSize);
        float scaleX = (float) screenWidth / preview.getWidth();
        float scaleY = (float) screenHeight / preview.getHeight();
        float scaleFactor = Math.min(scaleX, scaleY);
        int maxFontSize = Math.max((int) (fontSize * scaleFactor / 10), 2) * 10;
        maxFontSize = Math.min(maxFontSize, 300);
        maxFontSize = Math.max(maxFontSize, 20);

        fontSize = Math.min(fontSize, maxFontSize);
        // The order keeps the value inside the range at each step. When the value is above the new
        // top it is lowered first; otherwise the top is set first, so a value above the old top is
        // never rejected.
        if (slider.getValue() > maxFontSize) {
            slider.setValue(fontSize);
            slider.setValueTo(maxFontSize);
        } else {
            slider.setValueTo(maxFontSize);
            slider.setValue(fontSize);
        }
    }

    private void saveAndFinish() {
        // The id is read again from the intent. An invalid id finishes with the RESULT_CANCELED
        // set in onCreate, and without extras nothing is saved and the screen stays open.
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            SharedPreferences sharedPreferences = getSharedPreferences("app.alrenex.retro.calendarwidget.settings.tag.", Activity.MODE_PRIVATE);
            // tap_target is not part of this batch because it is written whenever it changes.
            sharedPreferences.edit()
                    .putBoolean("app.alrenex.retro.calendarwidget.settings.tag.start_sunday" + widgetId, startSunday)
                    .putBoolean("app.alrenex.retro.calendarwidget.settings.tag.use_device_locale" + widgetId, useDeviceLocale)
                    .putBoolean("app.alrenex.retro.calendarwidget.settings.tag.show_month_name" + widgetId, showMonthName)
                    .putString("colour" + widgetId, String.join(",", colours))
                    .putInt("size" + widgetId, fontSize)
                    .apply();

            CalendarWidget widget = new CalendarWidget();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
            // The widget is redrawn right away with the stored settings, since the host does not
            // send an update for a widget that has just been configured.
            widget.updateAppWidget(this.getApplicationContext(), appWidgetManager, widgetId);

            Toast.makeText(getApplicationContext(), "Widget saved. Enjoy! :)", Toast.LENGTH_SHORT).show();

            // RESULT_OK with the id tells the host to keep the widget.
            setResult(RESULT_OK, resultValue);
            // An analytics failure is caught and passed to ErrorReporter, so finish() still runs after
            // RESULT_OK is set.
            try {
                Analytics.getInstance()
                        .getTracker()
                        .track("widget", new HashMap<String, String>(){{
                            put("type", "calendar");
                            put("action", "saved");
                        }});
            } catch(Exception ex) {
                ErrorReporter.getInstance().recordException(ex);
            }
            finish();
        }
    }

    /**
     * Each call renders from the current fields, so every listener only needs to change its field
     * and call this method.
     */
    private void updatePreview() {
        ImageView preview = findViewById(R.id.iconSettingsPreviewImage);
        preview.setImageBitmap(CalendarWidget.renderCalendar(getApplicationContext(), startSunday, useDeviceLocale, showMonthName, colours, fontSize));
    }
}
