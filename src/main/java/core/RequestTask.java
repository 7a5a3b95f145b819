/*
 * One JSON request to the support server, whose base URL is the AppPrefs setting
 * "support_base_url" (this machine by default). Back on the UI thread it clears loading, leaves a
 * destroyed screen alone, and hands the reply to the callback: null, with a toast, on failure.
 */
package core;

import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONObject;

import cn.ixtaro.run.SupportActivity;

/**
 * Android refuses network calls on the main thread, so this must run on a worker; it touches the
 * activity only through runOnUiThread.
 */
public final class RequestTask implements Runnable {
    public static final String DEFAULT_BASE_URL = "http://localhost:8787";

    public final SupportActivity activity;
    public final String method;
    public final String path;
    public final JSONObject body;
    /**
     * Receives the parsed JSONObject on success and null on any failure.
     */
    public final Consumer callback;

    public RequestTask(SupportActivity activity, String method, String path, JSONObject body, Consumer callback, int index) {
        this.activity = activity;
        this.method = method;
        this.path = path;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONObject reply = null;
        String error;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    AppPrefs.prefs.getString("support_base_url", DEFAULT_BASE_URL) + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            // A null body sends no request body, as GET requests use.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which can be null, hence the check
            // below. An empty reply parses as "{}" so that a bodiless response is not a parse
            // failure.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(text);
                }
            }
            JSONObject json = new JSONObject(text.size() == 0 ? "{}" : text.toString("UTF-8"));
            // Only 2xx replies count as success; 3xx and above leave reply null. error is worked
            // out in every case but is shown only when the result is null.
            if (code < 300) {
                reply = json;
            }
            // The server's own "error" field takes priority over the status text; a 404 without
            // one shows "HTTP 404".
            error = json.optString("error", "HTTP " + code);
            connection.disconnect();
        } catch (Exception e) {
            // Any failure, including a body that is not JSON, ends here with a generic message and
            // a null result.
            error = "网络错误";
        }
        // Copied into effectively final locals so the lambda can capture them.
        JSONObject result = reply;
        String message = error;
        activity.runOnUiThread(() -> {
            activity.loading = false;
            // loading is cleared before the destroyed check, so it never stays set. The callback
            // also runs with null, so every callback must handle null.
            if (activity.destroyed) return;
            if (result == null) {
                Toast.makeText(activity, "请求失败：" + message, Toast.LENGTH_SHORT).show();
            }
            callback.accept(result);
        });
    }
}
