/*
 * Tests the offline menu and the offline inbound and outbound scan screens under Robolectric. They
 * work on files under a relative "storage" folder, which setUp wipes and tearDown deletes, so each
 * test starts from an empty cache. Carrier data comes from a Carrier.xml copied into the cache
 * folder; the menu loads it into the Carrieroff table when opened and again on its update button.
 * Labels of the form prefix-total-index are typed or broadcast, grouped by prefix, and on save
 * written as semicolon-ended, comma-separated lines to a folder named for the direction.
 */
package com.lanrarel.whouse.ui.offline;

import static com.lanrarel.whouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.lanrarel.whouse.R;
import com.lanrarel.whouse.util.SQLUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Offline menu (carrier import from Carrier.xml) and offline in/out scan saved to a file. */
@RunWith(RobolectricTestRunner.class)
public class OffScanActivityTest {
    /**
     * Relative to the working directory; saved() reads the sibling folders under storage/sdcard1.
     */
    private final File cache = new File("storage/sdcard1/bubu100/CacheTable");

    @Before
    public void setUp() throws Exception {
        // Deletes before creating, so files left by an earlier run cannot change the outcome.
        deleteTree(new File("storage"));
        cache.mkdirs();
        // Warehouse "11" and "一号仓" appear in the saved output: the file name starts with plate
        // plus "一号仓", and each line carries 11.
        loggedIn("11", "一号仓");
    }

    @After
    public void tearDown() {
        deleteTree(new File("storage"));
    }

    private OffPrimaryMenuActivity openMenu() {
        OffPrimaryMenuActivity menu = Robolectric.buildActivity(OffPrimaryMenuActivity.class).setup().get();
        // The menu shows a loading dialog while it imports carriers; waiting for it to close
        // ensures the import has finished.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return menu;
    }

    private void copyCarriers() throws Exception {
        // Files.copy throws if the target exists, so this can run only once per test.
        Files.copy(new File("stubs/Carrier.xml").toPath(), new File(cache, "Carrier.xml").toPath());
    }

    /**
     * Item 0 is the inbound scan and item 1 the outbound. The carrier "远通快运" is one of the
     * imported carriers, with carryid 2.
     */
    private OffScanActivity openScan(int item) throws Exception {
        copyCarriers();
        OffPrimaryMenuActivity menu = openMenu();
        ((GridView) menu.findViewById(R.id.driver_gridview)).performItemClick(null, item, item);
        OffScanActivity a = start(OffScanActivity.class, nextStarted(menu));
        ((EditText) a.findViewById(R.id.carEt)).setText("京A12345");
        ((EditText) a.findViewById(R.id.carrierEt)).setText("远通快运");
        return a;
    }

    private static void type(OffScanActivity a, String label) {
        ((EditText) a.findViewById(R.id.barcodeEt)).setText(label);
        a.findViewById(R.id.addBtn).performClick();
    }

