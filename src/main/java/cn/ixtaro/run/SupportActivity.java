/*
 * Shows support tickets: the list loads on start, and a single ticket shows its messages with
 * reply and status controls. Every network call goes through request, which runs a RequestTask on
 * a two-thread pool and hands the result to a callback. TicketCallback uses index 1 for the list
 * path and index 2 for a single ticket. The ticket field holds the ticket currently shown, and
 * back navigation uses it to return to the list before the activity finishes. onDestroy shuts the
 * pool down.
 */
package cn.ixtaro.run;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import core.RequestTask;
import core.SupportClickListener;
import core.TicketActionListener;
import core.TicketCallback;
import core.TicketStatusToggle;
import core.UiFactory;

public final class SupportActivity extends Activity {
    public static final int INITIAL_STATE = 0;

    public UiFactory views;

    public LinearLayout container;

    public EditText replyInput;

    public JSONObject ticket;

    /**
     * Set before each request is queued; while it is true, further request calls are dropped
     * rather than queued.
     */
    public boolean loading = false;

    public boolean destroyed = false;

    /**
     * shutdownNow in onDestroy interrupts running tasks and discards queued ones, and any later
     * execute on this pool is rejected.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        views = new UiFactory(this);
        LinearLayout root = views.column();
        root.setBackgroundColor(0xfff5f7f4);

        LinearLayout top = views.row();
        top.setPadding(views.dp(16), views.dp(12), views.dp(16), views.dp(12));
        top.addView(views.iconButton("back", new SupportClickListener(this, 0)));
        TextView title = views.label("反馈与退款咨询", 21, 0xff183d32);
        views.addWeighted(top, title);
        top.addView(views.iconButton("clock", new SupportClickListener(this, 1)));
        root.addView(top);

        container = views.scrollContent();
        root.addView(views.scroll(container), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        views.applyInsets(root);
        // Loads the ticket list as soon as the layout is in place.
        request("GET", "/api/support/tickets", null, new TicketCallback(this, 1));
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // A non-null ticket means one ticket is on screen, so back clears it and reloads the list
        // instead of leaving. That reload goes through request, so it is dropped if another
        // request is still in flight.
        if (ticket != null) {
            ticket = null;
            request("GET", "/api/support/tickets", null, new TicketCallback(this, 1));
        } else {
            finish();
        }
    }

    public final void loadTicket(String id) {
        // The id is appended to the path as given, without encoding.
        request("GET", "/api/support/tickets/" + id, null, new TicketCallback(this, 2));
    }

    /**
     * Accepts one call at a time. The body is null for GETs, and the callback is passed to
     * RequestTask along with the constant 7.
     */
    public final void request(String method, String path, JSONObject body, Consumer callback) {
        if (loading) {
            return;
        }
        loading = true;
        executor.execute(new RequestTask(this, method, path, body, callback, 7));
    }

    /**
     * Ignores null and keeps the current view. Otherwise it rebuilds the container from scratch,
     * which also replaces replyInput with a fresh, empty field.
     */
    public final void showTicket(JSONObject value) {
        if (value == null) {
            return;
        }
        ticket = value;
        container.removeAllViews();
        views.add(container, views.heading(value.optString("subject")));
        String status;
        // Known codes get a label. Any other status is shown as sent, and a missing status shows
        // as an empty caption because optString then returns an empty string.
        switch (value.optString("status")) {
            case "ANSWERED":
                status = "管理员已答复";
                break;
            case "WAITING_ADMIN":
                status = "等待管理员";
                break;
            case "CLOSED":
                status = "已关闭";
                break;
            case "AUTO_REPLIED":
                status = "已有自动回复";
                break;
            default:
                status = value.optString("status");
        }
        views.add(container, views.caption(status));
        // The isNull check is needed because optString turns a JSON null into the text "null",
        // which would otherwise be shown as an order.
        if (!value.isNull("order_id") && !value.optString("order_id").isEmpty()) {
            views.add(container, views.caption("订单：" + value.optString("order_id")));
        }
        JSONArray messages = value.optJSONArray("messages");
        if (messages != null) {
            for (int index = 0; index < messages.length(); index += 1) {
                JSONObject message = messages.optJSONObject(index);
                LinearLayout bubble = views.card();
                String role = message.optString("role");
                // "admin" shows as the admin label. "assistant" splits on source: "ai" gets the AI
                // label and any other source the auto-service label. Every other role, including a
                // missing one, shows as the user.
                String roleText = role.equals("admin") ? "管理员" : role.equals("assistant") ? (message.optString("source").equals("ai") ? "AI 参考答复" : "自动客服") : "我";
                views.add(bubble, views.label(roleText, 13, 0xff183d32));
                TextView content = views.bodyText(message.optString("body"), 14, 0xff183d32);
                content.setTextIsSelectable(true);
                views.add(bubble, content);
                views.add(container, bubble);
            }
        }
        // A closed ticket disables only the input and the send button. Refresh stays active, and
        // the last button offers to reopen instead of close.
        boolean closed = value.optString("status").equals("CLOSED");
        replyInput = views.input("补充问题（最多2000字）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        replyInput.setMinLines(3);
        // The length filter enforces the same 2000-character cap the hint states.
        replyInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        replyInput.setEnabled(!closed);
        views.add(container, replyInput);
        Button send = views.primaryButton("发送", new TicketActionListener(this, value, 0));
        send.setEnabled(!closed);
        views.add(container, send);
        views.add(container, views.secondaryButton("刷新回复", new TicketActionListener(this, value, 1)));
        // TicketStatusToggle receives the ticket's current closed state, so the same button either
        // reopens or closes it.
        views.add(container, views.secondaryButton(closed ? "重新打开" : "关闭记录", new TicketStatusToggle(this, value, closed, 4)));
        views.add(container, views.caption("请勿发送密码、验证码或密钥。退款由管理员核实处理。"));
    }

    /**
     * Reads arguments as alternating key and value: jsonOf("subject", "退款", "order_id", "A1")
     * gives {"subject":"退款","order_id":"A1"}. With an odd count or a non-String key, the exception
     * is swallowed and the pairs added so far are returned.
     */
    public static JSONObject jsonOf(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                result.put((String) values[index], values[index + 1]);
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
