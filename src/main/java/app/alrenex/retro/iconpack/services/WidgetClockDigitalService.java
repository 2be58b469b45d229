/*
 * Digital clock version of TextDateWidgetProvider that only supplies fixed defaults: its widget
 * type, its settings tag, a 24-hour format and an hour-and-minute template, with no greeting.
 * UpdateService keeps one static instance as its digitalClockReceiver.
 */
package app.alrenex.retro.iconpack.services;

import o.TextDateWidgetProvider;

public class WidgetClockDigitalService extends TextDateWidgetProvider {

    @Override
    public String getWidgetType() {

        return "digital_clock";
    }

    @Override
    public String getWidgetId() {

        return "app.alrenex.retro.digital_clock_widget.settings.tag";
    }

    @Override
    public String getDefaultClockFormat() {

        return "24h format";
    }

    @Override
    public String getDefaultDateFormat() {

        return "{hour} : {minute}";
    }

    @Override
    public boolean getDefaultShowGreeting() {

        return false;
    }
}
