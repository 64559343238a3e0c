/*
 * Robolectric tests that run the agent against an HTTP server on a free local port and check what
 * it sends, stores and reports. setUp points CoreManager's host URL at that server, records every
 * analytics call in events, counts finish notifications and starts the agent. Each test sets the
 * reply fields before calling attribute. The server keeps each request body and its appid, pid and
 * channel headers, and it answers with the Base64 of reply under replyCode. Storage checks read
 * the same preferences file that MMKVUtils writes.
 */
package com.brilavan.track.self_attribution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.brilavan.core.common.router.ManagerService;
import com.brilavan.core.common.router.service.TjManagerService;
import com.brilavan.core.common.task.TaskManager;
import com.brilavan.core.common.utils.Base64Util;
import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.common.utils.StringConfig;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.track.TrackUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the agent as the app joins it, against an attribution server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfAttributionAgentTest {
    private HttpServer server;
    /**
     * Status and plain-text body for the server's next answer. The field is volatile because the
     * server's handler thread reads it while the test thread sets it.
     */
    private volatile int replyCode = 200;
    private volatile String reply = "";
    /**
     * Written from the server's handler thread, hence copy-on-write lists.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> headers = new CopyOnWriteArrayList<>();
    /**
     * A plain list, filled by the analytics implementation set in setUp. Tests read it only after
     * attribute has waited on latches, whose countDown and await order the writes before the
     * reads.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * finished counts every notification, so a test can check there was exactly one. The latch
     * only signals that the first one has come.
     */
    private final AtomicInteger finished = new AtomicInteger();
    private final CountDownLatch finish = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the host URL. A
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/r/query/channel/ttmix", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            headers.add(exchange.getRequestHeaders().getFirst("appid") + "/" + exchange.getRequestHeaders().getFirst("pid")
                    + "/" + exchange.getRequestHeaders().getFirst("channel"));
            byte[] body = Base64Util.encode(reply).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body. An empty reply encodes to empty
            // text, so emptyReplyIsNotified gets a 200 with no content.
            exchange.sendResponseHeaders(replyCode, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        Application app = RuntimeEnvironment.getApplication();
        // Fixes the Android id the agent should send; the first test checks it as androidid.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The host URL has no trailing slash, because Utils.getHostUrl appends the path exactly as
        // given.
        CoreManager.getInstance().init(app, "app1", "prj1", "ch1", "http://127.0.0.1:" + server.getAddress().getPort());
        // realTimeUpload records the bare name and event records eventId:data, so assertions can
        // tell the two calls apart, as in "sdk_self_attribution:500".
        ManagerService.TjManagerServiceImp = new TjManagerService() {
            @Override
            public void realTimeUpload(String eventName, HashMap<String, Object> params) {
                events.add(eventName);
            }

            @Override
            public void event(Context context, String eventId, HashMap<String, String> params) {
                events.add(eventId + ":" + params.get("data"));
            }
        };
        // Registered before init; it counts down the latch that attribute waits on.
        SelfAttributionAgent.setSelfAttributionResultListener(() -> {
            finished.incrementAndGet();
            finish.countDown();
        });
        // init must succeed here, so every test starts with a started agent.
        assertTrue(new SelfAttributionAgent().init(app));
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once. The static service and listener are cleared so that
        // the next test cannot reach this test's lists.
        server.stop(0);
        ManagerService.TjManagerServiceImp = null;
        SelfAttributionAgent.setSelfAttributionResultListener(null);
    }

    /** Hands on an init success and waits until the agent's request task has ended. */
    private void attribute() throws Exception {
        TrackUtils.getInstance().onActiveKeyBehaviorInitSuccess("");
        assertTrue(finish.await(10, TimeUnit.SECONDS));
        // onFinish can arrive before the task that called it has stored its last values. A no-op
        // queued on the same single-thread executor runs only after that task ends, so waiting for
        // it waits for the stores.
        CountDownLatch idle = new CountDownLatch(1);
        TaskManager.getInstance().runProxy(idle::countDown);
        assertTrue(idle.await(10, TimeUnit.SECONDS));
    }

    /**
     * Read directly rather than through MMKVUtils, so tests can read strings and also check that a
     * key is absent.
     */
    private static SharedPreferences stored() {
        return CoreManager.getInstance().getContext().getSharedPreferences("mmkv.default", Context.MODE_PRIVATE);
    }

    /**
     * msg is itself a JSON object serialised to a string, so the reply nests one JSON text inside
     * another. The value under campaginId is the one expected later as buy_campaign_id.
     */
    private static String matched(String groupId, String planId) throws Exception {
        JSONObject msg = new JSONObject().put("campaginId", "c9").put("channel", "video").put("groupid", groupId).put("planid", planId);
        return new JSONObject().put("ret", 0).put("msg", msg.toString()).toString();
    }

    @Test
    public void attributionStoresTheMatchedChannel() throws Exception {
        reply = matched("2001", "3001");
        attribute();

        // Request bodies arrive as Base64 of a JSON object; pn is Robolectric's default package
        // name.
        JSONObject request = new JSONObject(Base64Util.decode(requests.get(0)));
        assertEquals("a1b2c3", request.getString("androidid"));
        assertEquals("org.robolectric.default", request.getString("pn"));
        assertEquals("Android", request.getString("os"));
        assertEquals("app1/prj1/ch1", headers.get(0));
        // A match is expected to store the group and plan ids, the value 1, the buy channel and
        // campaign, and the flag that alreadyAttributedNotifiesWithoutRequest shows prevents later
        // requests.
        assertEquals("2001", stored().getString(StringConfig.dn_group_id, null));
        assertEquals("3001", stored().getString(StringConfig.dn_plan_id, null));
        assertEquals(1, stored().getInt("track_active_self_attribution", 0));
        assertEquals("video", stored().getString("buy_channel", null));
        assertEquals("c9", stored().getString("buy_campaign_id", null));
        assertTrue(stored().getBoolean("SELF_ATTRIBUTION_GET_CHANNEL", false));
        // Exactly one event, and its data is the whole decoded reply.
        assertEquals(List.of("sdk_self_attribution:" + reply), events);
        assertEquals(1, finished.get());
    }

    @Test
    public void onlyIntegerGroupAndPlanIdsAreStored() throws Exception {
        // "-12" is an integer and is stored; "1.5" is not, so no plan id is written.
        reply = matched("-12", "1.5");
        attribute();

        assertEquals("-12", stored().getString(StringConfig.dn_group_id, null));
        assertNull(stored().getString(StringConfig.dn_plan_id, null));
    }

    @Test
    public void noMatchTriesSixTimesThenNotifiesOnce() throws Exception {
        // With ret 1 no try matches. Six requests and six events but only one onFinish show that
        // the retries happen inside a single run.
        reply = "{\"ret\":1,\"msg\":\"\"}";
        attribute();

        assertEquals(6, requests.size());
        assertEquals(6, events.size());
        assertEquals(1, finished.get());
        assertFalse(stored().getBoolean("SELF_ATTRIBUTION_GET_CHANNEL", false));
        assertFalse(stored().contains("buy_channel"));
    }

    @Test
    public void serverErrorIsReportedAndNotified() throws Exception {
        // A 500 is expected to end the run after the first request, with the status code as the
        // event data.
        replyCode = 500;
        attribute();

        assertEquals(1, requests.size());
        assertEquals(List.of("sdk_self_attribution:500"), events);
        assertEquals(1, finished.get());
    }

    @Test
    public void unreachableServerIsReportedAndNotified() throws Exception {
        // Stopping the server before the init success makes the POST fail to connect. The event is
        // then expected to carry 0 as its data.
        server.stop(0);
        attribute();

        assertEquals(List.of("sdk_self_attribution:0"), events);
        assertEquals(1, finished.get());
    }

    @Test
    public void replyThatIsNotJsonIsNotified() throws Exception {
        // The answer still arrives Base64-encoded but decodes to text that is not JSON. Nothing is
        // stored, and the run still finishes exactly once.
        reply = "not json";
        attribute();

        assertEquals(1, requests.size());
        assertEquals(1, finished.get());
        assertFalse(stored().getBoolean("SELF_ATTRIBUTION_GET_CHANNEL", false));
    }

    @Test
    public void emptyReplyIsNotified() throws Exception {
        // reply stays empty, so the server answers 200 with no body, and the event data is then
        // the empty string.
        attribute();

        assertEquals(1, requests.size());
        assertEquals(List.of("sdk_self_attribution:"), events);
        assertFalse(stored().getBoolean("SELF_ATTRIBUTION_GET_CHANNEL", false));
    }

    @Test
    public void alreadyAttributedNotifiesWithoutRequest() throws Exception {
        // With the flag already stored, no request is expected, yet onFinish still comes once.
        MMKVUtils.putBoolean("SELF_ATTRIBUTION_GET_CHANNEL", true);
        attribute();

        assertTrue(requests.isEmpty());
        assertEquals(1, finished.get());
    }

    @Test
    public void callbacksOfThisModuleBecomeAttributionEvents() {
        // Reports go straight through TrackUtils on the test thread, with no server involved.
        // Every registered listener sees each report, and the five reports are expected to yield
        // exactly the three events below, in order, plus pay_back set to "1" in the extra info.
        TrackUtils trackUtils = TrackUtils.getInstance();
        trackUtils.onCallBackReport("self_attribution", "event_1");
        trackUtils.onCallBackReport("self_attribution", "launch");
        trackUtils.onCallBackReport("self_attribution", "LAUNCH");
        trackUtils.onCallBackReport("self_attribution", "signup");
        trackUtils.onCallBackReport("key_behavior", "pay");

        assertEquals(List.of("sdk_attribution_launch", "sdk_attribution_startup", "sdk_attribution_signup"), events);
        assertEquals("1", Utils.getExtraInfo().get("pay_back"));
    }

    @Test
    public void gzipRoundTripsAndRejectsCorruptInput() {
        // The Chinese characters make the text multi-byte, and 200 repeats give gzip something to
        // compress.
        String text = "归因 attribution ".repeat(200);
        byte[] packed = new SelfAttributionAgent().encodeData(text);

        assertArrayEquals(text.getBytes(), SelfAttributionAgent.unGZip(packed));
        // Bytes that are not gzip are expected to give null rather than an exception.
        assertNull(SelfAttributionAgent.unGZip("not gzip".getBytes()));
    }
}
