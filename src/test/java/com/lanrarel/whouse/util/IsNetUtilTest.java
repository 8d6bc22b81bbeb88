/*
 * Tests IsNetUtil against Robolectric's ConnectivityManager shadow. getNetType maps the active
 * network's type to WIFI_INT or NET_INT, and a missing network to NONET_INT, and isConnected
 * follows the same active network. getImageStream gives the body of a found download and null for
 * a missing one.
 */
package com.lanrarel.whouse.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.lanrarel.whouse.TestSupport;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IsNetUtilTest {

    @Test
    public void netTypeFollowsTheActiveNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(IsNetUtil.WIFI_INT, IsNetUtil.getNetType(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(IsNetUtil.NET_INT, IsNetUtil.getNetType(app));
        assertTrue(IsNetUtil.isConnected());
        // A null active network stands for no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(IsNetUtil.NONET_INT, IsNetUtil.getNetType(app));
        assertFalse(IsNetUtil.isConnected());
    }

    @Test
    public void imageStreamIsTheBodyOfAnOkReply() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave its ports bound
        // for later tests.
        StandInServer server = TestSupport.startServer();
        try (InputStream in = IsNetUtil.getImageStream("http://update.example:8012/download/whouse-update.apk")) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/whouse-update.apk").toPath()), in.readAllBytes());
            // The server's download handler answers 404 when the named file is absent, and
            // getImageStream gives null for that reply.
            assertNull(IsNetUtil.getImageStream("http://update.example:8012/download/none.png"));
        } finally {
            server.stop();
        }
    }
}
