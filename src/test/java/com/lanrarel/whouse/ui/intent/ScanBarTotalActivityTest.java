/*
 * Tests the barcode collecting screen opened from menu tile 4. Scanner broadcasts add distinct
 * codes to a list. Submit asks for a customer name and sends the codes with that name to the
 * server, then empties the list. A second test checks that destroying the screen unregisters its
 * scanner receiver. The scan helper idles the main looper after each broadcast, so the receiver
 * has run before anything is asserted.
 */
package com.lanrarel.whouse.ui.intent;

import static com.lanrarel.whouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lanrarel.whouse.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScanBarTotalActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Delivers a code as the com.lanrarel.broadcast intent with a scannerdata extra. The screen
     * listens for this broadcast.
     */
    private void scan(String code) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lanrarel.broadcast").putExtra("scannerdata", code));
        // Broadcasts are handled on the main looper, so idling it lets the receiver run before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void collectedCodesAreSubmittedWithCustomer() throws Exception {
        PrimaryMenuActivity menu = Robolectric.buildActivity(PrimaryMenuActivity.class).setup().get();
        ((GridView) menu.findViewById(R.id.driver_gridview)).performItemClick(null, 4, 4);
        ScanBarTotalActivity a = start(ScanBarTotalActivity.class, nextStarted(menu));
        a.findViewById(R.id.submit).performClick();
        // Submitting an empty list is refused before any dialog appears.
        assertEquals("请先扫描条码，再提交", lastToast());
        scan("6901234567890\n");
        scan("6901234567891");
        scan("6901234567890");
        // The trailing newline of the first scan is dropped, so the third scan matches it and is
        // refused. That leaves 2 rows from 3 scans.
        assertEquals("该条码已扫描，请查看", lastToast());
        assertEquals(2, ((ListView) a.findViewById(R.id.lvInfo)).getAdapter().getCount());

        a.findViewById(R.id.submit).performClick();
        // Confirming with an empty name gives a toast and does not submit.
        clickButton(dialogWith("请输入客户名称:"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入客户名称", lastToast());
        a.findViewById(R.id.submit).performClick();
        AlertDialog ask = (AlertDialog) dialogWith("请输入客户名称:");
        ((EditText) ask.findViewById(R.id.editText1)).setText("客户甲");
        clickButton(ask, AlertDialog.BUTTON_POSITIVE);
        // The toast reports 2 codes sent now and 2 in total.
        waitForToast("提交成功2条，累计2条");
        assertEquals(0, ((ListView) a.findViewById(R.id.lvInfo)).getAdapter().getCount());
        // Entry 1 of the server's collected list is the second code, sent with the typed customer
        // name.
        assertEquals("客户甲", server.data.getJSONArray("collected").getJSONObject(1).getString("Customer"));
        assertEquals("6901234567891", server.data.getJSONArray("collected").getJSONObject(1).getString("BarCode"));
    }

    @Test
    public void closedScreenNoLongerReceivesScans() {
        // Gives every MediaPlayer data source empty media info, so the screen's player set-up
        // works under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Runs the full lifecycle through destroy. After that, no receiver may remain registered
        // for the scanner action.
        Robolectric.buildActivity(ScanBarTotalActivity.class).setup().pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.lanrarel.broadcast")).isEmpty());
    }
}
