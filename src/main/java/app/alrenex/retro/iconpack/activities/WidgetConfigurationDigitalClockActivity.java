/*
 * Configures the digital clock widget by giving the shared screen in
 * DigitalClockWidgetConfigActivity a WidgetClockDigitalService as its settings provider; all other
 * behaviour is inherited.
 */
package app.alrenex.retro.iconpack.activities;

import app.alrenex.retro.iconpack.services.WidgetClockDigitalService;
import o.DigitalClockWidgetConfigActivity;
import o.TextDateWidgetProvider;

/**
 * Configuration screen for the digital clock widget.
 */
public class WidgetConfigurationDigitalClockActivity extends DigitalClockWidgetConfigActivity {

    // Runs during the base class's field initialisation, so it must not read fields of this class.
    @Override
    public TextDateWidgetProvider createConfig() {
        return new WidgetClockDigitalService();
    }
}
