/*
 * Lets the user configure one home-screen text widget: a date format with placeholders, greetings,
 * colours, alignment, size, clock format and an optional tap target app. onCreate loads this
 * widget's saved values into the fields, fills the controls and wires their listeners. Each
 * listener changes a field and calls renderPreview, which draws a preview bitmap from the fields
 * and refreshes the weather hint from a cursor shared with onCreate. Saving runs through
 * onSaveClick, applyAndSave and saveWidgetSettings, which checks clock setup, writes the fields
 * under widget-specific keys and finishes with RESULT_OK.
 */
package o;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.alrenex.retro.iconpack.R;
import app.alrenex.retro.iconpack.services.UpdateService;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;

import common.AppChooserDialog;
import common.BugReportDialog;
import common.LoadingDialog;

import java.util.HashMap;
import java.util.Objects;

/**
 * Subclasses choose the widget variant only through createConfig. The preference file name,
 * defaults, widget type and key scheme all come from the object it returns.
 */
public abstract class DigitalClockWidgetConfigActivity extends FragmentActivity {
    /**
     * Filled from the launching intent in onCreate and again in saveWidgetSettings. Every key from
     * getPrefKey depends on it, so no preference may be read or written before it is set.
     */
    public int appWidgetId;
    /**
     * Runs during construction, before any subclass constructor body, so a subclass override must
     * not depend on its own fields. It is declared above the following fields because their
     * initialisers read it, and Java runs field initialisers in source order.
     */
    public final TextDateWidgetProvider config = createConfig();
    public boolean showGreeting = config.getDefaultShowGreeting();
    public boolean useDeviceLocale = TextDateWidgetProvider.useDeviceLocaleDefault;
    public String dateFormat = config.getDefaultDateFormat();
    /**
     * Alignment and greeting defaults apply only when the matching preference is missing.
     * Alignment must be one of the radio labels "Left", "Center" or "Right", because
     * onAlignmentChanged stores the label text.
     */
    public String alignment = "Left";
    public String morningGreeting = "Morning";
    public String afternoonGreeting = "Afternoon";
    public String eveningGreeting = "Evening";
    public String nightGreeting = "Night";
    public String clockFormat = config.getDefaultClockFormat();
    /**
     * Package name of the app opened when the widget is tapped. The empty string means no tap
     * action, and the checkbox and chooser button visibility follow from that.
     */
    public String tapTarget = "";
    /**
     * One entry means a solid colour and two or more mean a gradient. The list is stored
     * comma-joined and split on commas, so ["#FFFFFF", "#FF0000"] is saved as "#FFFFFF,#FF0000"
     * and read back as the same two entries.
     */
    public String[] colours = {"#FFFFFF"};
    /**
     * Text size passed to generateBitmap. updateSizeSlider caps it at a computed maximum between
     * 20 and 300, while the slider itself starts at 10.
     */
    public int size = 60;
    public boolean gradientMode = false;
    /**
     * Persisted flag that controls only whether choosing a 12h or 24h clock opens the setup
     * dialog. It is set when the live check passes in onCreate or when the setup button is tapped.
     * Saving does not trust it and calls isSetupComplete again.
     */
    public boolean setupCompleted = false;
    /**
     * Must be assigned before the first isSetupComplete call, because that method dereferences
     * this field directly.
     */
    public PowerManager powerManager;
    /**
     * Weather cursor shared by onCreate and renderPreview. It is reopened whenever it is null or
     * closed, and closed again in onSaveClick and onDestroy.
     */
    public Cursor weatherCursor = null;

    /**
     * Full display size in pixels, read once when the object is built. updateSizeSlider uses it as
     * the largest area the rendered bitmap may fill.
     */
    public int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    public int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    /**
     * Called by the field initialiser above, and again in saveWidgetSettings, where a fresh
     * instance pushes the saved settings to the widget.
     */
    public abstract TextDateWidgetProvider createConfig();

    /**
     * Called by onSaveClick only after the date format has passed the 500-character check and
     * empty input has been replaced by the default.
     */
    public final void applyAndSave() {
        saveWidgetSettings();
    }

