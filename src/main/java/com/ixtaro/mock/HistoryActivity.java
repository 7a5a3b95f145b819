/*
 * Lists saved history locations from LocationDatabase in a ListView, after first deleting rows
 * older than the configured number of days. onCreate opens the database, runs the purge once, and
 * builds a clear-all button plus the list with click and long-click listeners that receive this
 * activity. onResume calls reload, so the list is rebuilt every time the page returns to the
 * foreground. records holds the loaded HistoryRecord objects in the same order as the displayed
 * labels.
 */
package com.ixtaro.mock;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import core.ActionHandler;
import core.AppPrefs;
import core.BaseActivity;
import core.ClickListener;
import core.HistoryRecord;
import core.ItemClickListener;
import core.ItemLongClickListener;
import core.LocationDatabase;
import core.UiFactory;
import core.Views;

/**
 * 历史记录页：以 {@link ListView} 列出本地 SQLite 中保存的历史位置，
 * 打开时按设置中的有效期清理过期记录。
 */
public final class HistoryActivity extends BaseActivity {

    public final ArrayList<HistoryRecord> records = new ArrayList<>();
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
    public LocationDatabase db;
    public ListView listView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new LocationDatabase(this);

        // 按设置中的有效期过期清理
        int expirationDays = AppPrefs.prefs.getInt("setting_history_expiration", 7);
        // An expiration of 0 or less disables the purge. For example, 7 days gives a cutoff of 7 ×
        // 86,400,000 = 604,800,000 ms before now, and rows whose DB_COLUMN_TIMESTAMP is below it
        // are deleted.
        if (expirationDays > 0) {
            // The long literal makes the multiplication run in long arithmetic, so large day
            // counts do not overflow int.
            long cutoff = System.currentTimeMillis() - expirationDays * 86_400_000L;
            db.getWritableDatabase().delete("HistoryLocation", "DB_COLUMN_TIMESTAMP < ?",
                    new String[]{String.valueOf(cutoff)});
        }

        LinearLayout content = Views.createPage(this, 12);
        content.addView(new UiFactory(this).button("清空全部", new ClickListener(3, new ActionHandler(this, 1))));
        listView = new ListView(this);
        content.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        listView.setOnItemClickListener(new ItemClickListener(this));
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        setContentView(content);
    }

    @Override
    public final void onDestroy() {
        db.close();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        reload();
    }

    public final void reload() {
        records.clear();
        records.addAll(db.listHistory());
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            HistoryRecord record = records.get(i);
            // Each label shows the name, then latitude and longitude to six decimals, then the
            // creation time as MM-dd HH:mm.
            labels.add(record.name + "\n" + String.format(Locale.US, "%.6f, %.6f", record.latitude, record.longitude)
                    + "  ·  " + dateFormat.format(new Date(record.createdAt)));
        }
        // With no records, one placeholder row is shown, and that row has no matching entry in
        // records.
        if (labels.isEmpty()) labels.add("（暂无记录）");
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        // The toast reads the expiration setting again, so it shows the current preference, or 7
        // when the setting is unset.
        Toast.makeText(this, "共 " + records.size() + " 条（有效期 "
                + AppPrefs.prefs.getInt("setting_history_expiration", 7) + " 天）",
                Toast.LENGTH_SHORT).show();
    }
}
