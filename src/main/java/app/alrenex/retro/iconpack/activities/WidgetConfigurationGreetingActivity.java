/*
 * Configures the greeting widget: the inherited configuration screen works on a
 * TextDateGreetingWidget, whose defaults turn the clock off and show a greeting.
 */
package app.alrenex.retro.iconpack.activities;

import o.DigitalClockWidgetConfigActivity;
import o.TextDateGreetingWidget;
import o.TextDateWidgetProvider;

/**
 * Configuration screen for the greeting widget.
 */
public class WidgetConfigurationGreetingActivity extends DigitalClockWidgetConfigActivity {

    // Runs during the base class's field initialisation, so it must not read fields of this class.
    @Override
    public TextDateWidgetProvider createConfig() {
        return new TextDateGreetingWidget();
    }
}
