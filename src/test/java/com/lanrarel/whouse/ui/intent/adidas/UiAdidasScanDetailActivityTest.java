/*
 * Drives the pickup flow end to end under Robolectric. Each test logs in to warehouse "12", opens
 * the query screen from the primary menu, picks a branch, client and day range, then works the
 * detail screen by broadcasting scanner codes and editing quantities. Submissions go to the server
 * started in setUp. Its order data is edited by some tests before a query and read back through
 * installCount to check what was recorded. ask needs query to have been set by openQuery, and row
 * asks the list's adapter for a fresh view on each call, so every read shows the adapter's current
 * data.
 */
package com.lanrarel.whouse.ui.intent.adidas;

import static com.lanrarel.whouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrarel.whouse.R;
import com.lanrarel.whouse.ui.intent.PrimaryMenuActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Pickup: menu item 4 → branch, client and days (UiAdidasScanActivity) → order scan and submit. */
@RunWith(RobolectricTestRunner.class)
public class UiAdidasScanDetailActivityTest {
    /**
     * Kept so tearDown can stop it. Tests also edit and read its live data, which later server
     * answers reflect.
     */
    private StandInServer server;
    /**
     * The query screen used by ask and openDetail. It is replaced whenever openQuery runs again.
     */
    private UiAdidasScanActivity query;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        loggedIn("12", "二号仓");
        // Runs after login, so the branch and client download is made as warehouse "12".
        openQuery();
    }

    /** Menu item 4 downloads the branches and clients, then opens the query screen. */
    private void openQuery() {
        PrimaryMenuActivity menu = Robolectric.buildActivity(PrimaryMenuActivity.class).setup().get();
        ((GridView) menu.findViewById(R.id.driver_gridview)).performItemClick(null, 3, 3);
        // The download runs asynchronously, so the test must wait for the menu to start the next
        // activity before taking its intent.
        waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        query = start(UiAdidasScanActivity.class, nextStarted(menu));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Selects the first branch in the dialog and types the client name. It finds the name's
     * position in the autocomplete adapter and fires the item-click listener directly, since no
     * suggestion popup is shown. It then sets the day range and taps add.
     */
    private void ask(String name, String days) {
        query.findViewById(R.id.compEt).performClick();
        shadowOf((AlertDialog) dialogWith("请选择分公司：")).clickOnItem(0);
        AutoCompleteTextView client = (AutoCompleteTextView) query.findViewById(R.id.clientEt);
        client.setText(name);
        // A throwaway ListView wraps the client adapter so the click listener gets an AdapterView
        // parent that holds the same items.
        ListView choices = new ListView(query);
        choices.setAdapter(client.getAdapter());
        int at = 0;
        // Assumes the name is in the adapter; the loop has no end check of its own.
        while (!name.equals(choices.getAdapter().getItem(at))) {
            at++;
        }
        // The real position is passed, so the activity resolves the client from that index.
        // clientKeepsItsOwnIdWhenAnEarlierNameHasTwo depends on this.
        client.getOnItemClickListener().onItemClick(choices, null, at, 0);
        ((EditText) query.findViewById(R.id.dayEt)).setText(days);
        query.findViewById(R.id.addBtn).performClick();
    }

    private UiAdidasScanDetailActivity openDetail(String days) {
        ask("Adidas上海", days);
        waitFor(() -> shadowOf(query).peekNextStartedActivity() != null);
        return start(UiAdidasScanDetailActivity.class, nextStarted(query));
    }

    /**
     * The intent action and the "scannerdata" extra are what the scan screen's receiver listens
     * for. Idling the main looper lets that receiver run before the caller asserts.
     */
    private void scan(String code) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lanrarel.broadcast").putExtra("scannerdata", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(UiAdidasScanDetailActivity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.lvInfo);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Sends an ACTION_UP touch before the focus gain and the text change.
     * quantityFieldFocusedWithoutTouchEditsItsRow shows that focus alone does not move a typed
     * value into the row (count stays "2"), so the touch is needed here.
     */
    private static void typeQuantity(View row, String quantity) {
        EditText number = (EditText) row.findViewById(R.id.number);
        long now = SystemClock.uptimeMillis();
        number.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        number.getOnFocusChangeListener().onFocusChange(number, true);
        number.setText(quantity);
    }

    /**
     * Searches the server's orders by BackBillOrderEarlyID and gives -1 when none match, which no
     * assertion here expects.
     */
    private int installCount(int earlyID) throws Exception {
        for (int i = 0; i < server.data.getJSONArray("orders").length(); i++) {
            JSONObject o = server.data.getJSONArray("orders").getJSONObject(i);
            if (o.getInt("BackBillOrderEarlyID") == earlyID) {
                return o.getInt("InstallCount");
            }
        }
        return -1;
    }

    @Test
    public void queryConditionsAreChecked() {
        // With nothing chosen, the branch is checked first. After picking item 1, the client is
        // the next missing field.
        query.findViewById(R.id.addBtn).performClick();
        assertEquals("请选择分公司", lastToast());
        query.findViewById(R.id.compEt).performClick();
        shadowOf((AlertDialog) dialogWith("请选择分公司：")).clickOnItem(1);
        assertEquals("北京分公司", text(query, R.id.compEt));
        query.findViewById(R.id.addBtn).performClick();
        assertEquals("请选择客户名称", lastToast());
    }

    @Test
    public void scannedOrdersAreSubmittedWithoutVehicle() throws Exception {
        UiAdidasScanDetailActivity a = openDetail("5");
        // The trailing newline is dropped, so this and the next scan count as the same code: one
        // row with number 2.
        scan("14301712427314000\n");
        scan("14301712427314000");
        scan("14301315877132987");
        // An unknown code adds no row, so two rows remain.
        scan("999");
        assertEquals("客户单号不存在，请联系客服", lastToast());
        assertEquals(2, ((ListView) a.findViewById(R.id.lvInfo)).getAdapter().getCount());
        assertEquals("2", ((TextView) row(a, 0).findViewById(R.id.number)).getText().toString());
        // count falls as number rises: number 2 shows count 3, and after typing 4 (see below)
        // count shows 1.
        assertEquals("3", ((TextView) row(a, 0).findViewById(R.id.count)).getText().toString());

        row(a, 1).findViewById(R.id.delete).performClick();
        clickButton(dialogWith("确定要删除单号为14301315877132987的这条扫描信息吗？"), AlertDialog.BUTTON_POSITIVE);
        typeQuantity(row(a, 0), "4");
        // Lets the quantity change be processed before count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) row(a, 0).findViewById(R.id.count)).getText().toString());

        a.findViewById(R.id.button2).performClick();
        // The negative answer skips the vehicle dialog and submits at once.
        clickButton(dialogWith("是否录入车辆信息？"), AlertDialog.BUTTON_NEGATIVE);
        waitForToast("提交成功，共1单");
        // 6095 receives the typed 4. 3609 keeps its seeded 1 because its row was deleted before
        // submitting; the next test shows scanning it once takes it to 2.
        assertEquals(4, installCount(6095));
        assertEquals(1, installCount(3609));
        assertTrue(a.isFinishing());
    }

    @Test
    public void vehicleAndCarrierAreSentAndPlateKept() throws Exception {
        UiAdidasScanDetailActivity a = openDetail("5");
        scan("14301315877132987");
        a.findViewById(R.id.button2).performClick();
        clickButton(dialogWith("是否录入车辆信息？"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog send = (AlertDialog) dialogWith("请完善发送信息：");
        send.findViewById(R.id.sub).performClick();
        assertEquals("请输入车牌号", lastToast());
        ((EditText) send.findViewById(R.id.carNum)).setText("京A 12345");
        send.findViewById(R.id.sub).performClick();
        assertEquals("请选择承运商", lastToast());
        ((EditText) send.findViewById(R.id.carry)).setText("顺达物流");
        send.findViewById(R.id.sub).performClick();
        waitForToast("提交成功，共1单");
        assertEquals(2, installCount(3609));
        assertEquals(1, count(a, "select count(*) from AdidasCar where car = '京A12345'"));
    }

    @Test
    public void clientKeepsItsOwnIdWhenAnEarlierNameHasTwo() throws Exception {
        JSONArray branches = server.data.getJSONArray("branches");
        JSONObject first = branches.getJSONObject(0);
        // A second branch named like the first, with id 503, is added ahead of a new client
        // "Adidas浦东" with id 504.
        branches.put(new JSONObject(first.toString()).put("ConsignmenterID", "503"));
        branches.put(new JSONObject(first.toString()).put("ConsignmenterID", "504").put("ConsignmenterName", "Adidas浦东"));
        // An order for shipper 504 with code 555. The server matches orders on ShipperID, so
        // scanning 555 finds a row only if the query sent 504.
        server.data.getJSONArray("orders").put(new JSONObject(server.data.getJSONArray("orders").getJSONObject(0).toString())
                .put("ShipperID", "504").put("OrderCode", "555").put("BackBillOrderEarlyID", 9001));
        // Opened again so the branch and client download includes the added entries.
        openQuery();
        ask("Adidas浦东", "5");
        waitFor(() -> shadowOf(query).peekNextStartedActivity() != null);
        UiAdidasScanDetailActivity a = start(UiAdidasScanDetailActivity.class, nextStarted(query));
        scan("555");
        assertEquals(1, ((ListView) a.findViewById(R.id.lvInfo)).getAdapter().getCount());
    }

    @Test
    public void badOrderRowIsReportedAndTheNextQueryIsStored() throws Exception {
        JSONObject order = server.data.getJSONArray("orders").getJSONObject(1);
        // Without InstallCount, the order row cannot be read and the query fails. After it is
        // restored, a second query on the same screen succeeds.
        order.remove("InstallCount");
        ask("Adidas上海", "5");
        waitForToast("查询失败，请重试");
        order.put("InstallCount", 1);
        UiAdidasScanDetailActivity a = openDetail("5");
        scan("14301315877132987");
        assertEquals(1, ((ListView) a.findViewById(R.id.lvInfo)).getAdapter().getCount());
    }

    @Test
    public void quantityFieldFocusedWithoutTouchEditsItsRow() throws Exception {
        UiAdidasScanDetailActivity a = openDetail("5");
        scan("14301712427314000");
        EditText number = (EditText) row(a, 0).findViewById(R.id.number);
        // Focus without the touch that typeQuantity sends.
        number.getOnFocusChangeListener().onFocusChange(number, true);
        number.setText("3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) row(a, 0).findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void quantityAboveOrderTotalIsRefused() throws Exception {
        UiAdidasScanDetailActivity a = openDetail("2");
        scan("14301315877132987"); // three days old: outside the two-day query
        assertEquals("客户单号不存在，请联系客服", lastToast());
        scan("14301712427314000");
        // More than the order's total allows, so the server refuses the whole submission, records
        // nothing and the screen stays open.
        typeQuantity(row(a, 0), "6");
        a.findViewById(R.id.button2).performClick();
        clickButton(dialogWith("是否录入车辆信息？"), AlertDialog.BUTTON_NEGATIVE);
        waitForToast("14301712427314000 装货数量超过总数");
        assertEquals(0, installCount(6095));
        assertFalse(a.isFinishing());
    }
}
