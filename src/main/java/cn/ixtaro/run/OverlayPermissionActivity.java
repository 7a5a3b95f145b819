/*
 * Shows whether the app may draw over other apps and offers a button for it. onCreate builds the
 * layout once and keeps the status label and the button in fields. onResume then re-reads
 * Settings.canDrawOverlays every time the screen comes back to the front, so the label text, its
 * colour and the button caption follow changes the user makes elsewhere.
 */
package cn.ixtaro.run;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.ActionClickListener;
import core.UiFactory;

public final class OverlayPermissionActivity extends Activity {
    public static final int INITIAL_STATE = 0;

    public UiFactory views;

    public TextView statusText;

    public Button authButton;

    /**
     * Uses an explicit intent with no extras, so the screen's state comes only from the live
     * permission check.
     */
    public static void start(Activity owner) {
        owner.startActivity(new Intent(owner, OverlayPermissionActivity.class));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        views = new UiFactory(this);

        LinearLayout root = views.column();
        root.setBackgroundColor(0xfff5f7f4);
        root.setPadding(views.dp(22), views.dp(24), views.dp(22), views.dp(24));

        LinearLayout bar = views.row();
        bar.addView(views.iconButton("back", new ActionClickListener(this, 0)));
        views.addWeighted(bar, views.label("悬浮窗权限", 23, 0xff183d32));
        views.add(root, bar);

        views.space(root, 24);
        LinearLayout panel = views.card();
        views.add(panel, views.label("显示在其他应用上层", 20, 0xff183d32));
        // Starts empty because onResume always runs after onCreate, before the screen is visible,
        // and fills it in.
        statusText = views.caption("");
        views.add(panel, statusText);
        views.add(panel, views.caption("请在系统设置中找到“示例应用”，开启“允许显示在其他应用上层”。返回后会自动检查授权状态。"));
        // This caption matches the not-granted state, and onResume replaces it on every resume.
        authButton = views.primaryButton("前往授权", new ActionClickListener(this, 1));
        views.add(panel, authButton);
        views.add(root, panel);

        views.space(root, 14);
        TextView hint = views.caption("可随时返回此处管理权限。");
        hint.setGravity(Gravity.CENTER);
        views.add(root, hint);

        setContentView(root);
        views.applyInsets(root);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Checked on each resume rather than once, because the permission can change while the
        // user is away from this screen.
        boolean granted = Settings.canDrawOverlays(this);
        statusText.setText(granted ? "已允许 · 悬浮窗权限已开启" : "未允许 · 需要在系统设置中手动开启");
        statusText.setTextColor(granted ? 0xff497439 : 0xff8a7655);
        authButton.setText(granted ? "管理悬浮窗权限" : "前往授权");
    }
}
