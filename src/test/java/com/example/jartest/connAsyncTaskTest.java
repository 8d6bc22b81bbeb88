/*
 * Runs connAsyncTask's loaders and getters under Robolectric against a local HttpServer whose
 * reply depends on the path: /gbk sends 成功 in GBK, /urlgbk sends GBK URL-encoded text, /echo
 * returns the request body, and any other path a bodyless 404. Every request body lands in
 * lastBody so tests can check what was posted. Loaders report by messaging handler, which sets
 * done[0], and waitFor idles the main looper until then. The last two tests use the server from
 * startServer and the app's GlobalConst URLs instead.
 */
package com.example.jartest;

import static com.lanrarel.whouse.TestSupport.startServer;
import static com.lanrarel.whouse.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrarel.whouse.util.GlobalConst;

import standin.StandInServer;

/** The library's loaders and getters against a local server that answers in the ways they decode, and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class connAsyncTaskTest {
    private HttpServer server;
    private String base;
    private String lastBody;
    private final connAsyncTask conn = new connAsyncTask(RuntimeEnvironment.getApplication());
    private final ArrayList<String> list = new ArrayList<>();
    /**
     * A one-element array so the handler lambda can set it; tests reset it before reusing handler.
     */
    private final boolean[] done = { false };
    /**
     * Posted to the main looper; any message counts as completion, so waitFor passes only after
     * the loader signals.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> done[0] = true);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the real one after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            lastBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            byte[] reply = path.equals("/gbk") ? "成功".getBytes("GBK")
                    : path.equals("/urlgbk") ? URLEncoder.encode("成功 ok", "GBK").getBytes(StandardCharsets.US_ASCII)
                    : path.equals("/echo") ? lastBody.getBytes(StandardCharsets.UTF_8) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            // An empty reply becomes 404 with length -1, which sends no body at all.
            ex.sendResponseHeaders(reply.length == 0 ? 404 : 200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void gettersPostTheJsonAndReadGbk() throws Exception {
        assertEquals("成功", conn.getStringObj(base + "/gbk", new JSONObject().put("a", 1)));
        assertEquals("{\"a\":1}", lastBody);
        assertEquals("成功", conn.getStringJarray(base + "/gbk", new JSONArray().put(2)));
        assertEquals("[2]", lastBody);
        // A 404 from an unknown path makes getStringObj return null.
        assertNull(conn.getStringObj(base + "/missing", new JSONObject()));
    }

    @Test
    public void loadListJarrayUrlDecodesGbk() {
        conn.loadListJarray(new ArrayList<>(Arrays.asList(base + "/urlgbk")), list, handler, new JSONArray().put("x"));
        waitFor(() -> done[0]);
        // The server sent URL-encoded GBK bytes, so the list entry shows the loader decoded both
        // layers.
        assertEquals(Arrays.asList("成功 ok"), list);
        assertEquals("[\"x\"]", lastBody);
    }

    @Test
    public void loadListStringPostsUtf8Text() {
        conn.loadListString(new ArrayList<>(Arrays.asList(base + "/echo")), list, handler, "入库 1");
        waitFor(() -> done[0]);
        assertEquals(Arrays.asList("入库 1"), list);
    }

    @Test
    public void getLoadersKeepOneReplyPerUrl() {
        // Two identical URLs still leave a single list entry.
        conn.loadList(new ArrayList<>(Arrays.asList(base + "/gbk", base + "/gbk")), list, handler);
        waitFor(() -> done[0]);
        assertEquals(1, list.size());
        done[0] = false;
        list.clear();
        conn.loadString(base + "/echo", list, handler);
        waitFor(() -> done[0]);
        // loadString sends no body, so /echo has nothing to return, answers 404, and the list gets
        // null.
        assertEquals(Arrays.asList((String) null), list);
    }

    @Test
    public void loadListGivesAFailedUrlNullNotThePreviousUrlsReply() throws Exception {
        StandInServer standIn = startServer();
        try {
            // The assertions expect the CarriorInfo request to come back null and CarrierInfo to
            // return the carrier list.
            conn.loadList(new ArrayList<>(Arrays.asList(GlobalConst.baseUrl + "CarriorInfo",
                    GlobalConst.baseUrl + "CarrierInfo")), list, handler);
            waitFor(() -> done[0]);
        } finally {
            standIn.stop();
        }
        assertEquals(2, list.size());
        assertTrue(list.contains(null));
        // Reads whichever index is not null, so the test does not assume which reply is stored
        // first.
        assertTrue(list.get(list.indexOf(null) == 0 ? 1 : 0).contains("顺达物流"));
    }

    @Test
    public void getStringObjReadsTheStandInsChineseReply() throws Exception {
        StandInServer standIn = startServer();
        try {
            JSONObject reply = new JSONObject(conn.getStringObj(GlobalConst.baseUrl + GlobalConst.carryUrl,
                    new JSONObject().put("Name", "")));
            assertEquals("顺达物流", reply.getJSONArray("dataInfo").getJSONObject(0).getString("carriersName"));
        } finally {
            standIn.stop();
        }
    }
}
