/*
 * Adapts the app's own handler and params types to android-async-http. Each request method passes
 * its arguments to one shared library client, replacing the caller's handler with a library
 * handler built by wrap. Timeouts set here apply to every later request made through this object,
 * since all of them go through that same client.
 */
package com.kk.modmodo.teacher.personal.http;

import org.apache.http.Header;

/**
 * 异步HTTP请求。请求由android-async-http的AsyncHttpClient执行, 结果转给本包的AsyncHttpResponseHandler,
 * 在发起请求的线程的Looper上回调。HTTPS使用系统默认的证书校验。
 */
public class AsyncHttpClient {

    /**
     * The one library instance behind every request and every timeout setting of this object.
     */
    private final com.loopj.android.http.AsyncHttpClient mClient = new com.loopj.android.http.AsyncHttpClient();

    public AsyncHttpClient() {
    }

    /**
     * 连接和响应超时(毫秒)。
     */
    public void setTimeout(int value) {
        mClient.setTimeout(value);
    }

    public void setConnectTimeout(int value) {
        mClient.setConnectTimeout(value);
    }

    public void setResponseTimeout(int value) {
        mClient.setResponseTimeout(value);
    }

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        // wrap runs inside the request call, so the library handler is created on the caller's
        // thread, as its comment requires.
        mClient.get(url, wrap(responseHandler));
    }

    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        mClient.get(url, params, wrap(responseHandler));
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        mClient.post(url, params, wrap(responseHandler));
    }

    public void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        mClient.put(url, params, wrap(responseHandler));
    }

    /**
     * 参数放在URL的查询串里。
     */
    public void delete(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        mClient.delete(url, params, wrap(responseHandler));
    }

    /**
     * 必须在发起请求的线程上创建, 结果才会回到这个线程的Looper。
     */
    private static com.loopj.android.http.AsyncHttpResponseHandler wrap(final AsyncHttpResponseHandler handler) {
        // Only success and failure are forwarded; the library's other callbacks keep their default
        // behaviour. A null handler is allowed, and the response is then dropped.
        return new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (handler != null) {
                    handler.onSuccess(statusCode, headers, responseBody);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (handler != null) {
                    handler.onFailure(statusCode, headers, responseBody, error);
                }
            }
        };
    }
}
