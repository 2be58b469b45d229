/*
 * Configures the date text widget: the inherited configuration screen works on a TextDateWidget,
 * whose defaults show weekday, day, month and year with no clock.
 */
package app.alrenex.retro.iconpack.activities;

import o.DigitalClockWidgetConfigActivity;
import o.TextDateWidget;
import o.TextDateWidgetProvider;

/**
 * Configuration screen for the text/date widget.
 */
public class WidgetConfigurationTextDateActivity extends DigitalClockWidgetConfigActivity {

    // Runs during the base class's field initialisation, so it must not read fields of this class.
    @Override
    public TextDateWidgetProvider createConfig() {
        return new TextDateWidget();
    }
}
