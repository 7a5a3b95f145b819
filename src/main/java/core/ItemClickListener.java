/*
 * A click on a history row starts a fixed point there (BD-09, altitude from the settings), moved
 * at random within the configured metre offsets when random offset is on. The placeholder row of
 * an empty list has no record and does nothing.
 */
package core;

import android.view.View;
import android.widget.AdapterView;

import com.ixtaro.mock.HistoryActivity;
import com.ixtaro.mock.MockLocationService;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final HistoryActivity activity;

    public ItemClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= activity.records.size()) return;
        HistoryRecord record = activity.records.get(position);
        double lng = record.bdLongitude;
        double lat = record.bdLatitude;
        if (AppPrefs.prefs.getBoolean("setting_random_offset", true)) {
            // About 111,320 m to a degree of latitude; a degree of longitude shrinks with cos(lat).
            double lngMetres = (Math.random() * 2 - 1) * AppPrefs.getDouble("setting_lon_max_offset", 10.0);
            double latMetres = (Math.random() * 2 - 1) * AppPrefs.getDouble("setting_lat_max_offset", 10.0);
            lng += lngMetres / (111_320d * Math.cos(Math.toRadians(lat)));
            lat += latMetres / 111_320d;
        }
        MockLocationService.startManual(activity, lng, lat, AppPrefs.getDouble("setting_altitude", 55.0));
    }
}
