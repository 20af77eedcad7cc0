// Stand-in for the native P2P SDK, the device library that reaches cameras and can't be had here.
// It keeps its clients in memory and plays a device that answers at once: no network, no camera stream.
package com.dralenex;

import com.dralenex.app_p2p_api.ClientCommandListener;
import com.dralenex.app_p2p_api.ClientReleaseListener;
import com.dralenex.app_p2p_api.ClientStateListener;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class JNIApi {
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 3;

    private static ClientStateListener stateListener;
    private static ClientCommandListener commandListener;
    private static ClientReleaseListener releaseListener;
    private static final Map<Long, Client> clients = new HashMap<>();
    private static long nextHandle = 1;

    private static final class Client {
        String did;
        boolean connected;
        boolean loggedIn;
        int mode;
        int cgiCount;
        final Map<Integer, Integer> written = new HashMap<>();
    }

    public static synchronized void init(ClientStateListener state, ClientCommandListener command, ClientReleaseListener release) {
        stateListener = state;
        commandListener = command;
        releaseListener = release;
    }

    public static synchronized long create(String did, String serverParam) {
        if (did == null || did.isEmpty()) {
            throw new IllegalArgumentException("empty device id");
        }
        Client client = new Client();
        client.did = did;
        long handle = nextHandle++;
        clients.put(handle, client);
        return handle;
    }

    private static Client client(long handle) {
        Client client = clients.get(handle);
        if (client == null) {
            throw new IllegalStateException("no client " + handle);
        }
        return client;
    }

    public static synchronized boolean changeId(long handle, String did) {
        Client client = client(handle);
        if (did == null || did.isEmpty()) return false;
        client.did = did;
        return true;
    }

    public static synchronized int connect(long handle, int connectType, String mode) {
        Client client = client(handle);
        client.connected = true;
        client.mode = connectType;
        client.written.clear();
        stateListener.stateListener(handle, STATE_CONNECTED);
        return STATE_CONNECTED;
    }

    public static synchronized boolean login(long handle, String user, String pwd) {
        Client client = client(handle);
        client.loggedIn = client.connected && user != null && !user.isEmpty();
        return client.loggedIn;
    }

    public static synchronized boolean writeCgi(long handle, String cgi, int timeout) {
        Client client = client(handle);
        if (!client.connected || !client.loggedIn) return false;
        commandListener.commandListener(handle, cgi.getBytes(StandardCharsets.UTF_8), ++client.cgiCount);
        return true;
    }

    public static synchronized int[] checkMode(long handle) {
        Client client = client(handle);
        return client.connected ? new int[]{1, client.mode} : new int[]{0};
    }

    public static synchronized int[] checkBuffer(long handle, int channel) {
        Client client = client(handle);
        return client.connected ? new int[]{1, client.written.getOrDefault(channel, 0), 0} : new int[]{0};
    }

    public static synchronized int write(long handle, int channel, byte[] buffer, int length) {
        Client client = client(handle);
        if (!client.connected) return -1;
        int count = Math.min(length, buffer.length);
        client.written.merge(channel, count, Integer::sum);
        return count;
    }

    private static boolean drop(long handle) {
        Client client = client(handle);
        boolean wasConnected = client.connected;
        client.connected = false;
        client.loggedIn = false;
        stateListener.stateListener(handle, STATE_DISCONNECTED);
        return wasConnected;
    }

    public static synchronized boolean clientConnectBreak(long handle) {
        drop(handle);
        return true;
    }

    public static synchronized boolean disconnect(long handle) {
        return drop(handle);
    }

    public static synchronized void destroy(long handle) {
        client(handle);
        clients.remove(handle);
        releaseListener.releaseListener(handle);
    }
}
