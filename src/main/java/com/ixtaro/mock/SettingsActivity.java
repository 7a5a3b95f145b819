/*
 * Builds a scrolling form that shows the stored AppPrefs values for altitude, three speeds, two
 * maximum offsets, the history expiration and the random-offset flag. Each decimal field is
 * created through addField, which displays the stored value rounded to two decimals. The save
 * button passes this activity to an ActionHandler with 2, and textOr reads a field with a
 * fallback.
 */
package com.ixtaro.mock;

import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Locale;

import core.ActionHandler;
import core.AppPrefs;
import core.BaseActivity;
import core.ClickListener;
import core.UiFactory;
import core.Views;

/**
 * 设置页：以 EditText 表单编辑本地 {@link AppPrefs} 中保存的参数。
 */
public final class SettingsActivity extends BaseActivity {

    public EditText altitudeInput;
    public EditText walkInput;
    public EditText runInput;
    public EditText bikeInput;
    public EditText lonOffsetInput;
    public EditText latOffsetInput;
    public EditText historyExpirationInput;
    public CheckBox randomOffsetCheck;

    /** 输入为空或不是合法数字时返回 fallback。 */
    public static String textOr(EditText editText, String fallback) {
        // The trimmed text is returned only if Double.parseDouble accepts it. For example, " 3.5 "
        // gives "3.5", while "" or "abc" gives fallback; the string itself is returned, not a
        // reformatted number.
        String raw = editText.getText().toString().trim();
        if (raw.isEmpty()) return fallback;
        try { Double.parseDouble(raw); } catch (Throwable ignored) { return fallback; }
        return raw;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout content = Views.createPage(this, 20);

        altitudeInput = addField(content, "海拔高度 (米)", AppPrefs.getDouble("setting_altitude", 55.0));
        walkInput = addField(content, "步行速度 (m/s)", AppPrefs.getDouble("setting_walk", 1.2));
        runInput = addField(content, "跑步速度 (m/s)", AppPrefs.getDouble("setting_run", 3.6));
        bikeInput = addField(content, "驾驶速度 (m/s)", AppPrefs.getDouble("setting_bike", 10.0));
        lonOffsetInput = addField(content, "经度最大偏移 (米)", AppPrefs.getDouble("setting_lon_max_offset", 10.0));
        latOffsetInput = addField(content, "纬度最大偏移 (米)", AppPrefs.getDouble("setting_lat_max_offset", 10.0));
        content.addView(Views.createLabel(this, "历史记录有效期 (天)"));
        // Expiration is stored as an int, unlike the double fields, so it gets an integer-only
        // field with hint "7" instead of addField.
        String expiration = String.valueOf(AppPrefs.prefs.getInt("setting_history_expiration", 7));
        historyExpirationInput = new UiFactory(this).numberField("7", InputType.TYPE_CLASS_NUMBER);
        historyExpirationInput.setText(expiration);
        content.addView(historyExpirationInput);

        randomOffsetCheck = new CheckBox(this);
        randomOffsetCheck.setText("使用历史位置时随机偏移");
        // The random-offset flag defaults to true when it is unset.
        randomOffsetCheck.setChecked(AppPrefs.prefs.getBoolean("setting_random_offset", true));
        content.addView(randomOffsetCheck);

        // This label is a fixed string; it is not read back from AppPrefs.
        content.addView(Views.createLabel(this,
                "当前 key 与默认值：setting_altitude=55.0 / setting_walk=1.2 / setting_run=3.6 / setting_bike=10.0 / 偏移=10.0"));

        content.addView(new UiFactory(this).button("保存", new ClickListener(3, new ActionHandler(this, 2))));

        ScrollView scrollView = new ScrollView(this);
        // setFillViewport lets a short form still fill the screen, and the whole page, save button
        // included, scrolls as one.
        scrollView.setFillViewport(true);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    public final EditText addField(LinearLayout content, String title, double value) {
        content.addView(Views.createLabel(this, title));
        // Locale.US keeps a dot separator, which textOr's Double.parseDouble accepts; a stored
        // 1.234 is shown as "1.23".
        String text = String.format(Locale.US, "%.2f", value);
        // The decimal flag allows a fraction point.
        EditText edit = new UiFactory(this).numberField("", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setText(text);
        content.addView(edit);
        return edit;
    }
}
