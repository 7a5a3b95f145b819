/*
 * Runs self-checks on the coordinate transform, the distance math, the SQLite layer, test-provider
 * injection and the route player, and shows PASS/FAIL lines on one scrolling page. onCreate builds
 * a status label, a rerun button and the output area, then calls runDiagnostics. runDiagnostics
 * resets the counters and hands the work to a DiagnosticsTask on a thread named "diag". Each static
 * check receives the activity and reports every assertion through record, which bumps passed or
 * failed and appends one formatted line to results. The checks that touch the database or the
 * provider delete the rows or the provider they created before returning.
 */
package com.ixtaro.mock;

import android.content.ContentValues;
import android.location.Location;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import core.ActionHandler;
import core.BaseActivity;
import core.ClickListener;
import core.DiagnosticsTask;
import core.GeoTransform;
import core.HistoryRecord;
import core.LocationDatabase;
import core.LocationFix;
import core.LocationProvider;
import core.RoutePlayer;
import core.RouteStore;
import core.UiFactory;
import core.Views;

/**
 * 开发者自检页。包含以下检查：
 *
 *   1. {@link GeoTransform#transform} 对已知坐标点的输出（断言）
 *   2. {@link Location#distanceBetween} 距离计算（断言）
 *   3. SQLite 历史/路线数据层读写回读（断言）
 *   4. 尝试 addTestProvider 并注入一次位置（结论输出）
 *   5. {@link RoutePlayer} 逐 tick 的路线状态（断言）
 */
public final class DiagActivity extends BaseActivity {

    /**
     * Output lines in the order record was called, cleared at the start of every run.
     */
    public final ArrayList<String> results = new ArrayList<>();
    public TextView outputView;
    public TextView statusView;

    /**
     * Counts of record calls with ok true and ok false, reset to zero together with results before
     * each run.
     */
    public int passed = 0;
    public int failed = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout content = Views.createPage(this, 16);
        statusView = Views.createLabel(this, "运行中…");
        content.addView(statusView);
        outputView = Views.createLabel(this, "");

        // Rerun button; its ActionHandler is given this activity and the value 0.
        content.addView(new UiFactory(this).button("重新运行", new ClickListener(3, new ActionHandler(this, 0))));

        // The output label sits inside a ScrollView with height 0 and weight 1, so it takes the
        // remaining height and scrolls a long result list while the status line and button stay
        // fixed.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(outputView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f));

