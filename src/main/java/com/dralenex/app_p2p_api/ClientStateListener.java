/*
 * Callback interface receiving a client handle and that client's new integer state.
 */
package com.dralenex.app_p2p_api;

/**
 * 客户端连接状态回调
 */
public interface ClientStateListener {
    void stateListener(long client, int state);
}
