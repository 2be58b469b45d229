/*
 * Service class that inherits TextDateWidget unchanged; UpdateService also creates that base class
 * directly.
 */
package app.alrenex.retro.iconpack.services;

import o.TextDateWidget;

public class TextDateWidgetService extends TextDateWidget {
}
