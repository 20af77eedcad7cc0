// Stand-in for the uni-app runtime, the host that loads this plugin: a JavaScript callback handed to a native method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Calls the JavaScript function once; the runtime then drops it. */
    void invoke(Object data);

    /** Calls the JavaScript function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
