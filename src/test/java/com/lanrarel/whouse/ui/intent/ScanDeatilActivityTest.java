/*
 * Tests scanning labels against an outbound schedule. setUp downloads carriers, logs into
 * warehouse 12 and queries vehicle 京A12345 on UiIntentScanActivity. It then opens the
 * ScanDeatilActivity that screen starts, with two rows: Q100000001 of 3 pieces and Q100000002 of
 * 2. Labels have the form code-pieces-index, and each accepted label raises its row's count and
 * the total line. The tests cover refusals, the lists of scanned and missing labels behind a row
 * tap, and saving to the server, which clears the counts only when the server accepts.
 */
package com.lanrarel.whouse.ui.intent;

import static com.lanrarel.whouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrarel.whouse.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScanDeatilActivityTest {
    private StandInServer server;
    /**
     * The screen under test and its waybill list are kept for the helpers and assertions.
     */
    private ScanDeatilActivity a;
    private ListView list;

    /** Queries the outbound schedule of 京A12345 (Q100000001 × 3, Q100000002 × 2) and opens it. */
    @Before
    public void setUp() throws Exception {
        server = startServer();
        downloadCarriers();
        loggedIn("12", "二号仓");
        // A real query through the scan screen fills the schedule tables and builds the intent, so
        // the detail screen sees the server's data.
        UiIntentScanActivity query = start(UiIntentScanActivity.class,
                new Intent().putExtra("TAG", "B").putExtra("TITLE", "出库扫描(2)"));
        ((EditText) query.findViewById(R.id.carEt)).setText("京A12345");
        ((EditText) query.findViewById(R.id.carrierEt)).setText("顺达物流");
        ((EditText) query.findViewById(R.id.dayEt)).setText("3");
        query.findViewById(R.id.addBtn).performClick();
        waitFor(() -> shadowOf(query).peekNextStartedActivity() != null);
        a = start(ScanDeatilActivity.class, nextStarted(query));
        list = (ListView) a.findViewById(R.id.lvInfo);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Delivers a label as the com.lanrarel.broadcast intent and idles the main looper, so the
     * count is updated before asserting.
     */
    private void scan(String label) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lanrarel.broadcast").putExtra("scannerdata", label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh view for the row at `position` from the adapter, so it shows the data as it
     * is now even if the list was not laid out again.
     */
    private String row(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void labelsAreCountedAndBadOnesRefused() {
        // The title drops the "(2)" suffix of the TITLE extra.
        assertEquals("出库扫描", text(a, R.id.topbar_title));
        assertEquals("二号仓(12)", text(a, R.id.wareTextView));
        assertEquals("发货方：Adidas上海", row(0, R.id.shippname));
        // A lowercase label with a newline is still accepted as Q100000001-3-1. The uppercase
        // rescan below is therefore a duplicate.
        scan("q100000001-3-1\n");
        ((EditText) a.findViewById(R.id.barcodeEt)).setText("Q100000001-3-3");
        a.findViewById(R.id.addBtn).performClick();
        // A second broadcast kind carries the label as bytes in barocode together with its length.
        // It is delivered on the same idle.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("urovo.rcv.message")
                .putExtra("barocode", "Q100000002-2-2".getBytes()).putExtra("length", 14));
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 has labels 1 and 3 of 3 and row 1 has label 2 of 2. The total line therefore reads
        // 2 waybills, 5 pieces, 3 scanned.
        assertEquals("已扫描：2/3", row(0, R.id.scancount));
        assertEquals("已扫描：1/2", row(1, R.id.scancount));
        assertEquals("总票数：2 总件数：5 已扫描：3", text(a, R.id.totalInfo));
        scan("Q100000001-3-1");
        assertEquals("该条码已扫描", lastToast());
        scan("Q999999999-3-1");
        assertEquals("该条码不在调度单中", lastToast());
        // Index 3 exceeds row 1's 2 pieces. The next label has no dashes and is refused as
        // malformed.
        scan("Q100000002-2-3");
        assertEquals("条码序号超出件数", lastToast());
        scan("Q100000002");
        assertEquals("条码号格式不正确", lastToast());
        // None of the four refused labels changed the total.
        assertEquals("总票数：2 总件数：5 已扫描：3", text(a, R.id.totalInfo));
        // Back with unsaved scans asks for confirmation instead of finishing the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertNotNull(dialogWith("有信息没保存，确定要退出该页面吗？"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void rowTapListsAllLabelsOfFullRowAndUnscannedOfPartlyScannedRow() {
        scan("Q100000002-2-1");
        scan("Q100000002-2-2");
        scan("Q100000001-3-2");
        // Both Q100000002 labels are scanned, so tapping row 1 lists its scanned labels, with -2-2
        // second.
        list.performItemClick(null, 1, 1);
        ScanBarWeiActivity done = start(ScanBarWeiActivity.class, nextStarted(a));
        assertEquals("已扫条码列表", text(done, R.id.topbar_title));
        ListView doneList = (ListView) done.findViewById(R.id.lvInfo);
        assertEquals(2, doneList.getAdapter().getCount());
        assertEquals("Q100000002-2-2", doneList.getAdapter().getItem(1));
        // Row 0 has only -3-2 scanned, so the tap opens the missing list with -3-1 and -3-3.
        list.performItemClick(null, 0, 0);
        ActivityController<ScanBarWeiActivity> screen = Robolectric.buildActivity(ScanBarWeiActivity.class, nextStarted(a)).setup();
        // Pausing and resuming the screen must keep the missing list intact.
        screen.pause().stop().start().resume(); // the user comes back to the list
        ScanBarWeiActivity missing = screen.get();
        assertEquals("未扫条码列表", text(missing, R.id.topbar_title));
        ListView missingList = (ListView) missing.findViewById(R.id.lvInfo);
        assertEquals(2, missingList.getAdapter().getCount());
        assertEquals("Q100000001-3-1", missingList.getAdapter().getItem(0));
        assertEquals("Q100000001-3-3", missingList.getAdapter().getItem(1));
    }

    @Test
    public void saveSendsScansAndClearsThem() throws Exception {
        a.findViewById(R.id.button2).performClick();
        // Saving with nothing scanned is refused locally.
        assertEquals("请扫描条码", lastToast());
        scan("Q100000001-3-1");
        scan("Q100000001-3-2");
        a.findViewById(R.id.button2).performClick();
        // The server accepts 2 of Q100000001's 3 pieces. Its loaded object keeps them under the
        // key 装货 plus the code, and the scanned total returns to 0.
        waitForToast("装货成功，Q100000001 已装货2/3");
        assertEquals("总票数：2 总件数：5 已扫描：0", text(a, R.id.totalInfo));
        assertEquals(2, server.data.getJSONObject("loaded").getJSONArray("装货Q100000001").length());
    }

    @Test
    public void standInRefusesCountAboveTotal() throws Exception {
        org.json.JSONObject codes = server.data.getJSONArray("schedules").getJSONObject(0).getJSONArray("codes").getJSONObject(0);
        scan("Q100000001-3-1");
        scan("Q100000001-3-2");
        // The server's TotalCount is lowered to 1 after two labels are scanned, so the server
        // refuses the save.
        codes.put("TotalCount", 1);
        a.findViewById(R.id.button2).performClick();
        waitForToast("Q100000001 扫描件数超过总件数 1");
        // After the refusal the two scans stay counted and can be saved again.
        assertEquals("总票数：2 总件数：5 已扫描：2", text(a, R.id.totalInfo));
    }
}