    /**
     * Joins the four header texts with spaces, giving for example "Q100000001 总数量：3 已扫描：2 未扫描：1"
     * for label total 3 with two of them scanned.
     */
    private static String group(OffScanActivity a, int position) {
        ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.lvInfo);
        View v = lv.getExpandableListAdapter().getGroupView(position, false, null, lv);
        return ((TextView) v.findViewById(R.id.carryNum1)).getText() + " " + ((TextView) v.findViewById(R.id.count1)).getText()
                + " " + ((TextView) v.findViewById(R.id.scanNum1)).getText() + " " + ((TextView) v.findViewById(R.id.weiNum1)).getText();
    }

    private static File[] saved(String folder) {
        File[] files = new File("storage/sdcard1/" + folder).listFiles();
        // listFiles gives null for a missing folder; an empty array lets callers check length.
        return files == null ? new File[0] : files;
    }

    @Test
    public void menuImportsCarriersAtFirstOpenAndOnTap() throws Exception {
        OffPrimaryMenuActivity missing = openMenu();
        waitForToast("请先导入承运商数据");
        // With no Carrier.xml, no Carrieroff table is created.
        assertFalse(new SQLUtil(missing).isExist("Carrieroff"));
        copyCarriers();
        OffPrimaryMenuActivity menu = openMenu();
        assertEquals(1, count(menu, "select count(*) from Carrieroff where carryid = '2' and carryname = '远通快运'"));
        // Appends a third carrier, so the table should hold three rows after the update.
        String more = new String(Files.readAllBytes(new File(cache, "Carrier.xml").toPath()), StandardCharsets.UTF_8)
                .replace("</Carriers>",
                        "<Carrier><ID>3</ID><CarriersCode>C003</CarriersCode><CarriersName>新路物流</CarriersName></Carrier></Carriers>");
        Files.write(new File(cache, "Carrier.xml").toPath(), more.getBytes(StandardCharsets.UTF_8));
        menu.findViewById(R.id.updata).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, count(menu, "select count(*) from Carrieroff"));

        // A truncated XML file makes the update fail and closes the dialog. Loading the full file
        // again still gives 3 rows, not 6, so a reload replaces the table rather than appending to
        // it.
        Files.write(new File(cache, "Carrier.xml").toPath(), "<Carriers><Carrier>".getBytes(StandardCharsets.UTF_8));
        menu.findViewById(R.id.updata).performClick();
        waitForToast("承运商数据加载失败，请检查数据");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Files.write(new File(cache, "Carrier.xml").toPath(), more.getBytes(StandardCharsets.UTF_8));
        menu.findViewById(R.id.updata).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, count(menu, "select count(*) from Carrieroff"));
    }

    @Test
    public void scanWithoutCarriersRefusesBadCountAndReportsFailedSave() throws Exception {
        OffPrimaryMenuActivity menu = openMenu();
        ((GridView) menu.findViewById(R.id.driver_gridview)).performItemClick(null, 0, 0);
        OffScanActivity a = start(OffScanActivity.class, nextStarted(menu));
        assertEquals("承运商数据加载失败，请检查数据", lastToast());
        ((EditText) a.findViewById(R.id.carEt)).setText("京A12345");
        ((CheckBox) a.findViewById(R.id.cb)).setChecked(true);
        type(a, "Q300000001-x-1");
        assertEquals("条码号格式不正确", lastToast());
        type(a, "Q300000001-2-1");
        assertEquals("Q300000001 总数量：2 已扫描：1 未扫描：1", group(a, 0));
        // A plain file at the folder's path makes the save fail.
        assertTrue(new File("storage/sdcard1/入库信息").createNewFile()); // a file where the folder belongs
        a.findViewById(R.id.button2).performClick();
        assertEquals("保存失败，请检查存储卡", lastToast());
    }

    @Test
    public void inboundLabelsAreGroupedAndSavedToFile() throws Exception {
        OffScanActivity a = openScan(0);
        assertEquals("入库扫描(1)", text(a, R.id.topbar_title));
        type(a, "Q100000001-3-1");
        type(a, "Q100000001-3-2");
        a.findViewById(R.id.barcodeEt).requestFocus();
        // A broadcast scan is added like a typed one while the barcode field has focus.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lanrarel.broadcast").putExtra("scannerdata", "Q200000001-5-1"));
        shadowOf(Looper.getMainLooper()).idle();
        type(a, "Q200000001-5-2");
        assertEquals("Q100000001 总数量：3 已扫描：2 未扫描：1", group(a, 0));
        assertEquals("Q200000001 总数量：5 已扫描：2 未扫描：3", group(a, 1));
        type(a, "Q100000001-3-1");
        assertEquals("扫描重复", lastToast());
        type(a, "Q100000001-3");
        assertEquals("条码号格式不正确", lastToast());

        // Removes Q100000001-3-1, so that group drops to one scanned. A second removal empties the
        // group, and Q200000001 moves to position 0.
        deleteFirstEntry(a);
        assertEquals("Q100000001 总数量：3 已扫描：1 未扫描：2", group(a, 0));
        assertEquals("Q200000001 总数量：5 已扫描：2 未扫描：3", group(a, 1));
        type(a, "Q200000001-5-1");
        assertEquals("扫描重复", lastToast());
        deleteFirstEntry(a);
        assertEquals("Q200000001 总数量：5 已扫描：2 未扫描：3", group(a, 0));

        a.findViewById(R.id.button2).performClick();
        assertEquals("操作完成！", lastToast());
        File[] files = saved("入库信息");
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("京A12345一号仓"));
        // Each line traced: user id and name, label, direction 0 for inbound, prefix, plate,
        // carrier id 2, total 5, index, warehouse 11, carrier name. Only the Q200000001 labels
        // remain after the two deletions.
        assertEquals("100001,张三,Q200000001-5-1,0,Q200000001,京A12345,2,5,1,11,远通快运;\n"
                + "100001,张三,Q200000001-5-2,0,Q200000001,京A12345,2,5,2,11,远通快运;\n",
                new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Unlike the pickup screen, no confirmation dialog is shown here; idling lets the removal
     * finish.
     */
    private static void deleteFirstEntry(OffScanActivity a) {
        ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.lvInfo);
        lv.getExpandableListAdapter().getChildView(0, 0, false, null, lv).findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outboundWithoutCarrierGoesToItsOwnFolder() throws Exception {
        OffScanActivity a = openScan(1);
        ((EditText) a.findViewById(R.id.carrierEt)).setText("无名物流");
        type(a, "Q300000001-2-1");
        assertEquals("请输入承运商", lastToast());
        ((CheckBox) a.findViewById(R.id.cb)).setChecked(true);
        type(a, "Q300000001-2-1");
        // The same prefix with a different total (4 against 2) is refused.
        type(a, "Q300000001-4-2");
        assertEquals("Q条码重复", lastToast());
        a.findViewById(R.id.button2).performClick();
        assertEquals(0, saved("入库信息").length);
        // Without a carrier, the id is written as -1 and the name as empty, and direction 1 marks
        // outbound.
        assertEquals("100001,张三,Q300000001-2-1,1,Q300000001,京A12345,-1,2,1,11,;\n",
                new String(Files.readAllBytes(saved("出库信息")[0].toPath()), StandardCharsets.UTF_8));
    }
}
