/*
 * A shown ticket's last button: reopens a closed ticket, closes an open one.
 */
package core;

import android.view.View;

import org.json.JSONObject;

import cn.ixtaro.run.SupportActivity;

/**
 * Status button for one ticket: a click posts to the ticket's reopen path when closed is true and
 * to its close path otherwise. The reply goes to a TicketCallback built with the code 2.
 */
public final class TicketStatusToggle implements View.OnClickListener {
    public final SupportActivity activity;
    public final JSONObject ticket;
    public final boolean closed;

    public TicketStatusToggle(SupportActivity activity, JSONObject ticket, boolean closed, int index) {
        this.activity = activity;
        this.ticket = ticket;
        this.closed = closed;
    }

    @Override
    public void onClick(View view) {
        // For example, ticket id "7" with closed false posts to "/api/support/tickets/7/close".
        // The request has no body.
        activity.request("POST", "/api/support/tickets/" + ticket.optString("id") + (closed ? "/reopen" : "/close"),
                null, new TicketCallback(activity, 2));
    }
}
