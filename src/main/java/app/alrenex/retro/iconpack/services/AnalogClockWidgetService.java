/*
 * Service class that inherits all of AnalogClockWidget's behaviour without changing it.
 */
package app.alrenex.retro.iconpack.services;

import common.AnalogClockWidget;

public class AnalogClockWidgetService extends AnalogClockWidget {
}
