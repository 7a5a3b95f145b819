/*
 * The overlay-permission screen's buttons: 0 goes back, 1 opens the system's overlay-permission
 * settings for this package.
 */
package core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int index;

    /**
     * index picks the action on click: 0 closes the screen and any other value opens the settings.
     */
    public ActionClickListener(Activity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        if (index == 0) {
            activity.finish();
        } else {
            // The package: URI makes the settings open this app's own overlay toggle rather than
            // the list of all apps.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
