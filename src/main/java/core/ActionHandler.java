/*
 * The plain pages' actions: 0 reruns the self-checks, 1 deletes every history row and reloads the
 * list, 2 saves the settings form to AppPrefs and closes the page.
 */
package core;

import android.widget.Toast;

import com.ixtaro.mock.DiagActivity;
import com.ixtaro.mock.HistoryActivity;
import com.ixtaro.mock.SettingsActivity;

public final class ActionHandler implements Runnable {
    public final BaseActivity activity;
    public final int index;

    public ActionHandler(BaseActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        // Each index assumes its page: a DiagActivity for 0, a HistoryActivity for 1 and a
        // SettingsActivity for any other value. A mismatch throws ClassCastException.
        if (index == 0) {
            ((DiagActivity) activity).runDiagnostics();
        } else if (index == 1) {
            HistoryActivity history = (HistoryActivity) activity;
            // A null where clause deletes every row, so the reload shows an empty list.
            history.db.getWritableDatabase().delete("HistoryLocation", null, null);
            history.reload();
        } else {
            SettingsActivity settings = (SettingsActivity) activity;
            // Decimal settings are saved as text for AppPrefs.getDouble to parse later. Only the
            // expiration becomes an int, and it is truncated, so 7.9 becomes 7. Text there that is
            // not a number throws before apply, so nothing is saved and the page stays open.
            AppPrefs.prefs.edit()
                    .putString("setting_altitude", SettingsActivity.textOr(settings.altitudeInput, "55.0"))
                    .putString("setting_walk", SettingsActivity.textOr(settings.walkInput, "1.2"))
                    .putString("setting_run", SettingsActivity.textOr(settings.runInput, "3.6"))
                    .putString("setting_bike", SettingsActivity.textOr(settings.bikeInput, "10.0"))
                    .putString("setting_lon_max_offset", SettingsActivity.textOr(settings.lonOffsetInput, "10.0"))
                    .putString("setting_lat_max_offset", SettingsActivity.textOr(settings.latOffsetInput, "10.0"))
                    .putInt("setting_history_expiration",
                            (int) Double.parseDouble(SettingsActivity.textOr(settings.historyExpirationInput, "7")))
                    .putBoolean("setting_random_offset", settings.randomOffsetCheck.isChecked())
                    .apply();
            Toast.makeText(settings, "已保存", Toast.LENGTH_SHORT).show();
            settings.finish();
        }
    }
}
