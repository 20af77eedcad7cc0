/*
 * Callback interface receiving a client handle, a byte payload and a command number.
 */
package com.dralenex.app_p2p_api;

/**
 * 客户端指令回调
 */
public interface ClientCommandListener {
    void commandListener(long client, byte[] bytes, int cmd);
}
