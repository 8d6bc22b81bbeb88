/*
 * Tests the schedule query screen. A plate, a carrier (or the cb checkbox in its place) and a day
 * count are checked in that order before any query runs. The server's answer decides what happens
 * next. A found schedule is stored in the dataCodeInfo, dataGoodsInfo and Car tables and opens
 * ScanDeatilActivity. An undispatched one shows CustomDialog2 first. No result asks for a full
 * plate and opens UiIntentNoDataScanDetailActivity. setUp downloads carriers because a carrier
 * name not among them is refused.
 */
package com.lanrarel.whouse.ui.intent;

import static com.lanrarel.whouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanrarel.whouse.R;
import com.lanrarel.whouse.custom.CustomDialog2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UiIntentScanActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        downloadCarriers();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Logs into warehouse 11 for tag A or 12 for tag B and opens the screen with that TAG. It
     * fills the fields and taps addBtn. A null carrier ticks cb instead of typing a name.
     */
    private UiIntentScanActivity query(String tag, String plate, String carrier, String days) {
        loggedIn(tag.equals("A") ? "11" : "12", tag.equals("A") ? "一号仓" : "二号仓");
        UiIntentScanActivity a = start(UiIntentScanActivity.class, new Intent().putExtra("TAG", tag)
                .putExtra("TITLE", tag.equals("A") ? "入库扫描(1)" : "出库扫描(2)"));
        ((EditText) a.findViewById(R.id.carEt)).setText(plate);
        if (carrier == null) {
            ((CheckBox) a.findViewById(R.id.cb)).setChecked(true);
        } else {
            ((EditText) a.findViewById(R.id.carrierEt)).setText(carrier);
        }
        ((EditText) a.findViewById(R.id.dayEt)).setText(days);
        a.findViewById(R.id.addBtn).performClick();
        return a;
    }

    @Test
    public void foundScheduleIsStoredAndOpensScanDetail() {
        // The typed plate A12345 reaches the next screen as 京A12345 with CarrierCode 1. The Car
        // table keeps the typed A12345.
        UiIntentScanActivity a = query("B", "A12345", "顺达物流", "3");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = nextStarted(a);
        assertEquals(ScanDeatilActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("京A12345", next.getStringExtra("CarCode"));
        assertEquals("1", next.getStringExtra("CarrierCode"));
        // Two label rows are stored, and waybill W2's goods row keeps its city.
        assertEquals(2, count(a, "select count(*) from dataCodeInfo"));
        assertEquals(1, count(a, "select count(*) from dataGoodsInfo where WayBIllID = 'W2' and RCity = '北京'"));
        assertEquals(1, count(a, "select count(*) from Car where car = 'A12345'"));
        // Running the same query again still leaves one Car row, so a repeated plate is not stored
        // twice.
        a.findViewById(R.id.addBtn).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(1, count(a, "select count(*) from Car"));
    }

    @Test
    public void badScheduleReplyIsReportedAndTheNextQueryStoresIt() throws Exception {
        JSONObject goods = server.data.getJSONArray("schedules").getJSONObject(0).getJSONArray("goods").getJSONObject(1);
        // Without RCity in the second goods entry, storing the reply fails and a toast asks for a
        // retry.
        goods.remove("RCity");
        UiIntentScanActivity a = query("B", "A12345", "顺达物流", "3");
        waitForToast("查询失败，请重试");
        goods.put("RCity", "北京");
        // After RCity is restored, the retry must store both goods rows. This shows the failed
        // attempt blocks nothing.
        a.findViewById(R.id.addBtn).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(2, count(a, "select count(*) from dataGoodsInfo"));
    }

    @Test
    public void undispatchedScheduleAsksBeforeOpening() {
        // Skipping the carrier and querying 5 days returns an undispatched schedule, so
        // CustomDialog2 asks before anything opens.
        UiIntentScanActivity a = query("A", "沪B67890", null, "5");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog2);
        CustomDialog2 hint = (CustomDialog2) ShadowDialog.getLatestDialog();
        assertNotNull(dialogWith("调度未派车是否预先保存装车信息"));
        // Button b1 opens ScanDeatilActivity with -1 for the carrier name and code, and closes the
        // dialog.
        hint.findViewById(R.id.b1).performClick();
        Intent next = nextStarted(a);
        assertEquals(ScanDeatilActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("-1", next.getStringExtra("CarrierName"));
        assertEquals("-1", next.getStringExtra("CarrierCode"));
        assertFalse(hint.isShowing());
    }

    @Test
    public void nothingFoundAsksForFullPlate() {
        UiIntentScanActivity a = query("B", "B999", "远通快运", "3");
        waitFor(() -> dialogWith("查询不到信息，请输入完整车牌号") != null);
        AlertDialog ask = (AlertDialog) dialogWith("查询不到信息，请输入完整车牌号");
        // The dialog's field has no id known to this test, so it is found by type.
        EditText plate = findEditText(ask);
        plate.setText("京I12345");
        // 京I12345 is refused and nothing opens. The dialog is shown again because the positive
        // click dismissed it.
        clickButton(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入完整车牌号", lastToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        ask.show();
        plate.setText("京B54321");
        // 京B54321 is accepted and passed on as CarCode.
        clickButton(ask, AlertDialog.BUTTON_POSITIVE);
        Intent next = nextStarted(a);
        assertEquals(UiIntentNoDataScanDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("京B54321", next.getStringExtra("CarCode"));
    }

    /**
     * Returns the first EditText among the dialog's touchable views, or null when there is none.
     */
    private static EditText findEditText(AlertDialog d) {
        for (View v : d.getWindow().getDecorView().getTouchables()) {
            if (v instanceof EditText) {
                return (EditText) v;
            }
        }
        return null;
    }

    @Test
    public void conditionsAreChecked() {
        // The checks run in order: empty plate, unknown carrier, empty days, then zero days. Each
        // one stops the query, so the progress dialog is never created.
        UiIntentScanActivity a = query("B", "", "顺达物流", "3");
        assertEquals("车牌号不能为空", lastToast());
        ((EditText) a.findViewById(R.id.carEt)).setText("京A12345");
        ((EditText) a.findViewById(R.id.carrierEt)).setText("无名物流");
        a.findViewById(R.id.addBtn).performClick();
        assertEquals("请输入承运商", lastToast());
        ((EditText) a.findViewById(R.id.carrierEt)).setText("顺达物流");
        ((EditText) a.findViewById(R.id.dayEt)).setText("");
        a.findViewById(R.id.addBtn).performClick();
        assertEquals("请输入查询时间", lastToast());
        ((EditText) a.findViewById(R.id.dayEt)).setText("0");
        a.findViewById(R.id.addBtn).performClick();
        assertEquals("查询时间必须大于0", lastToast());
        assertNull(dialogWith("正在查询调度单..."));
    }

    @Test
    public void warehouseLabelSwitchesWarehouse() {
        // The empty fields stop the query at once, leaving the screen idle. Tapping wareTextView
        // then opens the warehouse picker, and item 1 switches to 12.
        UiIntentScanActivity a = query("A", "", "", "");
        a.findViewById(R.id.wareTextView).performClick();
        shadowOf((AlertDialog) dialogWith("请选择仓库：    2个")).clickOnItem(1);
        assertEquals("二号仓(12)", text(a, R.id.wareTextView));
    }
}