    /**
     * Step order matters here. The theme is set before super.onCreate, powerManager before any
     * isSetupComplete call, appWidgetId before any getPrefKey call, and the fields are loaded
     * before renderPreview and the controls that display them.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // Call onCreate method
        super.setTheme(R.style.CandyBar_Theme_App);
        super.onCreate(savedInstanceState);
        // The event map is an anonymous HashMap subclass filled in its initialiser block. It
        // records the widget type from config for the view.
        Analytics.getInstance().getTracker().track("view", new HashMap<>() {
            {
                put("section", "widget_config");
                put("item", config.getWidgetType());
            }
        });

        // Get power manager
        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // Start update service on Android 11+ devices if setup has already been completed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isSetupComplete()) {
            // On Android 11 and later, a device that already passes the setup check gets the
            // update service started as soon as this screen opens, without waiting for a save.
            getApplicationContext().startForegroundService(new Intent(getApplicationContext(), UpdateService.class));
        }
        
        // Set widget settings UI
        setContentView(R.layout.widget_custom_settings_fragment);

        // Set default result to cancelled
        setResult(RESULT_CANCELED);

        // Get app widget ID from intent extra
        Bundle extras = getIntent().getExtras();
        // Without extras, appWidgetId keeps its default of 0, and every key read below is built
        // from that value.
        if (extras != null) appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // RETRO MODE WEATHER TEASER
        if (RemoteConfig.getInstance().getBoolean("promo_weather")) {
            // The weather teaser card is shown only when the remote flag is true. Its link and
            // close buttons are wired only in that case.
            findViewById(R.id.widget_retro_mode_weather_teaser).setVisibility(View.VISIBLE);
            findViewById(R.id.widget_retro_mode_weather_teaser_link).setOnClickListener(this::onWeatherTeaserLinkClick);
            findViewById(R.id.widget_retro_mode_weather_teaser_close).setOnClickListener(this::onWeatherTeaserCloseClick);
        } else {
            findViewById(R.id.widget_retro_mode_weather_teaser).setVisibility(View.GONE);
        }

        // Retrieve widget settings from Shared Preferences
        SharedPreferences prefs = getSharedPreferences(config.getPrefsName(), Context.MODE_PRIVATE);
        // Each getter falls back to the field's current value, so a widget with no saved keys
        // starts from createConfig's defaults and the literals above.
        showGreeting = prefs.getBoolean(getPrefKey("show_greeting"), showGreeting);
        useDeviceLocale = prefs.getBoolean(getPrefKey("use_device_locale"), useDeviceLocale);
        dateFormat = prefs.getString(getPrefKey("date_format"), dateFormat);
        alignment = prefs.getString(getPrefKey("alignment"), alignment);
        morningGreeting = prefs.getString(getPrefKey("greeting_morning"), morningGreeting);
        afternoonGreeting = prefs.getString(getPrefKey("greeting_afternoon"), afternoonGreeting);
        eveningGreeting = prefs.getString(getPrefKey("greeting_evening"), eveningGreeting);
        nightGreeting = prefs.getString(getPrefKey("greeting_night"), nightGreeting);
        clockFormat = prefs.getString(getPrefKey("clock_format"), clockFormat);
        setupCompleted = prefs.getBoolean(getPrefKey("setup_completed"), setupCompleted);
        tapTarget = prefs.getString(getPrefKey("tap_target"), tapTarget);
        // The default list is joined before lookup so a missing key yields "#FFFFFF", which splits
        // back into a one-entry array.
        colours = prefs.getString(getPrefKey("colour"), String.join(",", colours)).split(",");
        // The default size depends on what remains after the clock tokens are removed. For
        // example, "{hour}:{minute}" leaves ":", which has no brace, so the default is 200.
        // "{weekday} {day}" still contains "{", so the default is 60.
        size = prefs.getInt(getPrefKey("size"), dateFormat.replace("{hour}", "").replace("{minute}", "").replace("{am/pm}", "").contains("{") ? 60 : 200);
        // Gradient mode is derived from the stored list rather than saved separately. More than
        // one colour turns it on.
        gradientMode = colours.length > 1;

        // Hide the digital clock settings widget if it is disabled in app configuration
        if (!getResources().getBoolean(R.bool.digitalClockWidgetEnabled)) {
            // Hide CardView
            findViewById(R.id.widget_custom_digital_clock_settings).setVisibility(View.GONE);
            // Set clock format to "Off"
            clockFormat = "Off";
        }
        // Otherwise hide/show setup error based on current setup completion status
        else {
            // A passing live check also sets setupCompleted, so choosing a clock format later does
            // not reopen the setup dialog.
            if (isSetupComplete()) {
                // Hide setup notok explainer box
                findViewById(R.id.widget_custom_settings_setup_notok).setVisibility(View.GONE);
                setupCompleted = true;
            } else {
                // Show setup notok explainer box
                findViewById(R.id.widget_custom_settings_setup_notok).setVisibility(View.VISIBLE);
            }
            // Set up setup button onclick
            findViewById(R.id.widget_custom_settings_button_clock_setup).setOnClickListener(this::onSetupClick);
        }

        // Initialise preview and then make any necessary adjustments
        renderPreview();

        // Init use device locale checkbox
        CheckBox checkBouxLocaleDefault = findViewById(R.id.widget_custom_settings_checkbox_use_device_locale);
        // The checked state is set before the listener is attached, so initialising the box does
        // not trigger a preview render.
        checkBouxLocaleDefault.setChecked(useDeviceLocale);
        checkBouxLocaleDefault.setOnCheckedChangeListener(this::onUseLocaleChecked);

        // Retrieve colours from strings
        View colorChoiceView = findViewById(R.id.widget_custom_settings_colour);
        // Each entry must be a colour string that Color.parseColor accepts, because it becomes the
        // button tint. With one option or none, the picker is hidden and the group stays empty.
        String[] colorChoices = getResources().getStringArray(R.array.widget_colour_options);
        RadioGroup buttonGroup = findViewById(R.id.widget_custom_settings_colour_choice);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Check if there is more than one color option
        if (colorChoices.length > 1) {
            // Show the color choice view
            colorChoiceView.setVisibility(View.VISIBLE);

            // Add color buttons to the color choice view
            for (int i = 0; i < colorChoices.length; i++) {
                // The view is inflated without a parent, so getRootView returns the inflated view
                // itself. The layout's root must therefore be a RadioButton for this cast to hold.
                RadioButton button = (RadioButton) inflater.inflate(R.layout.widget_settings_colour_picker_item, null).getRootView();
                // Each button's ID is its index in colorChoices. Every colour handler relies on
                // this, using the checked ID directly as an array index.
                button.setId(i);
                button.setButtonTintList(ColorStateList.valueOf(Color.parseColor(colorChoices[i])));
                // Only the first saved colour is matched, case-insensitively. In gradient mode the
                // gradient's first colour is checked, and a colour that is not among the options
                // leaves every button unchecked.
                if (colorChoices[i].equalsIgnoreCase(colours[0])) button.setChecked(true);
                buttonGroup.addView(button);
            }
        } else {
            // Hide the color choice view
            colorChoiceView.setVisibility(View.GONE);
        }

        // Gradient
        // - Init view based on gradient mode status
        if (gradientMode) {
            ((TextView) findViewById(R.id.widget_custom_settings_gradient_toggle_text)).setText("Gradient Mode: On");
            // Gradient mode shows the clear button and hint. The saved multi-colour list stays as
            // it is.
            findViewById(R.id.widget_custom_settings_gradient_clear).setVisibility(View.VISIBLE);
            findViewById(R.id.widget_custom_settings_gradient_hint).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.widget_custom_settings_gradient_toggle_text)).setText("Gradient Mode: Off");
            try {
                // If nothing is checked, getCheckedRadioButtonId returns -1 and the index throws.
                // The catch then falls back to the first option. For example, a saved "#123456"
                // that is not an option becomes colorChoices[0].
                colours = new String[]{colorChoices[buttonGroup.getCheckedRadioButtonId()]};
            } catch (Exception ignored) {
                colours = new String[] {colorChoices[0]};
            }
            findViewById(R.id.widget_custom_settings_gradient_clear).setVisibility(View.GONE);
            findViewById(R.id.widget_custom_settings_gradient_hint).setVisibility(View.GONE);
        }
        // - Listener for color change after init
        buttonGroup.setOnCheckedChangeListener((groupTwo, checkedId) -> onColourChoiceChanged(buttonGroup, colorChoices, groupTwo, checkedId));
        // - Listener for toggle button
        findViewById(R.id.widget_custom_settings_gradient_toggle).setOnClickListener(v -> onGradientToggleClick(colorChoices, buttonGroup, v));
        // - Listener for clear button
        findViewById(R.id.widget_custom_settings_gradient_clear).setOnClickListener(v -> onGradientClearClick(colorChoices, buttonGroup, v));

        // Init date format
        EditText txtDateFormat = findViewById(R.id.widget_custom_settings_format_date);

        TextView characterLimit = findViewById(R.id.widget_custom_settings_character_limit);
        // The counter can go negative. For example, 480 characters show "20 characters left",
        // while 510 show "-10 characters left" in red.
        characterLimit.setText((500 - dateFormat.length()) + " characters left");
        characterLimit.setTextColor(dateFormat.length() > 500 ? getColor(R.color.redNotOK) : Color.GRAY);
        // Text is filled before the watcher is attached, so loading the saved format does not run
        // the watcher or rerender.
        txtDateFormat.setText(dateFormat);
        txtDateFormat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                dateFormat = txtDateFormat.getText().toString();
                // Clearing the field previews the default format, but the field itself stays
                // empty.
                if (dateFormat.length() == 0) dateFormat = config.getDefaultDateFormat();
                // Update character count
                TextView characterLimit = findViewById(R.id.widget_custom_settings_character_limit);
                // The number shown counts the field text, while the colour uses dateFormat. After
                // the field is cleared they differ, because dateFormat then holds the default.
                characterLimit.setText((500 - txtDateFormat.getText().length()) + " characters left");
                characterLimit.setTextColor(dateFormat.length() > 500 ? getColor(R.color.redNotOK) : Color.GRAY);
                // Preview widget
                renderPreview();
            }
        });

        // Init show greeting checkbox and all greeting fields
        CheckBox checkBoxShowGreeting = findViewById(R.id.widget_custom_settings_checkbox_show_greeting);
        checkBoxShowGreeting.setChecked(showGreeting);
        checkBoxShowGreeting.setOnCheckedChangeListener(this::onShowGreetingChecked);
        // The greeting inputs and the greeting placeholder button are shown only while greetings
        // are on. onShowGreetingChecked keeps this in step later.
        findViewById(R.id.widget_custom_settings_greeting_container).setVisibility(showGreeting ? View.VISIBLE : View.GONE);
        findViewById(R.id.widget_custom_settings_placeholder_greeting).setVisibility(showGreeting ? View.VISIBLE : View.GONE);
        EditText txtMorningGreeting = findViewById(R.id.widget_custom_settings_greeting_morning);
        // Greeting fields are filled before their watchers are added, for the same reason as the
        // date format field.
        txtMorningGreeting.setText(morningGreeting);
        EditText txtAfternoonGreeting = findViewById(R.id.widget_custom_settings_greeting_afternoon);
        txtAfternoonGreeting.setText(afternoonGreeting);
        EditText txtEveningGreeting = findViewById(R.id.widget_custom_settings_greeting_evening);
        txtEveningGreeting.setText(eveningGreeting);
        EditText txtNightGreeting = findViewById(R.id.widget_custom_settings_greeting_night);
        txtNightGreeting.setText(nightGreeting);
        txtMorningGreeting.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Each greeting watcher copies its field into the matching greeting and rerenders.
                // An empty greeting is stored as is, with no fallback.
                morningGreeting = txtMorningGreeting.getText().toString();
                renderPreview();
            }
        });
        txtAfternoonGreeting.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                afternoonGreeting = txtAfternoonGreeting.getText().toString();
                renderPreview();
            }
        });
        txtEveningGreeting.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                eveningGreeting = txtEveningGreeting.getText().toString();
                renderPreview();
            }
        });
        txtNightGreeting.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                nightGreeting = txtNightGreeting.getText().toString();
                renderPreview();
            }
        });

        // Init alignment
        RadioGroup alignmentChoice = findViewById(R.id.widget_custom_settings_align_choice);
        // The cases must match the radio button labels, because onAlignmentChanged stores the
        // label text. A stored value that matches no case leaves all three buttons unchecked.
        switch(alignment) {
            case "Center":
                RadioButton buttonCenter = findViewById(R.id.widget_custom_settings_align_button_center);
                buttonCenter.setChecked(true);
                break;
            case "Right":
                RadioButton buttonRight = findViewById(R.id.widget_custom_settings_align_button_right);
                buttonRight.setChecked(true);
                break;
            case "Left":
                RadioButton buttonLeft = findViewById(R.id.widget_custom_settings_align_button_left);
                buttonLeft.setChecked(true);
        }
        // The listener is attached after the initial check, so restoring the saved alignment does
        // not call onAlignmentChanged.
        alignmentChoice.setOnCheckedChangeListener(this::onAlignmentChanged);

        // Initialise Size slider
        Slider sliderSize = findViewById(R.id.widget_custom_settings_size);
        // The lower bound is set before updateSizeSlider computes and applies the upper bound and
        // the current value.
        sliderSize.setValueFrom(10f);
        updateSizeSlider(sliderSize);
        ((TextView) findViewById(R.id.widget_custom_settings_size_text)).setText("Current size: " + size + " (Tap for info)");
        findViewById(R.id.widget_custom_settings_size_help).setOnClickListener(this::showScalingHelp);
        // The change listener is added after the slider is positioned. Whether the initial
        // setValue calls above fire it is left to the slider's own behaviour.
        sliderSize.addOnChangeListener(this::onSizeChanged);

        // Init clock format choice
        RadioGroup clockFormatChoice = findViewById(R.id.widget_custom_settings_clock_choice);
        // Like alignment, the stored clock format must equal one of the button labels. Both clock
        // choices show the hour, minute and am/pm buttons and open the setup dialog if the flag is
        // still false.
        switch(clockFormat) {
            case "12h format":
                RadioButton button12h = findViewById(R.id.widget_custom_settings_clock_button_12h);
                button12h.setChecked(true);
                findViewById(R.id.widget_custom_settings_placeholder_hour).setVisibility(View.VISIBLE);
                findViewById(R.id.widget_custom_settings_placeholder_minute).setVisibility(View.VISIBLE);
                findViewById(R.id.widget_custom_settings_placeholder_ampm).setVisibility(View.VISIBLE);
                if (!setupCompleted) showSetupDialog();
                break;
            case "24h format":
                RadioButton button24h = findViewById(R.id.widget_custom_settings_clock_button_24h);
                button24h.setChecked(true);
                findViewById(R.id.widget_custom_settings_placeholder_hour).setVisibility(View.VISIBLE);
                findViewById(R.id.widget_custom_settings_placeholder_minute).setVisibility(View.VISIBLE);
                findViewById(R.id.widget_custom_settings_placeholder_ampm).setVisibility(View.VISIBLE);
                if (!setupCompleted) showSetupDialog();
                break;
            case "Off":
                RadioButton buttonOff = findViewById(R.id.widget_custom_settings_clock_button_off);
                buttonOff.setChecked(true);
                findViewById(R.id.widget_custom_settings_placeholder_hour).setVisibility(View.GONE);
                findViewById(R.id.widget_custom_settings_placeholder_minute).setVisibility(View.GONE);
                // "Off" hides the time placeholder buttons. It is also the value forced when the
                // clock feature is disabled in resources.
                findViewById(R.id.widget_custom_settings_placeholder_ampm).setVisibility(View.GONE);
        }
        clockFormatChoice.setOnCheckedChangeListener(this::onClockFormatChanged);

        // Initialise tap choice
        MaterialButton buttonTapAppChooser = findViewById(R.id.widget_custom_settings_button_app_chooser);
        // The chooser button receives the preferences and the widget's tap key, so the chosen app
        // can be stored without going through saveWidgetSettings. tap_target is not part of that
        // save batch.
        buttonTapAppChooser.setOnClickListener(v -> onTapAppChooserClick(prefs, buttonTapAppChooser, v));
        // An empty target unchecks the tap box and makes the chooser button INVISIBLE rather than
        // GONE, which keeps its space in the layout.
        if (tapTarget.equals("")) {
            ((CheckBox) findViewById(R.id.widget_custom_settings_checkbox_tap_enabled)).setChecked(false);
            buttonTapAppChooser.setVisibility(View.INVISIBLE);
        } else {
            ((CheckBox) findViewById(R.id.widget_custom_settings_checkbox_tap_enabled)).setChecked(true);
            buttonTapAppChooser.setVisibility(View.VISIBLE);
            try {
                ApplicationInfo targetAppInfo;
                // From Android 13, getApplicationInfo takes an ApplicationInfoFlags object. Older
                // versions use the int-flags overload with the same meaning.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    targetAppInfo = getPackageManager().getApplicationInfo(tapTarget, PackageManager.ApplicationInfoFlags.of(0));
                } else {
                    targetAppInfo = getPackageManager().getApplicationInfo(tapTarget, 0);
                }
                buttonTapAppChooser.setText("App: " + getPackageManager().getApplicationLabel(targetAppInfo));
            } catch (PackageManager.NameNotFoundException ignored) {
                // If tap target is not found, reset the tap action
                buttonTapAppChooser.setText("Choose app...");
                // The reset is written to preferences right away, so a widget whose target app was
                // uninstalled loses its tap action even if the user never saves.
                tapTarget = "";
                prefs.edit().putString(getPrefKey("tap_target"), tapTarget).apply();
            }
        }
        ((CheckBox) findViewById(R.id.widget_custom_settings_checkbox_tap_enabled)).setOnCheckedChangeListener((checkbox, isChecked) -> onTapEnabledChanged(buttonTapAppChooser, prefs, checkbox, isChecked));

        // Add onclicks to placeholders
        findViewById(R.id.widget_custom_settings_placeholder_year).setOnClickListener(this::onYearClick);
        findViewById(R.id.widget_custom_settings_placeholder_month).setOnClickListener(this::onMonthClick);
        findViewById(R.id.widget_custom_settings_placeholder_day).setOnClickListener(this::onDayClick);
        findViewById(R.id.widget_custom_settings_placeholder_weekday).setOnClickListener(this::onWeekdayClick);
        findViewById(R.id.widget_custom_settings_placeholder_greeting).setOnClickListener(this::onGreetingClick);
        // The time placeholder buttons get handlers even when the clock is "Off". They are hidden
        // in that case, and onClockFormatChanged can make them visible again.
        findViewById(R.id.widget_custom_settings_placeholder_hour).setOnClickListener(this::onHourClick);
        findViewById(R.id.widget_custom_settings_placeholder_minute).setOnClickListener(this::onMinuteClick);
        findViewById(R.id.widget_custom_settings_placeholder_ampm).setOnClickListener(this::onAmPmClick);

        // Prepare weather placeholders
        // The cursor that renderPreview already opened is reused, as renderPreview itself does.
        try {
            if (weatherCursor == null || weatherCursor.isClosed()) {
                weatherCursor = getContentResolver().query(Uri.parse("content://app.alrenex.retro.weather.provider/data"), null, null, null, null);
            }
        } catch (Exception ignored) { }
        // Weather placeholder buttons are shown and wired only when the provider's first row
        // reports status "success". Otherwise a hint is shown. A null or empty cursor changes
        // nothing here.
        if (weatherCursor != null && weatherCursor.moveToFirst()) {
            int statusIndex = weatherCursor.getColumnIndex("status");
            // getColumnIndex returns -1 for a missing column, so the index is checked before
            // getString is called.
            if (statusIndex > -1 && Objects.equals(weatherCursor.getString(statusIndex), "success")) {
                findViewById(R.id.widget_custom_settings_placeholder_location).setVisibility(View.VISIBLE);
                findViewById(R.id.widget_custom_settings_placeholder_city).setVisibility(View.VISIBLE);
                findViewById(R.id.widget_custom_settings_placeholder_country).setVisibility(View.VISIBLE);
                findViewById(R.id.widget_custom_settings_placeholder_temperature).setVisibility(View.VISIBLE);
                findViewById(R.id.widget_custom_settings_placeholder_weather).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.widget_custom_settings_placeholder_location_icon)).setImageTintList(ColorStateList.valueOf(getColor(R.color.blue)));
                ((ImageView) findViewById(R.id.widget_custom_settings_placeholder_city_icon)).setImageTintList(ColorStateList.valueOf(getColor(R.color.blue)));
                ((ImageView) findViewById(R.id.widget_custom_settings_placeholder_country_icon)).setImageTintList(ColorStateList.valueOf(getColor(R.color.blue)));
                ((ImageView) findViewById(R.id.widget_custom_settings_placeholder_temperature_icon)).setImageTintList(ColorStateList.valueOf(getColor(R.color.blue)));
                ((ImageView) findViewById(R.id.widget_custom_settings_placeholder_weather_icon)).setImageTintList(ColorStateList.valueOf(getColor(R.color.blue)));

                findViewById(R.id.widget_custom_settings_placeholder_location).setOnClickListener(this::onLocationClick);
                findViewById(R.id.widget_custom_settings_placeholder_city).setOnClickListener(this::onCityClick);
                findViewById(R.id.widget_custom_settings_placeholder_country).setOnClickListener(this::onCountryClick);
                findViewById(R.id.widget_custom_settings_placeholder_temperature).setOnClickListener(this::onTemperatureClick);
                findViewById(R.id.widget_custom_settings_placeholder_weather).setOnClickListener(this::onWeatherClick);
            } else {
                // This branch covers a reachable provider whose status is missing or not
                // "success".
                TextView hint = findViewById(R.id.widget_custom_settings_placeholder_hint);
                hint.setVisibility(View.VISIBLE);
                hint.setTextColor(getColor(R.color.blue));
                hint.setText("Configure a Retro Mode Weather widget to enable additional weather placeholders");
            }
        }

        // Add onclick to save widget settings
        findViewById(R.id.widget_custom_settings_save_button).setOnClickListener(v -> onSaveClick(txtDateFormat, v));

        // Add onclick listener for help button
        findViewById(R.id.help_button).setOnClickListener(this::onHelpClick);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor is closed after the superclass call. It may already have been closed by
        // onSaveClick, hence the isClosed check.
        if (weatherCursor != null && !weatherCursor.isClosed()) weatherCursor.close();
    }

    public static void scrollToBottom(ScrollView scrollView) {
        // Scrolls to the end of the content. Callers post it so it runs after newly shown views
        // have been laid out.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * On window focus
     * @param hasFocus Whether the window has focus
     * Update widget setup completion state depending on whether the user has updated permissions
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This runs again when the user comes back from system settings. The setup box therefore
        // reflects any battery or notification change made there without reopening the screen.
        super.onWindowFocusChanged(hasFocus);

        // Hide or show setup notok depending on setup completion state
        if (isSetupComplete()) {
            // Hide setup notok explainer box, setup button and setup description
            findViewById(R.id.widget_custom_settings_setup_notok).setVisibility(View.GONE);
            // Once the check passes, the setup button and its description are hidden as well, not
            // only the warning box.
            findViewById(R.id.widget_custom_settings_button_clock_setup).setVisibility(View.GONE);
            findViewById(R.id.widget_custom_settings_setup_description).setVisibility(View.GONE);
        } else {
            // Show setup notok explainer box
            findViewById(R.id.widget_custom_settings_setup_notok).setVisibility(View.VISIBLE);
            findViewById(R.id.widget_custom_settings_button_clock_setup).setVisibility(View.VISIBLE);
            findViewById(R.id.widget_custom_settings_setup_description).setVisibility(View.VISIBLE);
            ((MaterialButton) findViewById(R.id.widget_custom_settings_button_clock_setup)).setText("Start Setup");
        }
    }

    /**
     * Inserting into the Editable also fires the date format watcher, which updates the counter
     * and renders. This method then reads the text again and renders a second time.
     */
    public final void insertPlaceholder(String placeholder) {
        EditText dateEditText = findViewById(R.id.widget_custom_settings_format_date);
        // The placeholder goes in at the cursor or at the start of the selection. Any selected
        // text is kept, not replaced.
        int position = dateEditText.getSelectionStart();
        dateEditText.getText().insert(position, placeholder);
        dateFormat = dateEditText.getText().toString();
        renderPreview();
    }

