/*
 * Service class that inherits all of CalendarWidget's behaviour without changing it.
 */
package app.alrenex.retro.iconpack.services;

import common.CalendarWidget;

public class CalendarWidgetService extends CalendarWidget {
}
