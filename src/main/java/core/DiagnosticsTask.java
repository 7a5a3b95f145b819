/*
 * The self-check run on the "diag" thread: the six checks in order, then the totals and the lines
 * shown on the UI thread. A check that throws is recorded as a FAIL line.
 */
package core;

import android.text.TextUtils;

import com.ixtaro.mock.DiagActivity;

import java.util.function.Consumer;

public final class DiagnosticsTask implements Runnable {
    public final DiagActivity activity;

    public DiagnosticsTask(int index, DiagActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        run("GeoTransform", DiagActivity::checkGeoTransform);
        run("GeoMath", DiagActivity::checkGeoMath);
        run("HistoryDb", DiagActivity::checkHistoryDb);
        run("Provider", DiagActivity::checkMockProvider);
        run("Route", DiagActivity::checkRouteTicks);
        run("RouteDb", DiagActivity::checkRouteDb);
        String status = "PASS " + activity.passed + " / FAIL " + activity.failed;
        String output = TextUtils.join("\n", activity.results);
        activity.runOnUiThread(() -> {
            activity.statusView.setText(status);
            activity.outputView.setText(output);
        });
    }

    private void run(String name, Consumer<DiagActivity> check) {
        try {
            check.accept(activity);
        } catch (Throwable throwable) {
            activity.record(name, throwable.getClass().getSimpleName() + ": " + throwable.getMessage(), false);
        }
    }
}
