/*
 * Holds a piece of text together with its Locale in final fields, with getters for both.
 */
package o;

import java.util.Locale;

public class LocalizedName {
    public final String text;
    public final Locale locale;

    public LocalizedName(String text, Locale locale) {
        this.text = text;
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getText() {
        return text;
    }
}
