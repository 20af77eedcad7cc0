/*
 * Robolectric unit tests that drive AppP2PApiPlugin through its client_* methods and check both
 * the JSON each call answers and the events it raises. Before each test a recorder is subscribed
 * to the state, command and release events, and each fired event appends its name to events and
 * its payload map to data. The helpers build a client handle string, and connected also clears the
 * records so a test sees only what follows the connect. The expected numbers match the in-memory
 * JNIApi class: connect reports state 3, a drop reports 0, and CGI commands are numbered from 1
 * for each client.
 */
package com.dralenex.app_p2p_api;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppP2PApiPluginTest {
    /**
     * Event names the plugin's on and off accept, one for each of the three listener kinds.
     */
    private static final String STATE = "vsdk_video_p2p_state_listener";
    private static final String COMMAND = "vsdk_video_p2p_command_listener";
    private static final String RELEASE = "vsdk_video_p2p_release_listener";

    private final AppP2PApiPlugin plugin = new AppP2PApiPlugin();
    /**
     * Kept in step with data: entry i here names the event whose payload map is entry i there.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Map<?, ?>> data = new ArrayList<>();

    /**
     * Runs before every test, so each test starts with all three events routed to a fresh
     * recorder.
     */
    @Before
    public void subscribe() {
        for (String event : Arrays.asList(STATE, COMMAND, RELEASE)) plugin.on(event, recorder(event));
    }

    private UniJSCallback recorder(String event) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object d) {
                // Failing here catches an event delivered with the one-shot invoke, after which
                // the JavaScript side would drop the callback and miss later events.
                throw new AssertionError("an event callback must be kept alive");
            }

            @Override
            public void invokeAndKeepAlive(Object d) {
                events.add(event);
                data.add((Map<?, ?>) d);
            }
        };
    }

    /**
     * Every plugin answer carries a result flag and a msg text, and both are compared exactly.
     */
    private static void assertResult(Object result, String msg, JSONObject response) {
        assertEquals(result, response.get("result"));
        assertEquals(msg, response.get("msg"));
    }

    /**
     * The handle comes back as a decimal string, and every other client_* call takes it in that
     * form.
     */
    private String created() {
        return plugin.client_create("CAM-1").getString("clientPtr");
    }

    /**
     * Connects with type 5, which client_check_mode later reports back as the mode, then forgets
     * the connect's state event.
     */
    private String connected() {
        String ptr = created();
        plugin.client_connect(ptr, 5, "lan");
        events.clear();
        data.clear();
        return ptr;
    }

    @Test
    public void onReplacesTheCallbackAndOffDropsIt() {
        String ptr = created();
        List<Object> second = new ArrayList<>();
        plugin.on(STATE, new UniJSCallback() {
            @Override
            public void invoke(Object d) {
            }

            @Override
            public void invokeAndKeepAlive(Object d) {
                second.add(d);
            }
        });
        // The second callback has replaced the recorder for STATE, so it gets the one connect
        // event and events stays empty.
        plugin.client_connect(ptr, 1, "lan");
        assertEquals(1, second.size());
        assertTrue(events.isEmpty());
        plugin.off(STATE);
        plugin.client_disconnect(ptr);
        // After off, the state event from disconnect reaches no callback, so the count stays at 1.
        assertEquals(1, second.size());
    }

    @Test
    public void createReturnsTheHandleAsADecimalString() {
        JSONObject response = plugin.client_create("CAM-1");
        assertResult(true, "操作成功", response);
        // Throws NumberFormatException, and so fails the test, unless clientPtr is a plain decimal
        // long.
        Long.parseLong(response.getString("clientPtr"));
    }

    @Test
    public void changeId() {
        assertResult(true, "操作成功", plugin.client_change_id(created(), "CAM-2"));
        // An empty new device id is refused with a failure answer rather than an exception
        // message.
        assertResult(false, "操作失败", plugin.client_change_id(created(), ""));
    }

    @Test
    public void connectAnswersStateThreeAndRaisesTheStateEvent() {
        String ptr = created();
        JSONObject response = plugin.client_connect(ptr, 5, "lan");
        assertResult(true, "操作成功", response);
        assertEquals(3, response.get("state"));
        assertEquals(Arrays.asList(STATE), events);
        assertEquals(3, data.get(0).get("state"));
        assertEquals(ptr, data.get(0).get("clientPtr"));
    }

    @Test
    public void login() {
        assertResult(true, "操作成功", plugin.client_login(connected(), "admin", "pwd"));
    }

    @Test
    public void writeCgiRaisesTheCommandEvent() {
        String ptr = connected();
        // Login comes first because a CGI write on a client that is not logged in is answered with
        // failure.
        plugin.client_login(ptr, "admin", "pwd");
        assertResult(true, "操作成功", plugin.client_write_cgi(ptr, "get_status.cgi?", 5));
        plugin.client_write_cgi(ptr, "snapshot.cgi?", 5);
        assertEquals(Arrays.asList(COMMAND, COMMAND), events);
        assertEquals("get_status.cgi?", data.get(0).get("data"));
        assertEquals(ptr, data.get(0).get("clientPtr"));
        // The cmd is a counter for each client, raised before each CGI write, so the first write
        // gives 1 and the second gives 2.
        assertEquals(2, data.get(1).get("cmd"));
    }

    @Test
    public void checkModeGivesTheConnectType() {
        JSONObject response = plugin.client_check_mode(connected());
        assertEquals(true, response.get("result"));
        assertEquals(5, response.get("mode"));
    }

    @Test
    public void writeAndCheckBuffer() {
        String ptr = connected();
        // Five bytes are given with a length of 3, so min(3, 5) = 3 bytes count as written, and
        // the answer's state holds that count.
        JSONObject response = plugin.client_write(ptr, 1, "hello".getBytes(StandardCharsets.UTF_8), 3);
        assertResult(true, "操作成功", response);
        assertEquals(3, response.get("state"));
        response = plugin.client_check_buffer(ptr, 1);
        assertEquals(1, response.get("result"));
        assertEquals(3, response.get("writeLen"));
        // Nothing is ever read back, so readLen stays 0.
        assertEquals(0, response.get("readLen"));
        // Channel 2 was never written, so its count defaults to 0.
        assertEquals(0, plugin.client_check_buffer(ptr, 2).get("writeLen"));
    }

    @Test
    public void connectBreakAndDisconnectRaiseStateZero() {
        String ptr = connected();
        assertResult(true, "操作成功", plugin.client_connect_break(ptr));
        plugin.client_connect(ptr, 5, "lan");
        assertResult(true, "操作成功", plugin.client_disconnect(ptr));
        // The first disconnect left the client unconnected, so a second one answers failure,
        // though it still raises a state event.
        assertResult(false, "操作失败", plugin.client_disconnect(ptr));
        // The recorded events are break (0), reconnect (3), disconnect (0) and the repeated
        // disconnect (0), so indices 0 and 2 are the two drops tested.
        assertEquals(0, data.get(0).get("state"));
        assertEquals(0, data.get(2).get("state"));
    }

    @Test
    public void destroyRaisesTheReleaseEvent() {
        String ptr = created();
        assertResult(true, "销毁成功", plugin.client_destroy(ptr));
        assertEquals(Arrays.asList(RELEASE), events);
        assertEquals(ptr, data.get(0).get("clientPtr"));
    }

    @Test
    public void aMalformedClientPtrIsAFormatError() {
        // Not parseable as a long, so each method below must answer the format error before it
        // touches any client.
        String bad = "12ab";
        for (JSONObject response : Arrays.asList(plugin.client_change_id(bad, "CAM-2"),
                plugin.client_connect(bad, 5, "lan"), plugin.client_login(bad, "admin", "pwd"),
                plugin.client_write_cgi(bad, "get_status.cgi?", 5), plugin.client_check_mode(bad),
                plugin.client_check_buffer(bad, 1), plugin.client_write(bad, 1, new byte[1], 1),
                plugin.client_connect_break(bad), plugin.client_disconnect(bad), plugin.client_destroy(bad))) {
            assertResult(false, "客户端id格式错误", response);
        }
    }

    @Test
    public void aReleasedHandleIsAnOperationException() {
        String ptr = created();
        plugin.client_destroy(ptr);
        // Once destroyed, the handle is unknown, and login and destroy are both expected to answer
        // the operation-exception message.
        assertResult(false, "客户端操作异常", plugin.client_login(ptr, "admin", "pwd"));
        assertResult(false, "客户端操作异常", plugin.client_destroy(ptr));
        // For the same released handle, client_connect_break is expected to answer with a
        // different message from the other calls.
        assertResult(false, "客户端id错误", plugin.client_connect_break(ptr));
    }

    @Test
    public void callsBeforeConnectFail() {
        String ptr = created();
        // Before any connect, login leaves the client logged out, and so the following CGI write
        // also fails.
        assertResult(false, "操作失败", plugin.client_login(ptr, "admin", "pwd"));
        assertResult(false, "操作失败", plugin.client_write_cgi(ptr, "get_status.cgi?", 5));
        // An unconnected client yields no mode, which is expected to surface as the
        // invalid-state-response message.
        assertResult(false, "无效的状态响应", plugin.client_check_mode(ptr));
        assertEquals(false, plugin.client_check_buffer(ptr, 1).get("result"));
        // No call above connected or destroyed anything, so not one event was raised.
        assertTrue(events.isEmpty());
    }

    @Test
    public void createRefusesAnEmptyDeviceId() {
        // An empty device id cannot create a client, and the plugin is expected to turn this into
        // a failure answer.
        assertResult(false, "创建设备错误", plugin.client_create(""));
    }

    @Test
    public void nullCommandBytesFallBackToTheRawPayload() {
        // Feeds the listener directly with handle 9, which was never created, and null bytes, so
        // the payload cannot be turned into text.
        plugin.commandListener(9L, null, 4);
        assertEquals(Arrays.asList(COMMAND), events);
        assertEquals(4, data.get(0).get("cmd"));
        assertNull(data.get(0).get("data"));
        // Here clientPtr is expected to be the long 9L itself, whereas the events above carried
        // the handle string.
        assertEquals(9L, data.get(0).get("clientPtr"));
        assertEquals("转义期间出错", data.get(0).get("msg"));
    }
}