    /**
     * Setup completed
     */
    public final boolean isSetupComplete() {
        // BATTERY OPTIMISATION STATUS
        // --------------------------------------------------------------------
        boolean notOptimized = powerManager.isIgnoringBatteryOptimizations(getPackageName());

        // NOTIFICATION PERMISSION STATUS
        // --------------------------------------------------------------------
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on demand when missing, so getNotificationChannel does not return
        // null in the next line and getImportance can be called safely.
        NotificationChannel channel = notificationManager.getNotificationChannel(UpdateService.channelId);
        if (channel == null) {
            notificationManager.createNotificationChannel(UpdateService.createChannel());
            channel = notificationManager.getNotificationChannel(UpdateService.channelId);
        }
        // This is true when the update channel's importance is IMPORTANCE_NONE or when
        // notifications are off for the whole app.
        boolean notificationDisabled = channel.getImportance() == NotificationManager.IMPORTANCE_NONE || !notificationManager.areNotificationsEnabled();

        // Both conditions must hold. Ignoring battery optimisation alone, or the notification
        // condition alone, returns false.
        return (notOptimized && notificationDisabled);
    }

    public final void updateSizeSlider(Slider sliderSize) {
        // Calculate maximum widget size for slider
        String greeting = TextDateWidgetProvider.pickGreeting(morningGreeting, afternoonGreeting, eveningGreeting, nightGreeting);
        // The bitmap is rendered at the current size with a single white colour, and only its
        // dimensions are used to scale the maximum.
        Bitmap clockWidget = TextDateWidgetProvider.generateBitmap(getApplicationContext(), showGreeting, useDeviceLocale, dateFormat, alignment, greeting, clockFormat, new String[] {"#FFFFFF"}, size);
        // The smaller ratio limits growth, so the widget fits in both directions.
        float maxRatio = Math.min((float) screenWidth /clockWidget.getWidth(), (float) screenHeight /clockWidget.getHeight());
        // The result is rounded down to a multiple of 10 and clamped to 20..300. For example, on a
        // 1080x2400 screen a 540x200 bitmap at size 60 gives ratios 2.0 and 12.0. The smaller,
        // 2.0, gives 2.0 * 60 / 10 = 12, so maxSize is 120.
        int maxSize = Math.min(Math.max((int)(maxRatio * size /10) * 10, 20), 300);

        // Cap current size to max size
        size = Math.min(size, maxSize);

        // Extend/shrink the slider to new size
        if (sliderSize.getValue() > maxSize) {
            // When shrinking, the value is lowered before the upper bound. When growing, the bound
            // is raised first. Either way the value is never left above the upper bound between
            // the two calls.
            sliderSize.setValue(size);
            sliderSize.setValueTo(maxSize);
        }
        else {
            sliderSize.setValueTo(maxSize);
            sliderSize.setValue(size);
        }
    }

