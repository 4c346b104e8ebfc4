/*
 * Returns the given text unchanged, or an empty string for null, so dialogs never receive null.
 */
package localization;

import android.content.Context;

/**
 * Text shown in dialogs. Callers pass strings already resolved from resources, which Android
 * has picked for the current locale; a null text becomes "".
 */
public class Localizer {
    public static String localize(Context context, String text) {
        return text == null ? "" : text;
    }
}
