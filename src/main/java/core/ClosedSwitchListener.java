/*
 * The route screen's "closed route" switch: a change re-measures the route.
 */
package core;

import android.widget.CompoundButton;

import cn.ixtaro.run.RouteDrawActivity;

public final class ClosedSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final RouteDrawActivity activity;

    public ClosedSwitchListener(RouteDrawActivity activity, int index) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.refreshStats();
    }
}