    /**
     * The ID is read from the intent again instead of relying on the field. A missing extras
     * bundle leaves the method without saving, finishing or setting a result.
     */
    public final void saveWidgetSettings() {
        // Reset app widget ID
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        // Get App Widget ID from intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            // An invalid ID finishes the activity without saving.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                // If the widget is invalid, finish activity
                finish();
                // An invalid ID finishes with the RESULT_CANCELED set in onCreate.
                return;
            }

            // Construct result intent
            Intent resultValue = new Intent();

            // Put app widget ID into result intent
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            // Verify that setup is completed if clock widget is enabled
            if ((!clockFormat.equals("Off") && (dateFormat.contains("{hour}") || dateFormat.contains("{minute}"))) && !isSetupComplete()) {
                // The result is set to cancelled again, so a result set earlier cannot stay in
                // effect while the activity is left open with the dialog.
                setResult(RESULT_CANCELED);
                if (!isFinishing() && !isDestroyed()) {
                    // The dialog is shown only while the activity is alive. Its positive button
                    // opens the setup dialog, and the activity stays open for another save
                    // attempt.
                    new AlertDialog.Builder(DigitalClockWidgetConfigActivity.this, R.style.Base_Theme_Material3_Dark_Dialog)
                            .setTitle("Setup not completed")
                            .setMessage("Your clock widget cannot be saved because your current device configuration prevents the widget from updating reliably. Please complete setup to start using the digital clock.")
                            .setPositiveButton("Start setup", this::onSetupStartClick)
                            .setNegativeButton("Cancel", DigitalClockWidgetConfigActivity::onCancelDialogClick)
                            .show();
                }
                return;
            }

