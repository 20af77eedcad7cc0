/*
 * Callback interface told the handle of a client once that client is released.
 */
package com.dralenex.app_p2p_api;

/**
 * 客户端已释放回调
 */
public interface ClientReleaseListener {
    void releaseListener(long client);
}
