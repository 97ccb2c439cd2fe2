/*
 * Holds one eagerly created shared client and resets its connect and response timeouts to 60
 * seconds on each getClient call.
 */
package com.kk.modmodo.teacher.utils;

import com.kk.modmodo.teacher.personal.http.AsyncHttpClient;

/**
 * 单例的AsyncHttpClient。
 *
 */
public class MyAsyncHttpClient extends AsyncHttpClient {
    private static MyAsyncHttpClient client = new MyAsyncHttpClient();

    private MyAsyncHttpClient() {
    }

    public static MyAsyncHttpClient getClient() {
        client.setConnectTimeout(60000);
        client.setResponseTimeout(60000);
        return client;
    }
}
