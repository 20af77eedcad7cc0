package com.dralenex.app_p2p_api;

public final class R {
    private R() {
    }
}
