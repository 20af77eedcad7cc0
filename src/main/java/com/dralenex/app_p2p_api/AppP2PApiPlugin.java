/*
 * Bridges a native P2P client library to uni-app JavaScript. Each exposed method turns a string
 * client handle into a long, calls the matching JNIApi function and returns a JSON object with a
 * result flag and a message. The constructor registers the instance with JNIApi for state, command
 * and release callbacks, and those callbacks are forwarded to JavaScript as named events. Events
 * reach the script only for names registered through on; the listeners live in a static map that
 * every instance shares.
 */
package com.dralenex.app_p2p_api;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.dralenex.JNIApi;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppP2PApiPlugin extends UniModule implements ClientStateListener, ClientCommandListener, ClientReleaseListener {
    /**
     * Log tag used by every message in this class; the constants below are the user-facing msg
     * texts shared by several methods.
     */
    private static final String TAG = "com.dralenex.app";
    private static final String MSG_CLIENT_OPERATION_EXCEPTION = "客户端操作异常";
    private static final String MSG_CLIENT_ID_FORMAT_ERROR = "客户端id格式错误";
    private static final String MSG_OPERATION_FAILED = "操作失败";
    private static final String MSG_OPERATION_SUCCESS = "操作成功";

    /**
     * Holds one callback per event name, so a second on call for the same name replaces the first.
     * The map is static and synchronized because the native callbacks may arrive on threads other
     * than the JS bridge thread that calls on and off.
     */
    private static final Map<String, UniJSCallback> eventListeners = Collections.synchronizedMap(new HashMap<>());

    /**
     * Each new instance passes itself to JNIApi for all three listener roles, so native callbacks
     * are routed to whichever instance was constructed most recently. The event map is shared,
     * though, so listeners registered through any instance still receive the events.
     */
    public AppP2PApiPlugin()
    {
        JNIApi.init(this, this, this);
    }

    /**
     * Runs off the UI thread. It registers or replaces the JS callback for an event name such as
     * vsdk_video_p2p_state_listener.
     */
    @UniJSMethod(uiThread = false)
    public void on(String event, UniJSCallback callback) {
        Log.d(TAG,"on： event = "+ event);
        Log.d(TAG,"on： callback = "+ callback);
        eventListeners.put(event, callback);
    }

    /**
     * After removal, emit finds no callback for this name and drops its events without error.
     */
    @UniJSMethod(uiThread = false)
    public void off(String event) {
        Log.d(TAG,"off： event = "+ event);
        eventListeners.remove(event);
    }

    /**
     * Looks up the callback for the event and calls invokeAndKeepAlive, which keeps the callback
     * usable for later events instead of firing it once. If no callback is registered, nothing
     * happens, and any exception thrown while invoking is swallowed so it never reaches the native
     * caller.
     */
    public void emit(String event, Map<String, Object> data) {
        UniJSCallback callback = eventListeners.get(event);
        if (callback != null) {
            try {
                callback.invokeAndKeepAlive(data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 回调上层：客户端已释放
     *
     * @param client 客户端id
     */
    @Override
    public void releaseListener(long client) {

        // The handle is sent as a decimal string because JavaScript numbers hold integers exactly
        // only up to 2^53, so a 64-bit native value could lose digits; parseClientPtr turns the
        // string back into a long. For example, 140234567890123456 arrives as
        // "140234567890123456".
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("clientPtr",String.valueOf(client));
            Log.d(TAG, "releaseListener");
            emit("vsdk_video_p2p_release_listener",map);
        } catch (Exception e) {
            // In the fallback the handle is put as a raw long next to an error message, and the
            // same event name is emitted again, so listeners must accept either form of clientPtr.
            Log.e(TAG, "Error in releaseListener", e);
            Map<String, Object> map = new HashMap<>();
            map.put("clientPtr",client);
            map.put("msg", "转义期间出错");
            Log.d(TAG, "releaseListener");
            emit("vsdk_video_p2p_release_listener",map);
        }

    }

    /**
     * Forwards a native command reply as an event carrying the command code, the payload decoded
     * as text, and the client handle.
     */
    @Override
    public void commandListener(long client, byte[] bytes, int cmd) {

        try {
            Map<String, Object> map = new HashMap<>();
            map.put("cmd",cmd);
            // The payload is decoded as UTF-8 first; the nested fallbacks retry with GBK and
            // finally send the raw bytes.
            map.put("data",new String(bytes,StandardCharsets.UTF_8));
            map.put("clientPtr",String.valueOf(client));
            Log.d(TAG, "commandListener");
            Log.d(TAG,map.toString());
            emit("vsdk_video_p2p_command_listener",map);
        } catch (Exception e) {
            Log.e(TAG, "Error in commandListener", e);

            // Reached only if the first attempt threw. A null bytes array makes both String
            // constructors throw, which leads to the last branch.
            try {
                Map<String, Object> map = new HashMap<>();
                map.put("cmd",cmd);
                map.put("data",new String(bytes,"gbk"));
                map.put("clientPtr",String.valueOf(client));
                Log.d(TAG, "commandListener");
                emit("vsdk_video_p2p_command_listener",map);
            } catch (Exception e1) {
                // Last resort: data is the undecoded byte array, or null, and clientPtr is a raw
                // long, with an error msg added so listeners can tell this case apart.
                Map<String, Object> map = new HashMap<>();
                map.put("cmd",cmd);
                map.put("data",bytes);
                map.put("clientPtr",client);
                map.put("msg", "转义期间出错");
                Log.d(TAG, "commandListener");
                emit("vsdk_video_p2p_command_listener",map);
            }
        }

    }

    /**
     * 回调上层：客户端连接状态已被修改
     *
     * @param client 客户端id
     * @param state  状态码
     */
    @Override
    public void stateListener(long client, int state) {

        // Forwards a native connection-state change as an event with the numeric state and the
        // handle as a string; the fallback below mirrors the one in releaseListener.
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("state",state);
            map.put("clientPtr",String.valueOf(client));
            Log.d(TAG, "stateListener");
            emit("vsdk_video_p2p_state_listener",map);
        } catch (Exception e) {
            Log.e(TAG, "Error in stateListener", e);

            Map<String, Object> map = new HashMap<>();
            map.put("state",state);
            map.put("clientPtr",client);
            map.put("msg", "转义期间出错");
            Log.d(TAG, "stateListener");
            emit("vsdk_video_p2p_state_listener",map);
        }

    }

    /**
     * 解析客户端id，失败时把错误写入result并返回null
     */
    private Long parseClientPtr(String clientStr, JSONObject result) {
        // Long.parseLong throws NumberFormatException for null, an empty string, non-digits or
        // values outside the long range such as "9223372036854775808", so all of these produce the
        // format-error response.
        try {
            return Long.parseLong(clientStr);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid clientPtr format: " + clientStr, e);
            result.put("result", false);
            result.put("msg", MSG_CLIENT_ID_FORMAT_ERROR);
            // Returning null signals callers to return the response at once, since it already
            // holds result=false and the message.
            return null;
        }
    }

    /****************************************** 虚拟设备 ***************************************
     *
     ******************************************************************************************/

    /**
     * 创建虚拟设备
     */
    @UniJSMethod(uiThread = false)
    public JSONObject client_create(String id) {
        JSONObject response = new JSONObject();
        try {
            // The second argument is passed as null. The returned long is the handle that every
            // other client_ method expects back as the clientPtr string.
            long clientId = JNIApi.create(id, null);
            Log.d(TAG, "创建设备虚拟id成功 client_create :[P2P] did:"+ id + " clientPtr:" + clientId + " success");
            response.put("result", true);
            response.put("msg", MSG_OPERATION_SUCCESS);
            response.put("clientPtr", String.valueOf(clientId));
        } catch (Exception e) {   //创建失败
            Log.e(TAG, "创建设备虚拟id失败", e);
            response.put("result", false);
            response.put("msg", "创建设备错误");
        }
        return response;
    }

    /**
     * 设置p2p连接端id
     */
    @UniJSMethod(uiThread = false)
    public JSONObject client_change_id(String clientIdStr, String id) {
        JSONObject response = new JSONObject();
        // Same guard used by every method below: a bad handle string yields the format-error
        // response without touching JNIApi.
        Long client = parseClientPtr(clientIdStr, response);
        if (client == null) return response;

        try {
            // The native boolean is passed through as result, and the message is chosen from it.
            boolean res = JNIApi.changeId(client, id);
            Log.d(TAG, "更改p2p连接端id成功 client_change_id :[P2P] clientPtr:"+ clientIdStr + " did:" + id + " result:" + res);
            response.put("result", res);
            response.put("msg", res ? MSG_OPERATION_SUCCESS : MSG_OPERATION_FAILED);
        } catch (Exception e) {
            Log.e(TAG, "发送指令失败", e);
            response.put("result", false);
            response.put("msg", MSG_CLIENT_OPERATION_EXCEPTION);
        }
        return response;
    }

    /**
     * 连接到设备，状态为3时视为成功
     *
     * @param clientIdStr p2p客户端唯一id
     * @param connectType 连接类型
     * @param mode        连接模式
     */
    @UniJSMethod(uiThread = false)
    public JSONObject client_connect(String clientIdStr, int connectType, String mode) {
        JSONObject response = new JSONObject();
        Long client = parseClientPtr(clientIdStr, response);
        if (client == null) return response;

        try {
            // Only a returned state of exactly 3 sets result to true. For any other state, for
            // example 1, result is false, but the raw state is still put on the response so the
            // caller can inspect it.
            int state = JNIApi.connect(client, connectType, mode);
            Log.d(TAG, "连接设备成功 client_connect :[P2P] clientPtr:"+ clientIdStr + " connectType: " + connectType + " state: " + state);
            if (state == 3) {
                response.put("result", true);
                response.put("msg", MSG_OPERATION_SUCCESS);
            } else {
                response.put("result", false);
                response.put("msg", MSG_OPERATION_FAILED);
            }
            response.put("state", state);
        } catch (Exception e) {
            Log.e(TAG, "连接设备失败", e);
            response.put("result", false);
            response.put("msg", MSG_CLIENT_OPERATION_EXCEPTION);
        }
        return response;
    }

    /**
     * 发送cgi指令
     *
     * @param clientIdStr p2p客户端唯一id
     * @param cmd         指令
     * @param timeout     超时
     */
    @UniJSMethod(uiThread = false)
    public JSONObject client_write_cgi(String clientIdStr, String cmd, int timeout) {
        JSONObject response = new JSONObject();
        Long client = parseClientPtr(clientIdStr, response);
        if (client == null) return response;

        try {
            // The timeout is passed unchanged to native code. A false return gives result=false
            // with the failure message, while an exception gives the exception message instead.
            boolean result = JNIApi.writeCgi(client, cmd, timeout);
            Log.d(TAG, "发送指令成功 client_write_cgi :[P2P] clientPtr:"+ clientIdStr + " cgi:" + cmd + " timeout:" + timeout + " result:" + result);
            response.put("result", result);
            response.put("msg", result ? MSG_OPERATION_SUCCESS : MSG_OPERATION_FAILED);
        } catch (Exception e) {
            Log.e(TAG, "发送指令失败", e);
            response.put("result", false);
            response.put("msg", MSG_CLIENT_OPERATION_EXCEPTION);
        }
        return response;
    }

    /**
     * 登录设备
     *
     * @param clientIdStr p2p客户端唯一id
     * @param user        账号
     * @param pwd         密码
     */
    @UniJSMethod(uiThread = false)
    public JSONObject client_login(String clientIdStr, String user, String pwd) {
        JSONObject response = new JSONObject();
        Long client = parseClientPtr(clientIdStr, response);
        if (client == null) return response;

        try {
            boolean result = JNIApi.login(client, user, pwd);
            // The password is masked in the log; only the user name and the result are written.
            Log.d(TAG, "登录设备成功 client_login :[P2P] clientPtr:"+ clientIdStr + " username:" + user + " password:***" + " result:" + result);
            response.put("result", result);
            response.put("msg", result ? MSG_OPERATION_SUCCESS : MSG_OPERATION_FAILED);
        } catch (Exception e) {
            Log.e(TAG, "登录设备失败", e);
            response.put("result", false);
            response.put("msg", MSG_CLIENT_OPERATION_EXCEPTION);
        }
        return response;
    }

    /**
     * 获取连接模式
     *
     * @param clientIdStr p2p客户端唯一id
     * @return 模式
     */
    @UniJSMethod(uiThread = false)
    public JSONObject client_check_mode(String clientIdStr) {
        JSONObject response = new JSONObject();
        Long client = parseClientPtr(clientIdStr, response);
        if (client == null) return response;

        try {
            int[] mode = JNIApi.checkMode(client);
            Log.d(TAG, "获取设备连接模式成功 client_check_mode :[P2P] clientPtr:"+ clientIdStr + " mode:" + Arrays.toString(mode));
            // Success requires at least two elements with the first equal to 1. For example, [1,2]
            // gives result=true and mode=2, while [0,2] or [1] give result=false with the
            // invalid-response message. A null array fails on length and ends in the catch branch.
            boolean isSuccess = mode.length > 1 && mode[0] == 1;
            response.put("result", isSuccess);
            if (isSuccess) {
                response.put("mode", mode[1]);
            } else {
                response.put("msg", "无效的状态响应");
            }
        } catch (Exception e) {
            response.put("result", false);
            response.put("msg", MSG_CLIENT_OPERATION_EXCEPTION);
        }
        return response;
    }

    /**
     * 检查客户端缓存
     *
     * @param clientIdStr p2p客户端唯一id
     * @param channel     通道
     */
    @UniJSMethod(uiThread = false)
    public JSONObject client_check_buffer(String clientIdStr, int channel) {
        JSONObject response = new JSONObject();
        Long client = parseClientPtr(clientIdStr, response);
        if (client == null) return response;

        try {
            int[] bufferLen = JNIApi.checkBuffer(client, channel);
            Log.d(TAG, "检查设备缓存成功 client_check_buffer :[P2P] clientPtr:"+ clientIdStr + " channel:" + channel + " bufferStatus:" + Arrays.toString(bufferLen));
            // Here result is the first native int, not a boolean, followed by the write and read
            // lengths from elements 1 and 2. If the array has fewer than three elements, the index
            // error is caught and result is overwritten with false.
            response.put("result", bufferLen[0]);
            response.put("writeLen", bufferLen[1]);
            response.put("readLen", bufferLen[2]);
        } catch (Exception e) {
            response.put("result", false);
            response.put("msg", MSG_CLIENT_OPERATION_EXCEPTION);
        }
        return response;
    }

    /**
     * 客户端发送消息
     *
     * @param clientIdStr  p2p客户端唯一id
     * @param channel      通道
     * @param bufferBase64 消息
     * @param bufferLength 消息长度
     */
    @UniJSMethod(uiThread = false)
    public JSONObject client_write(String clientIdStr, int channel, byte[] bufferBase64, int bufferLength) {
        JSONObject response = new JSONObject();
        Long client = parseClientPtr(clientIdStr, response);
        if (client == null) return response;

        try {
            // The byte array and an explicit length are both handed to native code. The log prints
            // the array's actual length rather than bufferLength.
            int result = JNIApi.write(client, channel, bufferBase64, bufferLength);
            Log.d(TAG, "向客户端发送消息成功 client_write :[P2P] clientPtr:"+ clientIdStr + " channel:" + channel + " bufferLength:" + bufferBase64.length + " result:" + result);
            // Result is true whenever the native call returns without throwing; the native return
            // value goes into state for the caller to judge.
            response.put("result", true);
            response.put("state", result);
            response.put("msg", MSG_OPERATION_SUCCESS);
        } catch (Exception e) {
            response.put("result", false);
            response.put("msg", MSG_CLIENT_OPERATION_EXCEPTION);
        }
        return response;
    }

    /**
     * 强制断开客户端连接
     */
    @UniJSMethod(uiThread = false)
    public JSONObject client_connect_break(String clientIdStr) {
        JSONObject response=new JSONObject();
        Long client = parseClientPtr(clientIdStr, response);
        if (client == null) return response;

        try {
            // Reports the native boolean. If the call throws, the catch branch uses a client-id
            // error text instead of the shared exception message.
            boolean result = JNIApi.clientConnectBreak(client);
            Log.d(TAG, "强制断开P2P客户端连接成功 client_connect_break :[P2P] clientPtr:"+ clientIdStr + " result:" + result);
            response.put("result", result);
            response.put("msg", result ? MSG_OPERATION_SUCCESS : MSG_OPERATION_FAILED);
        }catch (Exception e) {
            response.put("result", false);
            response.put("msg", "客户端id错误");
        }
        return response;
    }

    /**
     * 断开连接
     *
     * @param clientIdStr p2p客户端唯一id
     */
    @UniJSMethod(uiThread = false)
    public JSONObject client_disconnect(String clientIdStr) {
        JSONObject response=new JSONObject();
        Long client = parseClientPtr(clientIdStr, response);
        if (client == null) return response;

        try {
            // Reports the native boolean from disconnect, using the same result and message
            // pattern as the other boolean calls.
            boolean result = JNIApi.disconnect(client);
            Log.d(TAG, "断开p2p连接成功 client_disconnect :[P2P] clientPtr:"+ clientIdStr + " result:" + result);
            response.put("result", result);
            response.put("msg", result ? MSG_OPERATION_SUCCESS : MSG_OPERATION_FAILED);
        }catch (Exception e) {
            response.put("result", false);
            response.put("msg", MSG_CLIENT_OPERATION_EXCEPTION);
        }
        return response;
    }

    /**
     * 销毁客户端
     */
    @UniJSMethod(uiThread = false)
    public JSONObject client_destroy(String clientIdStr) {
        JSONObject response = new JSONObject();
        Long client = parseClientPtr(clientIdStr, response);
        if (client == null) return response;

        try {
            // The native call returns nothing, so result is true whenever it completes without
            // throwing.
            JNIApi.destroy(client);
            Log.d(TAG, "销毁p2p客户端成功 client_destroy :[P2P] clientPtr:"+ clientIdStr);
            response.put("result", true);
            response.put("msg", "销毁成功");
        }catch (Exception e) {
            response.put("result", false);
            response.put("msg", MSG_CLIENT_OPERATION_EXCEPTION);
        }
        return response;
    }
}
