/*
 * Tests the main menu grid after setUp puts two warehouse lists into MySharedPreference, which the
 * picker dialogs are built from. Tiles 0 and 1 pick a warehouse from list 1 or list 2, save it and
 * open UiIntentScanActivity with TAG A or B. Tile 2 refreshes the Carrier table from the server.
 * Tile 3 downloads consignor branches and then opens UiAdidasScanActivity. The carrier tests first
 * build UiLoginActivity because its start-up download creates the Carrier table that the menu
 * later replaces.
 */
package com.lanrarel.whouse.ui.intent;

import static com.lanrarel.whouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;

import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.ui.UiLoginActivity;
import com.lanrarel.whouse.ui.intent.adidas.UiAdidasScanActivity;
import com.lanrarel.whouse.util.SQLUtil;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrimaryMenuActivityTest {
    private StandInServer server;
    /**
     * This menu is built after the preferences are written, so its pickers read the lists set in
     * setUp.
     */
    private PrimaryMenuActivity menu;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        MySharedPreference msp = new MySharedPreference(RuntimeEnvironment.getApplication());
        // List 1 holds two warehouses and list 2 holds one. That is why the picker titles asserted
        // below end in 2个 and 1个.
        msp.set("wareID1", new String[] { "11", "13" });
        msp.set("wareName1", new String[] { "一号仓", "三号仓" });
        msp.set("wareID2", new String[] { "12" });
        msp.set("wareName2", new String[] { "二号仓" });
        menu = Robolectric.buildActivity(PrimaryMenuActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void click(int position) {
        // Passing a null view, with the position used as the id, is enough to fire the grid's item
        // listener for that tile.
        GridView grid = (GridView) menu.findViewById(R.id.driver_gridview);
        grid.performItemClick(null, position, position);
    }

    @Test
    public void inboundAndOutboundPickWarehouseThenOpenScan() {
        click(0);
        AlertDialog picker = (AlertDialog) dialogWith("请选择仓库：    2个");
        // Item 1 of list 1 is ID 13. The intent is asserted to carry TAG A, and 13 becomes the
        // saved WareID.
        shadowOf(picker).clickOnItem(1);
        Intent in = nextStarted(menu);
        assertEquals(UiIntentScanActivity.class.getName(), in.getComponent().getClassName());
        assertEquals("A", in.getStringExtra("TAG"));
        assertEquals("13", new MySharedPreference(menu).find("WareID"));
        click(1);
        // Tile 1 uses list 2, whose only entry, 12, is picked. The intent then carries TAG B and
        // the warehouse name is saved.
        shadowOf((AlertDialog) dialogWith("请选择仓库：    1个")).clickOnItem(0);
        Intent out = nextStarted(menu);
        assertEquals("B", out.getStringExtra("TAG"));
        assertEquals("出库扫描(2)", out.getStringExtra("TITLE"));
        assertEquals("二号仓", new MySharedPreference(menu).find("WareName"));
    }

    @Test
    public void carrierUpdateReplacesTable() throws Exception {
        // Building the login screen fills the Carrier table with the two server carriers before
        // the menu updates it.
        UiLoginActivity login = Robolectric.buildActivity(UiLoginActivity.class).setup().get();
        waitFor(() -> new SQLUtil(login).isExist("Carrier"));
        assertEquals(2, count(menu, "select count(*) from Carrier"));
        // A third carrier is added to the server data. After the update the table must hold
        // exactly three rows, including the new name.
        server.data.getJSONArray("carriers").put(new JSONObject().put("id", 3).put("carriersCode", "C003")
                .put("carriersName", "新路物流"));
        click(2);
        // The update is finished once the updata label shows its updated-at prefix.
        waitFor(() -> text(menu, R.id.updata).startsWith("承运商信息更新于"));
        assertEquals(3, count(menu, "select count(*) from Carrier"));
        assertEquals(1, count(menu, "select count(*) from Carrier where carriersName = '新路物流'"));
    }

    @Test
    public void carrierUpdateWorksAfterAFailedFirstDownload() throws Exception {
        JSONObject second = server.data.getJSONArray("carriers").getJSONObject(1);
        // Removing the second carrier's code makes the first download fail. The table is still
        // created, so the isExist wait ends and the failure toast can be checked.
        second.remove("carriersCode");
        UiLoginActivity login = Robolectric.buildActivity(UiLoginActivity.class).setup().get();
        waitFor(() -> new SQLUtil(login).isExist("Carrier"));
        assertEquals("承运商获取失败，请返回重试", lastToast());
        // With the code restored, the menu's update must store exactly the two carriers, whatever
        // the failed attempt left behind.
        second.put("carriersCode", "C002");
        click(2);
        waitFor(() -> text(menu, R.id.updata).startsWith("承运商信息更新于"));
        assertEquals(2, count(menu, "select count(*) from Carrier"));
    }

    @Test
    public void pickupDownloadsBranchesThenOpensPickupScan() {
        // Tile 3 waits for the branch download before opening the pickup scan. Three consignor
        // rows whose names start with Adidas and none starting with Nike must then be in
        // ConsignmenterInfo.
        click(3);
        waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(UiAdidasScanActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
        assertEquals(3, count(menu, "select count(*) from ConsignmenterInfo where consignmenterName like 'Adidas%'"));
        assertEquals(0, count(menu, "select count(*) from ConsignmenterInfo where consignmenterName like 'Nike%'"));
    }
}
