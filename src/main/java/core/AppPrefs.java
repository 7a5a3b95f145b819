/*
 * The app's own preferences ("ixtaro_prefs"), set once by IxtaroApplication. Decimal settings are
 * stored as the text the settings page accepted, and getDouble reads them back with a fallback.
 */
package core;

import android.content.SharedPreferences;

public final class AppPrefs {
    public static SharedPreferences prefs;

    public static double getDouble(String key, double fallback) {
        try {
            return Double.parseDouble(prefs.getString(key, String.valueOf(fallback)));
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
