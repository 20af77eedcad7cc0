package com.dralenex.app_p2p_api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * The start: does the uni-app host's part. It creates the plugin as the runtime does and plays the calls of the
 * file named by the system property "calls", one a line, each a JSON array of the method name and its arguments,
 * as the JavaScript side sends them. Run by Robolectric, which hosts android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    @Test
    public void play() throws Exception {
        AppP2PApiPlugin plugin = new AppP2PApiPlugin();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/session.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            JSONArray call = JSON.parseArray(line);
            Method method = find(call.getString(0));
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object arg = call.get(i + 1);
                if (types[i] == UniJSCallback.class) {
                    args[i] = printer(call.getString(1));
                } else if (types[i] == byte[].class && arg instanceof String) {
                    args[i] = Base64.getDecoder().decode((String) arg);
                } else {
                    args[i] = call.getObject(i + 1, types[i]);
                }
            }
            Object result = method.invoke(plugin, args);
            System.out.println(line + " -> " + JSON.toJSONString(result));
        }
    }

    private static Method find(String name) {
        for (Method method : AppP2PApiPlugin.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) return method;
        }
        throw new IllegalArgumentException("no @UniJSMethod " + name);
    }

    private static UniJSCallback printer(String event) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("  event " + event + " " + JSON.toJSONString(data));
            }
        };
    }
}
