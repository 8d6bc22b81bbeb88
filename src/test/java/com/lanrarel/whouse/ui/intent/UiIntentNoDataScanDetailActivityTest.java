/*
 * Tests the screen used when a vehicle has no schedule. Each scanned or typed code becomes an
 * editable row with count and volume fields, and rows can be deleted after a confirmation dialog.
 * Save sends the rows, with their counts and the vehicle plate, to the server and empties the
 * list. In the outbound case a loading-done button sends a message for the logged-in warehouse.
 * The setCount helper calls each field's focus-change listener by hand with hasFocus false. One
 * test shows that a count still in a focused field is saved too.
 */
package com.lanrarel.whouse.ui.intent;

import static com.lanrarel.whouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrarel.whouse.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UiIntentNoDataScanDetailActivityTest {
    private StandInServer server;
    private UiIntentNoDataScanDetailActivity a;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Logging into warehouse 12 supplies the ID that the loading-done message is checked for.
        loggedIn("12", "二号仓");
        a = start(UiIntentNoDataScanDetailActivity.class, new Intent().putExtra("TAG", "B")
                .putExtra("TITLE", "出库扫描(2)").putExtra("CarCode", "京B54321"));
        list = (ListView) a.findViewById(R.id.lvInfo);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a fresh view for the row at `position` from the adapter, so it reflects the current
     * data rather than a laid-out child.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Types a count and then fires the field's focus-loss listener directly, which is how these
     * tests commit an edit on a detached row view.
     */
    private void setCount(int position, String count) {
        EditText et = (EditText) row(position).findViewById(R.id.goodscount);
        et.setText(count);
        et.getOnFocusChangeListener().onFocusChange(et, false);
    }

    @Test
    public void scannedCodesAreSavedWithTheirCounts() throws Exception {
        // Two labels of Q123456789 and the typed "BOX 7" make 2 rows. The labels merge into one
        // row named by the part before the first dash, and the space in BOX 7 is dropped.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lanrarel.broadcast")
                .putExtra("scannerdata", "q123456789-3-1\n"));
        ((EditText) a.findViewById(R.id.barcodeEt)).setText("BOX 7");
        a.findViewById(R.id.addBtn).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("urovo.rcv.message")
                .putExtra("barocode", "Q123456789-3-2".getBytes()).putExtra("length", 14));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("BOX7", ((TextView) row(0).findViewById(R.id.goodsname)).getText().toString());
        assertEquals("Q123456789", ((TextView) row(1).findViewById(R.id.goodsname)).getText().toString());

        a.findViewById(R.id.button2).performClick();
        // Saving is refused while the rows have no count entered.
        assertEquals("货物数量不能小于0", lastToast());

        row(0).findViewById(R.id.delete).performClick();
        // The row is removed only after the confirmation dialog's positive button.
        clickButton(dialogWith("确定要删除这条信息吗？"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        // With one row left and its count set to 3, the save sends one record. That record carries
        // the vehicle plate from the CarCode extra, and the list is emptied.
        setCount(0, "3");
        a.findViewById(R.id.button2).performClick();
        waitForToast("保存成功1条，累计1条");
        JSONObject saved = server.data.getJSONArray("saved").getJSONObject(0);
        assertEquals("Q123456789", saved.getString("Barcode"));
        assertEquals(3, saved.getInt("ScanCount"));
        assertEquals("京B54321", saved.getString("VehicleCode"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void countTypedIntoFocusedFieldIsSavedWithoutLeavingIt() throws Exception {
        ((EditText) a.findViewById(R.id.barcodeEt)).setText("Q123456789-3-1");
        a.findViewById(R.id.addBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt returns the row actually on screen, so it can take focus. A detached view
        // from row() could not.
        EditText count = (EditText) list.getChildAt(0).findViewById(R.id.goodscount);
        assertTrue(count.requestFocus());
        // The 4 stays in a focused field and is never committed by focus loss, yet it must still
        // be the saved ScanCount.
        count.setText("4");
        a.findViewById(R.id.button2).performClick();
        waitForToast("保存成功1条，累计1条");
        assertEquals(4, server.data.getJSONArray("saved").getJSONObject(0).getInt("ScanCount"));
    }

    @Test
    public void clearedFieldsStaleRowsAndDashFirstCodesKeepTheScreen() throws Exception {
        // "-12-3" starts with a dash, yet it is saved whole as its barcode instead of being cut to
        // an empty name.
        for (String code : new String[] { "BOX7", "-12-3" }) {
            ((EditText) a.findViewById(R.id.barcodeEt)).setText(code);
            a.findViewById(R.id.addBtn).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // This view is taken before row 0 is deleted, so its focus change afterwards comes from a
        // stale row. The screen must survive it.
        EditText later = (EditText) row(1).findViewById(R.id.goodscount);
        row(0).findViewById(R.id.delete).performClick();
        clickButton(dialogWith("确定要删除这条信息吗？"), AlertDialog.BUTTON_POSITIVE);
        later.getOnFocusChangeListener().onFocusChange(later, false);
        // The count is set to 2 and then cleared. The saved count stays 2, so an empty entry does
        // not replace it.
        setCount(0, "2");
        setCount(0, "");
        EditText vol = (EditText) row(0).findViewById(R.id.goodsvol);
        // An emptied volume field likewise does not block the save.
        vol.setText("");
        vol.getOnFocusChangeListener().onFocusChange(vol, false);
        a.findViewById(R.id.button2).performClick();
        waitForToast("保存成功1条，累计1条");
        JSONObject saved = server.data.getJSONArray("saved").getJSONObject(0);
        assertEquals("-12-3", saved.getString("Barcode"));
        assertEquals(2, saved.getInt("ScanCount"));
    }

    @Test
    public void loadingDoneNotifiesTheWarehouse() throws Exception {
        a.findViewById(R.id.button3).performClick();
        // After confirmation, the server's messages list records warehouse 12, and the toast names
        // the warehouse, the vehicle and the message number.
        clickButton(dialogWith("确定要发送装车完成的信息吗？"), AlertDialog.BUTTON_POSITIVE);
        waitForToast("已通知二号仓：车辆京B54321装车完成（第1条）");
        assertEquals("12", server.data.getJSONArray("messages").getJSONObject(0).getString("LoadCompanyID"));
    }

    @Test
    public void inboundHidesLoadingDone() {
        // Inbound, with TAG A, hides button3. The title drops the "(1)" suffix.
        UiIntentNoDataScanDetailActivity in = start(UiIntentNoDataScanDetailActivity.class, new Intent()
                .putExtra("TAG", "A").putExtra("TITLE", "入库扫描(1)").putExtra("CarCode", "京B54321"));
        assertEquals("入库扫描", text(in, R.id.topbar_title));
        assertEquals(View.GONE, in.findViewById(R.id.button3).getVisibility());
    }
}
