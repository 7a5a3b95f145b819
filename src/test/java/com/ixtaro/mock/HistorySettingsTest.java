/*
 * The history and settings jobs: history purges old rows, lists the rest and starts a fixed point
 * from a row; settings show and save the values the rest of the app reads.
 */
package com.ixtaro.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import core.AppPrefs;
import core.LocationDatabase;

/**
 * Each test works on the Robolectric application's database and shared preferences; the JUnit
 * runner gives each test a fresh application, so rows and settings written by one test do not leak
 * into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class HistorySettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves two points, the first dated ten days back. */
    private static void saveTwoPoints(Application app) {
        LocationDatabase db = new LocationDatabase(app);
        long old = db.saveHistory("旧点", 116.0, 39.0, 116.006, 39.006);
        db.saveHistory("新点", 117.015325151, 36.661184309, 117.027707, 36.667662);
        ContentValues values = new ContentValues();
        // 10 * 86_400_000L is 864,000,000 ms, ten days of milliseconds, so the first row's
        // timestamp lands ten days in the past.
        values.put("DB_COLUMN_TIMESTAMP", System.currentTimeMillis() - 10 * 86_400_000L);
        // saveHistory's return value is the row id, which picks the row whose timestamp is
        // rewritten.
        db.getWritableDatabase().update("HistoryLocation", values, "DB_COLUMN_ID = ?", new String[]{String.valueOf(old)});
        db.close();
    }

    private static ViewGroup page(android.app.Activity activity) {
        // The first child under android.R.id.content is the activity's own top-level view, which
        // the tests walk by child index.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void historyPurgesListsAndStartsAPoint() {
        saveTwoPoints(app);
        // Random offset is turned off so the started coordinates match the saved row exactly, and
        // the altitude string "70" must come back as the double 70.0.
        AppPrefs.prefs.edit().putBoolean("setting_random_offset", false).putString("setting_altitude", "70").commit();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals("共 1 条（有效期 7 天）", ShadowToast.getTextOfLatestToast());
        String label = history.listView.getAdapter().getItem(0).toString();
        // The label shows the row's first coordinate pair, latitude first, to six decimals:
        // 36.661184309 becomes 36.661184.
        assertTrue(label, label.startsWith("新点\n36.661184, 117.015325  ·  "));

        // Clicking the row starts the service with the row's second coordinate pair, not the pair
        // shown in the label.
        shadowOf(history.listView).performItemClick(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(117.027707, started.getDoubleExtra("LNG_VALUE", 0), 0);
        assertEquals(36.667662, started.getDoubleExtra("LAT_VALUE", 0), 0);
        assertEquals(70.0, started.getDoubleExtra("ALT_VALUE", 0), 0);
    }

    @Test
    public void offsetDeleteAndPlaceholder() {
        saveTwoPoints(app);
        // With expiration at 0 neither row is purged, so both stay listed.
        AppPrefs.prefs.edit().putInt("setting_history_expiration", 0).putString("setting_lat_max_offset", "20").commit();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals(2, history.records.size());

        // Random offset is on by default: the point moves, by at most the set metres.
        shadowOf(history.listView).performItemClick(0);
        Intent started = shadowOf(app).getNextStartedService();
        double lat = started.getDoubleExtra("LAT_VALUE", 0);
        assertNotEquals(36.667662, lat, 0);
        // The tolerance 20 / 111_320 degrees is about 0.00018°, roughly 20 m of latitude at about
        // 111,320 m per degree, matching the 20 m maximum offset.
        assertEquals(36.667662, lat, 20 / 111_320d);

        // After the long press on row 0, the first record is the older point.
        history.listView.getOnItemLongClickListener().onItemLongClick(history.listView, null, 0, 0);
        assertEquals("旧点", history.records.get(0).name);
        // Clicking the page's first child empties the record list.
        page(history).getChildAt(0).performClick();
        assertTrue(history.records.isEmpty());
        // With no records the adapter holds a single placeholder string, and clicking it starts no
        // service.
        assertEquals("（暂无记录）", history.listView.getAdapter().getItem(0));
        shadowOf(history.listView).performItemClick(0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void settingsSaveAndReadBack() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The default altitude is shown with two decimals.
        assertEquals("55.00", settings.altitudeInput.getText().toString());
        settings.altitudeInput.setText("120.5");
        // Surrounding spaces are trimmed before parsing, so " 1.5 " is saved as 1.5.
        settings.walkInput.setText(" 1.5 ");
        // Non-numeric text and an empty field are not saved as typed: run is read back as 3.6 and
        // bike as 10.0.
        settings.runInput.setText("快");
        settings.bikeInput.setText("");
        settings.historyExpirationInput.setText("30");
        settings.randomOffsetCheck.setChecked(false);
        ViewGroup form = (ViewGroup) page(settings).getChildAt(0);
        // The form's last child is the save control.
        form.getChildAt(form.getChildCount() - 1).performClick();

        assertTrue(settings.isFinishing());
        assertEquals(120.5, AppPrefs.getDouble("setting_altitude", 0), 0);
        assertEquals(1.5, AppPrefs.getDouble("setting_walk", 0), 0);
        assertEquals(3.6, AppPrefs.getDouble("setting_run", 0), 0);
        assertEquals(10.0, AppPrefs.getDouble("setting_bike", 0), 0);
        assertEquals(30, AppPrefs.prefs.getInt("setting_history_expiration", 7));
        assertFalse(AppPrefs.prefs.getBoolean("setting_random_offset", true));
        // A freshly built activity shows the saved 120.5 reformatted as "120.50".
        assertEquals("120.50", Robolectric.buildActivity(SettingsActivity.class).setup().get().altitudeInput.getText().toString());
    }
}