            // Save user settings to Shared Preferences
            SharedPreferences prefs = getSharedPreferences(config.getPrefsName(), Context.MODE_PRIVATE);
            // All fields are written in one editor batch under widget-specific keys and applied
            // asynchronously. Keys missing from this batch, such as tap_target, keep whatever was
            // written elsewhere.
            prefs
                .edit()
                .putBoolean(getPrefKey("show_greeting"), showGreeting)
                .putBoolean(getPrefKey("use_device_locale"), useDeviceLocale)
                .putString(getPrefKey("date_format"), dateFormat)
                .putString(getPrefKey("alignment"), alignment)
                .putString(getPrefKey("greeting_morning"), morningGreeting)
                .putString(getPrefKey("greeting_afternoon"), afternoonGreeting)
                .putString(getPrefKey("greeting_evening"), eveningGreeting)
                .putString(getPrefKey("greeting_night"), nightGreeting)
                .putString(getPrefKey("clock_format"), clockFormat)
                .putString(getPrefKey("colour"), String.join(",", colours))
                .putBoolean(getPrefKey("setup_completed"), setupCompleted)
                .putInt(getPrefKey("size"), size)
                .apply();

            // SAVED USER SETTINGS
            // --------------------------------------------------------------------

            // Flag that time ticks are needed if the clock feature is enabled
            if (!clockFormat.equals("Off")) prefs
                .edit()
                .putBoolean("needs_time_tick", true)
                .apply();

