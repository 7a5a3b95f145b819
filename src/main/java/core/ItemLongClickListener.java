/*
 * A long click on a history row deletes that record and reloads the list.
 */
package core;

import android.view.View;
import android.widget.AdapterView;

import com.ixtaro.mock.HistoryActivity;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final HistoryActivity activity;

    public ItemLongClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the records belong to the empty list's placeholder row; returning false
        // leaves that long click unhandled.
        if (position >= activity.records.size()) return false;
        // The row is deleted by its primary key, so records with the same name or point stay.
        activity.db.getWritableDatabase().delete("HistoryLocation", "DB_COLUMN_ID = ?",
                new String[]{String.valueOf(activity.records.get(position).id)});
        activity.reload();
        // Returning true consumes the long click, so the row's normal click does not also start a
        // point.
        return true;
    }
}
