/*
 * Fills in the fixed values a TextDateWidgetProvider asks for: the widget type and the settings
 * tag. It also gives the clock off, greeting off, and a two-line default text with the weekday
 * alone on the first line.
 */
package o;

/**
 * Date text provider: weekday, day, month and year, no clock and no greeting.
 * TextDateWidgetService extends it; UpdateService holds one shared instance.
 */
public class TextDateWidget extends TextDateWidgetProvider {

    @Override
    public String getWidgetType() {

        return "text_date";
    }

    @Override
    public String getWidgetId() {

        return "app.alrenex.retro.text_date_widget.settings.tag";
    }

    @Override
    public String getDefaultClockFormat() {

        return "Off";
    }

    @Override
    public String getDefaultDateFormat() {

        return "{weekday}\n{day} {month} {year}";
    }

    @Override
    public boolean getDefaultShowGreeting() {

        return false;
    }
}
