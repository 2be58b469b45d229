/*
 * Fills in the fixed values a TextDateWidgetProvider asks for: the widget type and the settings
 * tag. It also gives the clock turned off, greeting on, and a default text built around the
 * {greeting} placeholder.
 */
package o;

/**
 * Greeting text provider: the greeting for the time of day, no clock.
 * TextDateGreetingWidgetService extends it; UpdateService holds one shared instance.
 */
public class TextDateGreetingWidget extends TextDateWidgetProvider {

    @Override
    public String getWidgetType() {

        return "text_date_greeting";
    }

    @Override
    public String getWidgetId() {

        return "app.alrenex.retro.text_date_greeting_widget.settings.tag";
    }

    @Override
    public String getDefaultClockFormat() {

        return "Off";
    }

    @Override
    public String getDefaultDateFormat() {

        return "Good {greeting}!";
    }

    @Override
    public boolean getDefaultShowGreeting() {

        return true;
    }
}
