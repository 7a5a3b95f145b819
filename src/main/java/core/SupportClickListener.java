/*
 * The support screen's top bar: 0 goes back, 1 shows the ticket list.
 */
package core;

import android.view.View;

import cn.ixtaro.run.SupportActivity;

public final class SupportClickListener implements View.OnClickListener {
    public final SupportActivity activity;
    public final int index;

    public SupportClickListener(SupportActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        if (index == 0) {
            activity.onBackPressed();
        } else {
            // Any index other than 0 loads the list. TicketCallback mode 1 rebuilds the screen
            // from the reply; a failed request leaves the screen as it was.
            activity.request("GET", "/api/support/tickets", null, new TicketCallback(activity, 1));
        }
    }
}