        setContentView(content);
        // Checks start automatically on first display, and the button repeats them.
        runDiagnostics();
    }

    public final void runDiagnostics() {
        // Clearing results and counters before the new thread starts keeps one run's lines and
        // totals from mixing into the next run.
        results.clear();
        passed = 0;
        failed = 0;
        statusView.setText("运行中…");

        // 在后台线程运行全部检查
        new Thread(new DiagnosticsTask(1, this), "diag").start();
    }

    /** 坐标转换对已知点的输出快照 */
    public static void checkGeoTransform(DiagActivity activity) {
        // 已知点的转换输出快照
        double[] converted = GeoTransform.transform(GEO_KNOWN_BD09_LNG, GEO_KNOWN_BD09_LAT);
        // The 1e-9 tolerance means the output must match the stored snapshot to about the nine
        // decimals that formatCoordinate prints.
        boolean matchLng = Math.abs(converted[0] - GEO_KNOWN_WGS84_LNG) < GEO_TOLERANCE;
        activity.record("GeoTransform.lng", formatCoordinate(converted[0]), matchLng);

        boolean matchLat = Math.abs(converted[1] - GEO_KNOWN_WGS84_LAT) < GEO_TOLERANCE;
        activity.record("GeoTransform.lat", formatCoordinate(converted[1]), matchLat);

        // 仅记录另一点的转换结果
        double[] sample = GeoTransform.transform(116.404, 39.915);
        // ok is always true here, so this line is informational and never adds to failed; it
        // prints element 1 first, then element 0.
        activity.record("GeoTransform.sample", formatCoordinate(sample[1]) + ", " + formatCoordinate(sample[0]), true);
    }

    /** 距离计算：零距离、赤道上一度经度、已知短距离三组检查 */
    public static void checkGeoMath(DiagActivity activity) {
        // distanceBetween writes its result into element 0, and the same array is reused for all
        // three cases.
        float[] distance = new float[3];

        // Same point as both ends; this passes only for an exact 0f.
        Location.distanceBetween(GEO_KNOWN_BD09_LAT, GEO_KNOWN_BD09_LNG, GEO_KNOWN_BD09_LAT, GEO_KNOWN_BD09_LNG, distance);
        float same = distance[0];
        boolean zero = same == 0f;
        activity.record("GeoMath.same", String.valueOf(same), zero);

        // (0,0) to (0,1) is one degree of longitude along the equator, and the result must be
        // within 0.5 m of EQUATOR_METRES_PER_DEGREE.
        Location.distanceBetween(0, 0, 0, 1, distance);
        boolean onedeg = Math.abs(distance[0] - EQUATOR_METRES_PER_DEGREE) < 0.5f;
        activity.record("GeoMath.equator", String.valueOf(distance[0]), onedeg);

        // Distance from the known input point to its expected transform output, which must be
        // within 0.5 m of GEO_KNOWN_OFFSET_METRES.
        Location.distanceBetween(GEO_KNOWN_BD09_LAT, GEO_KNOWN_BD09_LNG, GEO_KNOWN_WGS84_LAT, GEO_KNOWN_WGS84_LNG, distance);
        boolean offset = Math.abs(distance[0] - GEO_KNOWN_OFFSET_METRES) < 0.5f;
        activity.record("GeoMath.offset", String.valueOf(distance[0]), offset);
    }

    /** 写入-读回闭环：保存一条历史，回读核对字段，再删除 */
    public static void checkHistoryDb(DiagActivity activity) {
        LocationDatabase db = new LocationDatabase(activity);

        // The stored latitude is GEO_KNOWN_WGS84_LAT, and the scan below compares against that
        // value after the row is read back.
        long id = db.saveHistory("diag", GEO_KNOWN_WGS84_LNG, GEO_KNOWN_WGS84_LAT,
                GEO_KNOWN_BD09_LNG, GEO_KNOWN_BD09_LAT);
        ArrayList<HistoryRecord> list = db.listHistory();
        boolean inserted = false;
        // Scans the whole list for the new id; inserted stays false if the id is absent, and it is
        // true only if the latitude round-trips to within 1e-12.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == id) {
                inserted = Math.abs(list.get(i).latitude - GEO_KNOWN_WGS84_LAT) < 1e-12;
            }
        }
        activity.record("HistoryDb.insertAndList", "id=" + id + " size=" + list.size(), inserted);

        // The row is deleted by id directly through the writable database, and the list is then
        // read again to confirm the id is gone.
        db.getWritableDatabase().delete("HistoryLocation", "DB_COLUMN_ID = ?",
                new String[]{String.valueOf(id)});
        boolean removed = true;
        ArrayList<HistoryRecord> after = db.listHistory();
        // removed starts true and turns false only if some remaining record still carries the id.
        for (int i = 0; i < after.size(); i++) if (after.get(i).id == id) removed = false;
        activity.record("HistoryDb.delete", String.valueOf(removed), removed);
        db.close();
    }

    /**
     * 尝试注册 test provider 并注入一次位置，记录 add / enable / 注入过程是否抛出异常；
     * 结束后无论成败都停用并移除该 provider。
     */
    public static void checkMockProvider(DiagActivity activity) {
        RouteStore store = new RouteStore(activity);
        boolean ok;
        String message;
        try {
            // Any Throwable from here through pushFix lands in the catch and is recorded as a
            // FAIL, with the exception's simple class name and message as the detail.
            // The ProviderProperties constants come from android.location.provider, which needs
            // API level 31 or later.
            store.service.addTestProvider("ixtaro_probe", false, true, false, false, true, true, true,
                    android.location.provider.ProviderProperties.POWER_USAGE_HIGH,
                    android.location.provider.ProviderProperties.ACCURACY_FINE);
            store.setEnabled("ixtaro_probe", true);
            store.pushFix("ixtaro_probe", new LocationFix("ixtaro_probe",
                    GEO_KNOWN_WGS84_LAT, GEO_KNOWN_WGS84_LNG, 55.0, 0f, 1.2f, 1f,
                    System.currentTimeMillis(), System.nanoTime(), true, 7));
            ok = true;
            message = "注入成功";
        } catch (Throwable throwable) {
            ok = false;
            message = throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
        } finally {
            // Cleanup runs in finally, so the probe provider is disabled and removed whether or
            // not injection succeeded; each step has its own try, so a failure while disabling
            // still lets removal run.
            try {
                store.setEnabled("ixtaro_probe", false);
            } catch (Throwable ignored) {
            }
            try {
                store.service.removeTestProvider("ixtaro_probe");
            } catch (Throwable ignored) {
            }
        }
        activity.record("Provider.addTestProvider(ixtaro_probe)", message, ok);

        // 记录模拟引擎中 ixtaro_probe 的最后一次定位
        try {
            // Reads the engine that MockLocationService publishes statically. When it is null, the
            // detail reads "服务未运行". This record always passes, and any exception in the block is
            // swallowed without a record.
            LocationProvider engine = MockLocationService.engine;
            LocationFix last = null;
            if (engine != null) {
                last = engine.lastFix("ixtaro_probe");
            }
            activity.record("LocationManager.fallback", last == null ? "服务未运行" : "sat=" + last.satellites, true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 两点路线以 10 m/s 跑 2 圈，逐 tick 检查：终点吸附、首圈完成后回到起点、
     * 完成圈数、结束状态以及总 tick 数。
     */
    public static void checkRouteTicks(DiagActivity activity) {
        // Two points 0.001 degrees of longitude apart at the same latitude.
        ArrayList<double[]> twoPoints = new ArrayList<>();
        twoPoints.add(new double[]{pointLng, pointLat});
        twoPoints.add(new double[]{pointLng2, pointLat2});

        // tick 次数上限，正常情况下由 tick() 返回 true 结束
        int maxTicks = 100_000;
        RoutePlayer player = new RoutePlayer();
        // Starts at SPEED_BIKE, 10 m/s, for 2 loops, with the last flag false.
        player.start(twoPoints, SPEED_BIKE, 2, false);
        boolean loopTeleportSeen = false;
        boolean snappedToEnd = false;
        boolean done = false;
        int ticks = 0;
        // The loop ends when tick returns true or after maxTicks, so a player that never reports
        // done cannot hang the diagnostics thread.
        while (ticks < maxTicks) {
            done = player.tick();
            ticks++;
            // Tested until first seen: on a tick at stage 1, the position must equal the second
            // point exactly, with no floating-point remainder.
            if (!snappedToEnd && player.stage == 1) {
                snappedToEnd = player.longitude == pointLng2 && player.latitude == pointLat2;
            }
            // Evaluated on every tick while loopsDone is 1, until some tick finds the player
            // exactly on the first point.
            if (!loopTeleportSeen && player.loopsDone == 1) { // 首圈完成后应位于起点
                loopTeleportSeen = player.longitude == pointLng && player.latitude == pointLat;
            }
            if (done) break;
        }
        activity.record("Route.snapEnd", String.valueOf(snappedToEnd), snappedToEnd);
        activity.record("Route.loopTeleport", String.valueOf(loopTeleportSeen), loopTeleportSeen);
        int loopsDone = player.loopsDone;
        // Two loops were requested, so exactly 2 completed loops are expected.
        activity.record("Route.loopDone", String.valueOf(loopsDone), loopsDone == 2);
        // Passes when the loop ended because tick returned true and the player marked itself
        // finished.
        activity.record("Route.finished", "ticks=" + ticks, done && player.finished);
        // The total tick count must be within 2 of 184, so for example 183 or 186 passes and 187
        // fails.
        activity.record("Route.tickCount", String.valueOf(ticks), Math.abs(ticks - 184) <= 2);
    }

    /** 保存/读取/删除路线 + 点序列 JSON round-trip */
    public static void checkRouteDb(DiagActivity activity) {
        LocationDatabase db = new LocationDatabase(activity);
        ArrayList<double[]> points = new ArrayList<>();
        points.add(new double[]{pointLng, pointLat});
        // The second point uses latitude 36.001 rather than pointLat2.
        points.add(new double[]{pointLng2, 36.001});
        String encoded = LocationDatabase.encodePoints(points);
        ArrayList<double[]> decoded = LocationDatabase.parsePoints(encoded);
        // The round-trip passes when two points come back and the second point's longitude matches
        // within 1e-12; the detail shows the encoded string.
        activity.record("RouteDb.jsonRoundTrip", encoded,
                decoded.size() == 2 && Math.abs(decoded.get(1)[0] - pointLng2) < 1e-12);

        ContentValues values = new ContentValues();
        values.put("name", "diag");
        values.put("points_json", LocationDatabase.encodePoints(points));
        values.put("created_at", System.currentTimeMillis());
        // Inserted with raw ContentValues into table "Route". SQLiteDatabase.insert returns -1 on
        // failure, which the routeId > 0 check below turns into a FAIL.
        long routeId = db.getWritableDatabase().insert("Route", null, values);

        ArrayList<double[]> read = db.loadRoute(routeId);
        activity.record("RouteDb.saveAndRead", "id=" + routeId + " n=" + read.size(), routeId > 0 && read.size() == 2);
        // Deleted by id, so repeated runs leave no diagnostic route behind.
        db.getWritableDatabase().delete("Route", "id = ?",
                new String[]{String.valueOf(routeId)});
        db.close();
    }

    /**
     * Every check reports through here. ok picks both the counter and the PASS/FAIL prefix, and
     * name and detail are joined by two spaces.
     */
    public final void record(String name, String detail, boolean ok) {
        if (ok) passed++; else failed++;
        results.add((ok ? "PASS " : "FAIL ") + name + "  " + detail);
    }

    public static String formatCoordinate(double value) {
        // Locale.US keeps the decimal separator a dot on any device locale, and nine decimals line
        // up with GEO_TOLERANCE.
        return String.format(Locale.US, "%.9f", value);
    }

    /**
     * Known input point shared by the transform, distance, history and provider checks.
     */
    private static final double GEO_KNOWN_BD09_LNG = 117.027707;
    private static final double GEO_KNOWN_BD09_LAT = 36.667662;
    /** 已知点经转换后的期望坐标 */
    private static final double GEO_KNOWN_WGS84_LNG = 117.015325151;
    private static final double GEO_KNOWN_WGS84_LAT = 36.661184309;
    private static final float GEO_KNOWN_OFFSET_METRES = 1319.88f;         // 转换前后两点间的期望距离
    private static final double GEO_TOLERANCE = 1e-9;
    private static final float EQUATOR_METRES_PER_DEGREE = 111319.49f;
    private static final double SPEED_BIKE = 10.0;  // 骑行 m/s
    /** 路线测试用的两个点 */
    private static final double pointLng = 117.000000, pointLat = 36.000000;
    /**
     * Same latitude as pointLat, 0.001 degrees further east.
     */
    private static final double pointLng2 = 117.001000, pointLat2 = 36.000000;
}
