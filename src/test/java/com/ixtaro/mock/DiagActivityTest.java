/*
 * The self-check job: with the mock-location app-op allowed, every check passes through the real
 * code, a rerun gives the same totals, and no diagnostic row is left behind.
 */
package com.ixtaro.mock;

import static com.ixtaro.mock.ServiceRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.database.DatabaseUtils;
import android.os.Process;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.LocationDatabase;
import core.Views;

@RunWith(RobolectricTestRunner.class)
public class DiagActivityTest {
    /**
     * The test waits for a status starting with PASS. It then needs exactly 17 passes, no FAIL in
     * the output, and 17 output lines, one per check. Adding or removing a check changes these
     * numbers.
     */
    private static void awaitTotals(DiagActivity diag) {
        await("the checks", () -> diag.statusView.getText().toString().startsWith("PASS"));
        assertEquals("PASS 17 / FAIL 0", diag.statusView.getText().toString());
        String output = diag.outputView.getText().toString();
        assertFalse(output, output.contains("FAIL"));
        assertEquals(17, output.split("\n").length);
    }

    @Test
    public void everyCheckPassesAndRerunRepeats() {
        // The mock-location app-op is allowed for this uid and package before the screen is built,
        // so checks that need it can pass.
        RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), "cn.ixtaro.run", AppOpsManager.MODE_ALLOWED);
        assertTrue(Views.hasMockLocationPermission(RuntimeEnvironment.getApplication()));
        DiagActivity diag = Robolectric.buildActivity(DiagActivity.class).setup().get();
        awaitTotals(diag);

        ((ViewGroup) diag.statusView.getParent()).getChildAt(1).performClick();
        assertEquals("运行中…", diag.statusView.getText().toString());
        awaitTotals(diag);

        LocationDatabase db = new LocationDatabase(diag);
        // After two full runs, both tables must be empty, so the checks remove every row they
        // write.
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "HistoryLocation"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "Route"));
        db.close();
    }
}
