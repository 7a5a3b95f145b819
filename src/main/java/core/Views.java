/*
 * Small view helpers for the plain pages (self-check, history, settings) and the mock-location
 * app-op check.
 */
package core;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Views {
    public static LinearLayout createPage(Activity activity, int paddingDp) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xfff5f7f4);
        int padding = new UiFactory(activity).dp(paddingDp);
        page.setPadding(padding, padding, padding, padding);
        return page;
    }

    public static TextView createLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(14);
        label.setTextColor(0xff183d32);
        return label;
    }

    /** True when this app is the one allowed to supply mock locations. */
    public static boolean hasMockLocationPermission(Context context) {
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        return ops != null && ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
