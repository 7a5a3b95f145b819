/*
 * The app's SQLite store: HistoryLocation keeps fixed points the user went to (WGS-84 and BD-09),
 * Route keeps drawn routes as [[lng,lat],…] JSON text. encodePoints and parsePoints convert a
 * point list to and from that text.
 */
package core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;

public final class LocationDatabase extends SQLiteOpenHelper {
    public LocationDatabase(Context context) {
        // Version 1. onCreate runs only when the database file does not exist yet.
        super(context, "ixtaro_location.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // DB_COLUMN_TIMESTAMP holds milliseconds since the epoch. longitude and latitude are
        // WGS-84, and the bd_ columns are BD-09.
        db.execSQL("CREATE TABLE HistoryLocation (DB_COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "DB_COLUMN_TIMESTAMP INTEGER NOT NULL, name TEXT, longitude REAL, latitude REAL, "
                + "bd_longitude REAL, bd_latitude REAL)");
        // created_at is the column the main screen sorts routes by, newest first.
        db.execSQL("CREATE TABLE Route (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "points_json TEXT, created_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row id, or -1 when SQLite's insert fails.
     */
    public long saveHistory(String name, double wgsLng, double wgsLat, double bdLng, double bdLat) {
        ContentValues values = new ContentValues();
        values.put("DB_COLUMN_TIMESTAMP", System.currentTimeMillis());
        values.put("name", name);
        values.put("longitude", wgsLng);
        values.put("latitude", wgsLat);
        values.put("bd_longitude", bdLng);
        values.put("bd_latitude", bdLat);
        return getWritableDatabase().insert("HistoryLocation", null, values);
    }

    /** Newest first; rows saved in the same millisecond keep the later insert first. */
    public ArrayList<HistoryRecord> listHistory() {
        ArrayList<HistoryRecord> list = new ArrayList<>();
        // Null columns select every column. Each name is looked up with getColumnIndexOrThrow, so
        // a missing column throws instead of reading a wrong index.
        try (Cursor cursor = getReadableDatabase().query("HistoryLocation", null, null, null, null, null,
                "DB_COLUMN_TIMESTAMP DESC, DB_COLUMN_ID DESC")) {
            while (cursor.moveToNext()) {
                HistoryRecord record = new HistoryRecord();
                record.id = cursor.getLong(cursor.getColumnIndexOrThrow("DB_COLUMN_ID"));
                record.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("DB_COLUMN_TIMESTAMP"));
                record.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                record.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                record.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                record.bdLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("bd_longitude"));
                record.bdLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("bd_latitude"));
                list.add(record);
            }
        }
        return list;
    }

    /** The points of one route, or an empty list when there is no such row. */
    public ArrayList<double[]> loadRoute(long id) {
        // The id is bound as an argument rather than joined into the SQL text.
        try (Cursor cursor = getReadableDatabase().query("Route", new String[]{"points_json"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // With no matching row null is passed, which parsePoints turns into an empty list.
            return parsePoints(cursor.moveToFirst() ? cursor.getString(0) : null);
        }
    }

    /**
     * Writes the first two values of each point in Double's text form. Example: {116.4, 39.9} and
     * {116.41, 39.91} give [[116.4,39.9],[116.41,39.91]]; an empty list gives [].
     */
    public static String encodePoints(ArrayList<double[]> points) {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) text.append(',');
            text.append('[').append(points.get(i)[0]).append(',').append(points.get(i)[1]).append(']');
        }
        return text.append(']').toString();
    }

    /** Null or text that is not a list of [lng,lat] pairs gives an empty list. */
    public static ArrayList<double[]> parsePoints(String json) {
        ArrayList<double[]> points = new ArrayList<>();
        if (json == null) return points;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONArray point = array.getJSONArray(i);
                points.add(new double[]{point.getDouble(0), point.getDouble(1)});
            }
        } catch (Exception e) {
            // One bad element empties the whole result, so a partial route is never returned.
            // Example: [[1,2],[3]] fails at the second point's missing latitude and yields an
            // empty list. Numbers past the first two in a point are ignored.
            points.clear();
        }
        return points;
    }
}
