/*
 * A shown ticket's buttons: 0 sends the reply text, 1 reloads the ticket.
 */
package core;

import android.view.View;

import org.json.JSONObject;

import cn.ixtaro.run.SupportActivity;

public final class TicketActionListener implements View.OnClickListener {
    public final SupportActivity activity;
    public final JSONObject ticket;
    public final int index;

    public TicketActionListener(SupportActivity activity, JSONObject ticket, int index) {
        this.activity = activity;
        this.ticket = ticket;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        // The id is read at click time from the ticket this listener was built with.
        String id = ticket.optString("id");
        if (index == 0) {
            // The reply text is trimmed before sending. On success, mode 2 hands the server's
            // answer to showTicket; on failure the shown ticket and typed text stay.
            activity.request("POST", "/api/support/tickets/" + id + "/messages",
                    SupportActivity.jsonOf("body", activity.replyInput.getText().toString().trim()),
                    new TicketCallback(activity, 2));
        } else {
            // Reloads the ticket from the server by its id.
            activity.loadTicket(id);
        }
    }
}
