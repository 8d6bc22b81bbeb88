/*
 * Drives the login screen under Robolectric against the server object returned by startServer,
 * whose `data` JSON some tests edit to shape its replies. It covers the empty-field checks and an
 * online login that stores the user name and two warehouse lists in MySharedPreference and then
 * opens PrimaryMenuActivity. It also covers the refused-password and no-network messages, the
 * carrier download and version check that run as soon as the screen starts, the exit button, and
 * an offline account that reads WareHouse.xml from the cache folder. Each test starts with a new
 * server and an emptied storage folder. Results that need the server are polled with waitFor,
 * while validation results are asserted right after the click.
 */
package com.lanrarel.whouse.ui;

import static com.lanrarel.whouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.ui.intent.PrimaryMenuActivity;
import com.lanrarel.whouse.ui.offline.OffPrimaryMenuActivity;
import com.lanrarel.whouse.util.BaseApp;
import com.lanrarel.whouse.util.SQLUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Robolectric lets activities, toasts, dialogs and shared preferences run inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class UiLoginActivityTest {
    /**
     * A new server is started for every test, so edits to `server.data`, such as the version bump,
     * do not reach later tests.
     */
    private StandInServer server;
    /**
     * The offline login reads WareHouse.xml from this folder. It lies under storage, which is
     * deleted before and after each test.
     */
    private final File cache = new File("storage/sdcard1/bubu100/CacheTable");

    @Before
    public void setUp() throws Exception {
        // Deletes storage before the server starts, so the offline test first sees no warehouse
        // file and gets the import-first message.
        deleteTree(new File("storage"));
        server = startServer();
    }

    @After
    public void tearDown() {
        // The server is stopped before the files are removed, and storage is deleted again so
        // nothing written during the test is left for later tests.
        server.stop();
        deleteTree(new File("storage"));
    }

    /**
     * Builds the activity through create, start and resume, types both fields and taps button2,
     * the login button. Only the synchronous part of that click has run when this returns.
     */
    private UiLoginActivity login(String account, String password) {
        UiLoginActivity a = Robolectric.buildActivity(UiLoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.userName)).setText(account);
        ((EditText) a.findViewById(R.id.userPwd)).setText(password);
        a.findViewById(R.id.button2).performClick();
        return a;
    }

    @Test
    public void startShowsVersionAndChecksEmptyFields() {
        // With both fields empty, the account check is reached first and its toast is asserted.
        UiLoginActivity a = login("", "");
        // The application must be BaseApp, and BaseApp.getInstance must return that same object.
        assertTrue(a.getApplication() instanceof BaseApp);
        assertSame(a.getApplication(), BaseApp.getInstance());
        // The version label is set when the screen is created, so it can be read straight after
        // setup.
        assertEquals("当前版本：1.1.2", text(a, R.id.vision));
        assertEquals("请输入账号", lastToast());
        ((EditText) a.findViewById(R.id.userName)).setText("100001");
        a.findViewById(R.id.button2).performClick();
        assertEquals("请输入密码", lastToast());
    }

    @Test
    public void onlineLoginSavesUserAndOpensMenu() {
        UiLoginActivity a = login("100001", "abc123");
        // The online login finishes asynchronously, so the test polls until a start request has
        // been recorded.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(PrimaryMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        MySharedPreference msp = new MySharedPreference(a);
        assertEquals("张三", msp.find("UserName"));
        // msp.get returns a String array. For this account the server's reply fills wareID1 with
        // 11 and 13 and wareName2 with one name.
        assertEquals(Arrays.asList("11", "13"), Arrays.asList(msp.get("wareID1")));
        assertEquals(Arrays.asList("二号仓"), Arrays.asList(msp.get("wareName2")));
    }

    @Test
    public void accountWithoutWarehousesStillOpensMenu() {
        UiLoginActivity a = login("100002", "pass");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The menu is started from the exact intent the login screen sent.
        PrimaryMenuActivity menu = start(PrimaryMenuActivity.class, nextStarted(a));
        // An account with no warehouses must still store an array, because `.length` is read
        // directly and a null would throw.
        assertEquals(0, new MySharedPreference(menu).get("wareID1").length);
        assertEquals("菜单选项", text(menu, R.id.topbar_title));
    }

    @Test
    public void badPasswordShowsServerRemark() {
        UiLoginActivity a = login("100001", "wrong");
        // The refusal text comes from the server's reply and can arrive late, so the test waits
        // for that toast.
        waitForToast("账号或密码错误");
        // A null result proves that the failed login opened no screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void noNetworkIsReported() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the connectivity check fail before any request is
        // sent, so the toast exists as soon as the click returns.
        shadowOf(cm).setActiveNetworkInfo(null);
        login("100001", "abc123");
        assertEquals("请检查网络", lastToast());
    }

    @Test
    public void firstStartDownloadsCarriers() {
        // Only the activity is built, with no login, because the carrier download runs on
        // start-up.
        UiLoginActivity a = Robolectric.buildActivity(UiLoginActivity.class).setup().get();
        waitFor(() -> new SQLUtil(a).isExist("Carrier"));
        // The table can exist before its rows are written, so the count is polled until it matches
        // the two carriers in server.data.
        waitFor(() -> count(a, "select count(*) from Carrier") == 2);
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // The first version entry is given Version 13 so the server reports a newer build than the
        // one running, and the update dialog appears.
        server.data.getJSONArray("versions").getJSONObject(0).put("Version", "13");
        UiLoginActivity a = Robolectric.buildActivity(UiLoginActivity.class).setup().get();
        waitFor(() -> dialogWith("立即更新") != null);
        // The positive button starts the download.
        clickButton(dialogWith("立即更新"), AlertDialog.BUTTON_POSITIVE);
        // The wait checks for ACTION_VIEW, so another recorded start request cannot end it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(a).peekNextStartedActivity().getAction()));
        Intent install = nextStarted(a);
        // The installer intent must carry the Android package MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The downloaded file must match stubs/whouse-update.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/whouse-update.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void sameVersionShowsNoDialog() {
        Robolectric.buildActivity(UiLoginActivity.class).setup().get();
        // When the versions are equal, the toast reports the build as current and no update dialog
        // is created.
        waitForToast("已经是最新版本");
        assertNull(dialogWith("立即更新"));
    }

    @Test
    public void exitFinishesActivitiesAndEndsProcess() {
        UiLoginActivity a = Robolectric.buildActivity(UiLoginActivity.class).setup().get();
        // System.exit would end the JVM that runs the tests. This manager records the exit code
        // and throws instead. Its empty checkPermission lets every other check pass, including
        // putting the old manager back.
        SecurityManager old = System.getSecurityManager();
        int[] status = { -1 };
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            // button1 is the exit button. Its click should end in checkExit.
            a.findViewById(R.id.button1).performClick();
            // This line runs only if the click returned without trying to exit.
            fail("the process should end");
        } catch (SecurityException expected) {
        } finally {
            // The old manager is restored in finally, so later tests run without the recording
            // one.
            System.setSecurityManager(old);
        }
        // Status 0 and a finishing activity show that the screen was finished and a normal exit
        // was requested.
        assertEquals(0, status[0]);
        assertTrue(a.isFinishing());
    }

    @Test
    public void offlineLoginReadsWarehousesFromSdCard() throws Exception {
        // Account 110000 with password 123 takes the offline path. With no WareHouse.xml in the
        // cache folder, it is refused at once.
        UiLoginActivity a = login("110000", "123");
        assertEquals("请先导入仓库数据", lastToast());
        // Putting the stub file in place lets the same screen retry without being rebuilt.
        Files.copy(new File("stubs/WareHouse.xml").toPath(), new File(cache, "WareHouse.xml").toPath());
        a.findViewById(R.id.button2).performClick();
        waitFor(() -> dialogWith("请选择仓库") != null);
        AlertDialog picker = (AlertDialog) dialogWith("请选择仓库");
        // Item 1 of the picker must be the second warehouse from the file.
        assertEquals("二号仓", picker.getListView().getAdapter().getItem(1).toString());
        // Choosing item 1 opens the offline menu and saves that warehouse's ID, 12, as WareID.
        shadowOf(picker).clickOnItem(1);
        assertEquals(OffPrimaryMenuActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals("12", new MySharedPreference(a).find("WareID"));
        ((EditText) a.findViewById(R.id.userPwd)).setText("1234");
        a.findViewById(R.id.button2).performClick();
        assertEquals("请输入正确密码", lastToast());
    }
}
