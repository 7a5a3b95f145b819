/*
 * Takes a support server reply (null when the request failed, which leaves the screen as it is).
 * 1 shows the ticket list, each row opening that ticket, and the form for a new ticket; 2 shows
 * one ticket.
 */
package core;

import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.ixtaro.run.SupportActivity;

/**
 * index picks the mode: 2 shows one ticket, and any other value rebuilds the list screen.
 */
public final class TicketCallback implements Consumer<JSONObject> {
    public final SupportActivity activity;
    public final int index;

    public TicketCallback(SupportActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void accept(JSONObject reply) {
        if (reply == null) return;
        if (index == 2) {
            activity.showTicket(reply);
            return;
        }
        UiFactory views = activity.views;
        // The shown ticket and every view are cleared first, so the list replaces whatever screen
        // was there.
        activity.ticket = null;
        activity.container.removeAllViews();
        views.add(activity.container, views.heading("我的咨询"));
        JSONArray tickets = reply.optJSONArray("tickets");
        // A missing or empty "tickets" array shows a placeholder. The loop repeats the null check,
        // so it then runs zero times.
        if (tickets == null || tickets.length() == 0) {
            views.add(activity.container, views.caption("暂无咨询记录"));
        }
        for (int i = 0; tickets != null && i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            // Each row captures its own id, so a tap loads that ticket.
            String id = ticket.optString("id");
            views.add(activity.container, views.secondaryButton(ticket.optString("subject") + "  ·  " + ticket.optString("status"),
                    view -> activity.loadTicket(id)));
        }
        views.space(activity.container, 12);
        views.add(activity.container, views.heading("新建咨询"));
        EditText subject = views.input("主题", InputType.TYPE_CLASS_TEXT);
        EditText order = views.input("订单号（可选）", InputType.TYPE_CLASS_TEXT);
        // The description field allows several lines and starts three lines high.
        EditText body = views.input("问题描述", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        body.setMinLines(3);
        views.add(activity.container, subject);
        views.add(activity.container, order);
        views.add(activity.container, body);
        // The three fields are read, trimmed, when the button is pressed, not when the form is
        // built. The server's reply then goes to showTicket through mode 2.
        Button submit = views.primaryButton("提交", view -> activity.request("POST", "/api/support/tickets",
                SupportActivity.jsonOf("subject", subject.getText().toString().trim(),
                        "order_id", order.getText().toString().trim(), "body", body.getText().toString().trim()),
                new TicketCallback(activity, 2)));
        views.add(activity.container, submit);
    }
}
