package com.lanrarel.whouse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.sql.DBHelper;
import com.lanrarel.whouse.ui.UiLoginActivity;
import com.lanrarel.whouse.util.SQLUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Shared steps of the tests: the stand-in server, waiting for replies, toasts and dialogs. */
public class TestSupport {

    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer(StandInServer.loadData(new File("stubs/server-data.json")),
                new File("stubs"));
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds; the app's requests run on real threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /** Text of the latest toast, whether a plain one or ToastCommon's own view. */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View v = toast.getView();
        if (v != null && v.findViewById(R.id.textView1) != null) {
            return ((TextView) v.findViewById(R.id.textView1)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(lastToast()));
    }

    /** The newest showing dialog that holds a title, message or button with this text. */
    public static Dialog dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            ArrayList<View> found = new ArrayList<>();
            shown.get(i).getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (shown.get(i).isShowing() && !found.isEmpty()) {
                return shown.get(i);
            }
        }
        return null;
    }

    public static void clickButton(Dialog d, int which) {
        Button b = ((AlertDialog) d).getButton(which);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen; Robolectric's MediaPlayer is told that the scan screens' R.raw.beep is playable. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The login screen's first start fills the Carrier table from the server, as on a new install. */
    public static void downloadCarriers() {
        UiLoginActivity login = Robolectric.buildActivity(UiLoginActivity.class).setup().get();
        waitFor(() -> new SQLUtil(login).isExist("Carrier"));
    }

    /** What login and the warehouse picker leave in the preferences. */
    public static MySharedPreference loggedIn(String wareID, String wareName) {
        MySharedPreference msp = new MySharedPreference(RuntimeEnvironment.getApplication());
        msp.save("Account", "100001");
        msp.save("UserName", "张三");
        msp.save("WareID", wareID);
        msp.save("WareName", wareName);
        msp.set("Items", new String[] { "一号仓", "二号仓" });
        msp.set("Items1", new String[] { "11", "12" });
        return msp;
    }

    public static long count(Context context, String sql) {
        return DatabaseUtils.longForQuery(new DBHelper(context).getReadableDatabase(), sql, null);
    }

    public static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
