package com.kk.modmodo.teacher.personal.http;

import org.apache.http.Header;

/**
 * 请求结果的回调。在发起请求的线程的Looper上回调(从UI线程发起时即UI线程)。
 * 请求由AsyncHttpClient交给android-async-http执行。
 */
public abstract class AsyncHttpResponseHandler {

    /**
     * 2xx的响应。
     */
    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    /**
     * 非2xx的响应或请求失败(此时statusCode为0, headers和responseBody为null)。默认什么都不做。
     */
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    }
}
