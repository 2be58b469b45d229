/*
 * Service class that inherits TextDateGreetingWidget unchanged; UpdateService also creates that
 * base class directly.
 */
package app.alrenex.retro.iconpack.services;

import o.TextDateGreetingWidget;

public class TextDateGreetingWidgetService extends TextDateGreetingWidget {
}