            // Update widget and queue update service if it hasn't already started
            createConfig().updateWidget(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), appWidgetId);
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // needs_time_tick is a plain shared key, not widget-specific, and is read with a true
            // default. The update service starts here only if the app also ignores battery
            // optimisation.
            if (prefs.getBoolean("needs_time_tick", true) && powerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName())) {
                getApplicationContext().startForegroundService(new Intent(getApplicationContext(), UpdateService.class));
            }

            // Inform user
            Toast.makeText(getApplicationContext(), "Widget saved. Enjoy! :)", Toast.LENGTH_SHORT).show();
            // RESULT_OK with the widget ID tells the host that configuration succeeded. It is set
            // only after the settings are written and the widget is updated.
            setResult(RESULT_OK, resultValue);

            // Analytics
            try {
                // Analytics failures are reported and swallowed, so they cannot stop the final
                // finish call.
                Analytics.getInstance().getTracker().track("widget", new HashMap<>() {
                    {
                        put("type", config.getWidgetType());
                        put("action", "saved");
                    }
                });
            } catch (Exception e) {
                ErrorReporter.getInstance().recordException(e);
            }

            // Finish activity once save is successful
            finish();
        }
    }

    public final void showSetupDialog() {
        // Each dialog opener checks that the activity is neither finishing nor destroyed, so no
        // fragment is shown on a dying activity.
        if (!isFinishing() && !isDestroyed()) {
            DialogFragment clockSetupDialog = new ClockSetupDialog();
            clockSetupDialog.show(getSupportFragmentManager(), "Clock Widget Setup");
        }
    }

    public final void renderPreview() {
        // An empty format is replaced before rendering, and the field keeps that default.
        if (dateFormat.length() == 0) dateFormat = config.getDefaultDateFormat();
        // Formats over 500 characters skip rendering entirely. The last preview and the weather
        // hint stay as they were until the text is shortened.
        if (dateFormat.length() <= 500) {
            // A space is inserted between adjacent placeholders in the stored format, for example
            // "{hour}{minute}" becomes "{hour} {minute}". The edit field is not updated, so the
            // saved format can differ from the visible text.
            dateFormat = dateFormat.replaceAll("\\}\\{", "\\} \\{");
            ImageView previewImageView = findViewById(R.id.iconSettingsPreviewImage);
            String greeting = TextDateWidgetProvider.pickGreeting(morningGreeting, afternoonGreeting, eveningGreeting, nightGreeting);
            try {
                // Running out of memory while rendering is logged with the format length and
                // swallowed, so the preview simply keeps its previous image.
                previewImageView.setImageBitmap(TextDateWidgetProvider.generateBitmap(getApplicationContext(), showGreeting, useDeviceLocale, dateFormat, alignment, greeting, clockFormat, colours, size));
            } catch (OutOfMemoryError oom) {
                ErrorReporter.getInstance().log("Character length in widget: " + dateFormat.length());
                ErrorReporter.getInstance().recordException(oom);
            }
            // The cursor is opened here if needed. onCreate reuses it afterwards rather than
            // querying the provider again.
            if (weatherCursor == null || weatherCursor.isClosed()) {
                try {
                    weatherCursor = getContentResolver().query(Uri.parse("content://app.alrenex.retro.weather.provider/data"), null, null, null, null);
                } catch (Exception ignored) { }
            }
            // The weather hint is driven only by formats that use one of the five weather tokens.
            // Without them, the final branch hides the hint whatever the provider state.
            if (hasWeatherPlaceholders() && weatherCursor != null && weatherCursor.moveToFirst()) {
                int statusIndex = weatherCursor.getColumnIndex("status");
                int statusDescriptionIndex = weatherCursor.getColumnIndex("status_description");
                if (statusIndex > -1 && Objects.equals(weatherCursor.getString(statusIndex), "success")) {
                    // A non-empty status_description from the provider is shown as the hint text.
                    // A null or empty one hides the hint.
                    if (statusDescriptionIndex > -1 && weatherCursor.getString(statusDescriptionIndex) != null && !weatherCursor.getString(statusDescriptionIndex).equals("")) {
                        TextView hint = findViewById(R.id.widget_custom_settings_placeholder_hint);
                        hint.setVisibility(View.VISIBLE);
                        hint.setTextColor(getColor(R.color.blue));
                        hint.setText(weatherCursor.getString(statusDescriptionIndex));
                    } else {
                        findViewById(R.id.widget_custom_settings_placeholder_hint).setVisibility(View.GONE);
                    }
                } else {
                    TextView hint = findViewById(R.id.widget_custom_settings_placeholder_hint);
                    hint.setVisibility(View.VISIBLE);
                    hint.setTextColor(getColor(R.color.blue));
                    hint.setText("You need to configure a Retro Mode Weather widget before you can use weather and location placeholders");
                }
            } else if (hasWeatherPlaceholders()) {
                // This branch is reached when weather tokens are used but the provider returned no
                // cursor or an empty one. The hint then asks for the weather app to be installed.
                if (weatherCursor == null) {
                    Log.e("RetroModeWeather", "Cursor is null");
                } else {
                    Log.e("RetroModeWeather", "Cursor is not null " + weatherCursor.moveToFirst());
                }
                TextView hint = findViewById(R.id.widget_custom_settings_placeholder_hint);
                hint.setVisibility(View.VISIBLE);
                hint.setText("Install Retro Mode Weather to enable weather and location placeholders");
            } else {
                findViewById(R.id.widget_custom_settings_placeholder_hint).setVisibility(View.GONE);
            }
        }
    }

    public final boolean hasWeatherPlaceholders() {
        // Only these five tokens count as weather placeholders. Any other brace token does not
        // affect the hint.
        return dateFormat.contains("{location}") || dateFormat.contains("{city}") || dateFormat.contains("{country}") || dateFormat.contains("{temperature}") || dateFormat.contains("{weather}");
    }

    public final String getPrefKey(String baseKey) {
        // The key depends on appWidgetId, so values read before the ID is known land under a
        // different key from the ones saved later.
        return config.prefKey(baseKey, appWidgetId);
    }

    /**
     * These dialog button handlers do nothing, because the AlertDialog dismisses itself when a
     * button is pressed.
     */
    public static void onGoBackClick(DialogInterface dialog, int which) { }

    public static void onCancelDialogClick(DialogInterface dialog, int which) { }

    public static void onUnderstoodClick(DialogInterface dialog, int which) { }

    public final void onYearClick(View v) { insertPlaceholder("{year}"); }

    public final void onMonthClick(View v) { insertPlaceholder("{month}"); }

    public final void onDayClick(View v) { insertPlaceholder("{day}"); }

    public final void onWeekdayClick(View v) { insertPlaceholder("{weekday}"); }

    /**
     * The flag is set as soon as the dialog opens, whatever the user does in it. Afterwards,
     * changing the clock format no longer reopens the dialog. Saving still depends on
     * isSetupComplete.
     */
    public final void onSetupClick(View v) {
        showSetupDialog();
        setupCompleted = true;
    }

    public final void onGreetingClick(View v) { insertPlaceholder("{greeting}"); }

    public final void onHourClick(View v) { insertPlaceholder("{hour}"); }

    public final void onMinuteClick(View v) { insertPlaceholder("{minute}"); }

    public final void onAmPmClick(View v) { insertPlaceholder("{am/pm}"); }

    public final void onLocationClick(View v) { insertPlaceholder("{location}"); }

    public final void onCityClick(View v) { insertPlaceholder("{city}"); }

    public final void onCountryClick(View v) { insertPlaceholder("{country}"); }

    public final void onTemperatureClick(View v) { insertPlaceholder("{temperature}"); }

    public final void onWeatherClick(View v) { insertPlaceholder("{weather}"); }

    /**
     * Locale and greeting changes affect only the rendered text, so they rerender without resizing
     * the slider.
     */
    public final void onUseLocaleChecked(CompoundButton buttonView, boolean isChecked) {
        useDeviceLocale = isChecked;
        renderPreview();
    }

    /**
     * This reads the raw field text, not dateFormat, so the length check sees exactly what the
     * user typed, including text that renderPreview skipped.
     */
    public final void onSaveClick(EditText txtDateFormat, View v) {
        String rawFormat = txtDateFormat.getText().toString();
        
        // If the date format is too long, show an alert dialog
        if (rawFormat.length() > 500) {
            new AlertDialog.Builder(DigitalClockWidgetConfigActivity.this, R.style.Base_Theme_Material3_Dark_Dialog)
                    .setTitle("Widget text too long")
                    .setMessage("Your Android deserves the greatest stories but unfortunately large widget text can cause your device to go out of memory. To prevent this, there's a character limit of 500.")
                    .setPositiveButton("Go back", DigitalClockWidgetConfigActivity::onGoBackClick)
                    .show();
            return;
        }

        // If the date format is empty, use default date format
        if (rawFormat.length() == 0) rawFormat = config.getDefaultDateFormat();
        
        // Save the updated date format
        dateFormat = rawFormat;
        
        // Save widget settings
        applyAndSave();

        // If weather cursor is valid, close it
        if (weatherCursor != null && !weatherCursor.isClosed()) weatherCursor.close();
    }

    public final void onHelpClick(View v) {
        if (!isFinishing() && !isDestroyed()) {
            DialogFragment bugReportDialog = new BugReportDialog();
            bugReportDialog.show(getSupportFragmentManager(), "Bug Report");
        }
    }

    /**
     * The checked button's ID doubles as its colour index. In gradient mode the colour is
     * appended, for example ["#FFFFFF"] plus a tap on index 2 gives ["#FFFFFF", colorChoices[2]].
     * Otherwise the list is replaced.
     */
    public final void onColourChoiceChanged(RadioGroup buttonGroup, String[] colorChoices, RadioGroup checkedRadioGroup, int checkedId) {
        RadioButton checkedButton = buttonGroup.findViewById(checkedId);

        if (gradientMode) {
            int currentLength = colours.length;
            String[] tempColors = new String[currentLength + 1];
            System.arraycopy(colours, 0, tempColors, 0, currentLength);

            tempColors[colours.length] = colorChoices[checkedButton.getId()];
            colours = tempColors;
            // The hint is hidden once a colour has been appended, because the user has started
            // building the gradient.
            findViewById(R.id.widget_custom_settings_gradient_hint).setVisibility(View.GONE);
        } else {
            colours = new String[]{colorChoices[checkedButton.getId()]};
        }

        renderPreview();
    }

    public final void onGradientToggleClick(String[] colorChoices, RadioGroup buttonGroup, View v) {
        // Turning gradient mode on keeps the current list, so the next colour tapped is appended
        // after it.
        gradientMode = !gradientMode;
        if (gradientMode) {
            ((TextView) findViewById(R.id.widget_custom_settings_gradient_toggle_text)).setText("Gradient Mode: On");
            findViewById(R.id.widget_custom_settings_gradient_clear).setVisibility(View.VISIBLE);
            findViewById(R.id.widget_custom_settings_gradient_hint).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.widget_custom_settings_gradient_toggle_text)).setText("Gradient Mode: Off");
            findViewById(R.id.widget_custom_settings_gradient_clear).setVisibility(View.GONE);
            findViewById(R.id.widget_custom_settings_gradient_hint).setVisibility(View.GONE);
            // Leaving gradient mode collapses the list to the checked colour, using its ID as the
            // index, or to the first choice when none is checked.
            colours = new String[]{colorChoices[Math.max(buttonGroup.getCheckedRadioButtonId(), 0)]};
            renderPreview();
        }
    }

    public final void onGradientClearClick(String[] colorChoices, RadioGroup buttonGroup, View v) {
        // Clearing keeps only the checked colour (the first choice when none is checked), which
        // leaves gradient mode on with one entry.
        colours = new String[] {colorChoices[Math.max(buttonGroup.getCheckedRadioButtonId(), 0)]};
        renderPreview();
    }

    /**
     * The field and the visibility of the greeting inputs and placeholder change together, so they
     * stay in step with the checkbox.
     */
    public final void onShowGreetingChecked(CompoundButton checkboxView, boolean isChecked) {
        showGreeting = isChecked;
        findViewById(R.id.widget_custom_settings_greeting_container).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        findViewById(R.id.widget_custom_settings_placeholder_greeting).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) {
            ScrollView scroller = findViewById(R.id.widget_custom_container);
            // The scroll is posted so it runs after the newly visible greeting container has been
            // laid out. Otherwise the scroll would stop short of it.
            scroller.post(() -> scrollToBottom(scroller));
        }
        renderPreview();
    }

    public final void onAlignmentChanged(RadioGroup group, int checkedAlignment) {
        RadioButton checkedRadioButton = group.findViewById(checkedAlignment);
        // The label text becomes the stored value. Renaming a button would therefore stop the
        // onCreate switch from matching the saved value.
        alignment = checkedRadioButton.getText().toString();
        renderPreview();
    }

    public final void onSetupStartClick(DialogInterface dialog, int which) {
        // Used by the "Start setup" button in the blocked-save dialog. It opens the same setup
        // dialog as the setup button.
        showSetupDialog();
    }

    public final void onWeatherTeaserLinkClick(View view) {
        Intent iRetroModeWeather = new Intent(Intent.ACTION_VIEW);
        iRetroModeWeather.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "app.alrenex.retro.widget.weather"));
        // The store page is opened in a new task through an ACTION_VIEW intent for the weather
        // app's package.
        iRetroModeWeather.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(iRetroModeWeather);
    }

    public final void onWeatherTeaserCloseClick(View view) {
        // Closing the teaser hides it only until the screen is next created. Nothing is saved.
        findViewById(R.id.widget_retro_mode_weather_teaser).setVisibility(View.GONE);
    }

    public final void showScalingHelp(View v) {
        // The help dialog only explains that the launcher's widget size can limit the font size.
        // It changes no state.
        if (!isFinishing() && !isDestroyed()) {
            new AlertDialog.Builder(DigitalClockWidgetConfigActivity.this, R.style.Base_Theme_Material3_Dark_Dialog)
                    .setTitle("Widget Scaling")
                    .setMessage("The font size will be reflected only if the widget has enough horizontal and vertical space on your homescreen.\n\nLong-press the widget and resize it if you find that your launcher shrank it.")
                    .setPositiveButton("Understood!", DigitalClockWidgetConfigActivity::onUnderstoodClick)
                    .show();
        }
    }

    public final void onClockFormatChanged(RadioGroup group, int checkedId) {
        RadioButton checkedRadioButton = group.findViewById(checkedId);
        // The label becomes the stored clock format, which onCreate and saveWidgetSettings compare
        // against "Off".
        clockFormat = checkedRadioButton.getText().toString();
        if (clockFormat.equals("Off")) {
            findViewById(R.id.widget_custom_settings_placeholder_hour).setVisibility(View.GONE);
            findViewById(R.id.widget_custom_settings_placeholder_minute).setVisibility(View.GONE);
            findViewById(R.id.widget_custom_settings_placeholder_ampm).setVisibility(View.GONE);
        } else {
            findViewById(R.id.widget_custom_settings_placeholder_hour).setVisibility(View.VISIBLE);
            findViewById(R.id.widget_custom_settings_placeholder_minute).setVisibility(View.VISIBLE);
            findViewById(R.id.widget_custom_settings_placeholder_ampm).setVisibility(View.VISIBLE);
            // The dialog opens only when neither the flag nor the live check shows setup as
            // complete.
            if (!setupCompleted && !isSetupComplete()) showSetupDialog();
        }
        renderPreview();
    }

    public final void onTapAppChooserClick(SharedPreferences prefs, MaterialButton buttonTapAppChooser, View v) {
        if (!isFinishing() && !isDestroyed()) {
            // The loading dialog is shown while the chooser is constructed and dismissed just
            // before the chooser appears.
            final DialogFragment loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "Loading");

            // The chooser receives the preferences, the widget-specific tap key and the button, so
            // it can store and display the chosen app itself.
            final DialogFragment appChooserDialog = new AppChooserDialog(prefs, getPrefKey("tap_target"), buttonTapAppChooser);

            // Show app chooser dialog
            loadingDialog.dismiss();
            appChooserDialog.show(getSupportFragmentManager(), "Widget Tap Action");
        }
    }

    public final void onTapEnabledChanged(MaterialButton buttonTapAppChooser, SharedPreferences prefs, CompoundButton checkbox, boolean isChecked) {
        if (isChecked) {
            buttonTapAppChooser.setVisibility(View.VISIBLE);
            // Re-enabling keeps any existing target label. Only an empty target resets the button
            // text.
            if (tapTarget.equals("")) buttonTapAppChooser.setText("Choose app...");
        } else {
            buttonTapAppChooser.setVisibility(View.INVISIBLE);
            tapTarget = "";
            // Unchecking clears the target in memory and in preferences at once, without waiting
            // for a save.
            prefs.edit().putString(getPrefKey("tap_target"), tapTarget).apply();
        }
    }

    public final void onSizeChanged(Slider slider, float value, boolean fromUser) {
        // The slider value is truncated to an int, so 123.7 becomes 123. The bound is not
        // recomputed here, only in onCreate through updateSizeSlider.
        size = (int) value;
        ((TextView) findViewById(R.id.widget_custom_settings_size_text)).setText("Current size: " + size + " (Tap for info)");
        renderPreview();
    }
}
