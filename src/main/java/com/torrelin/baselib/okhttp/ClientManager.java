/*
 * Eagerly created singleton, so every caller shares one client and its connection pool.
 */
package com.torrelin.baselib.okhttp;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient. When the network changes, pooled connections are dropped so new
 * requests open sockets on the network the process is bound to now.
 */
public class ClientManager {
    private static final ClientManager instance = new ClientManager();
    private final OkHttpClient client = new OkHttpClient();

    public static ClientManager getInstance() {
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void onNetworkChanged() {
        // evictAll closes only the idle pooled connections; calls already running keep theirs.
        client.connectionPool().evictAll();
    }
}
