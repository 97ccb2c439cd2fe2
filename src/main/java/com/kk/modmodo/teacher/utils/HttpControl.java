/*
 * Wraps an asynchronous HTTP client behind one shared instance so callers can send GET, POST, PUT
 * or DELETE requests and get the reply back either as text or as a parsed JSON object. The JSON
 * entry points hand off to requestString and convert the body inside a wrapping listener, so every
 * request ends up in the four-argument requestString, which builds a new client for each call.
 * Success and failure both report through the same onResult callback with the status code and
 * body, so callers must check the status code themselves to tell them apart.
 */
package com.kk.modmodo.teacher.utils;

import android.text.TextUtils;

import com.kk.modmodo.teacher.personal.http.AsyncHttpClient;
import com.kk.modmodo.teacher.personal.http.AsyncHttpResponseHandler;
import com.kk.modmodo.teacher.personal.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 网络访问.
 * requestJson: 通过定义后的json取数据
 * requestString: 返回字符串
 */
public class HttpControl {
     
    // 操作指令
    public enum Method {
        /**
         * GET is the fallback: requestString sends any value other than POST, PUT or DELETE,
         * including null, as a GET.
         */
        GET, POST, PUT, DELETE
    }
 
    /**
     * Lazily created single instance, written only inside getInstance.
     */
    private static HttpControl mHttpControl = null;
     
    private HttpControl(){}
     
    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * second test under the class lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static HttpControl getInstance() {
        if (mHttpControl == null) {
            synchronized (HttpControl.class) {
                if (mHttpControl == null) {
                    mHttpControl = new HttpControl();
                }
            }
        }
        return mHttpControl;
    }
 
    /**
     * 发起请求, 并带有返回结果(json数据)
     */
    public void requestJson(String url, JsonResponseListener listener) {
        requestJson(Method.GET, url, null, listener);
    }
     
    /**
     * 发起请求, 并带有返回结果(json数据)
     */
    public void requestJson(String url, RequestParams params, JsonResponseListener listener) {
        // The verb follows from whether params were given: null params sends GET, and any non-null
        // params, even an empty set, sends POST.
        requestJson(params == null ? Method.GET : Method.POST, url, params, listener);
    }
     
    /**
     * 发起请求, 并带有返回结果(json数据)
     * @param method 操作指令
     * @param url 访问地址
     * @param params 参数
     * @param listener 返回结果
     */
    public void requestJson(Method method, String url, RequestParams params, final JsonResponseListener listener) {
        requestString(method, url, params, new StringResponseListener() {
             
            @Override
            public void onResult(int statusCode, String content) {
                // JSON is built only when a listener exists; with no listener the body is dropped
                // after requestString has logged it.
                if (listener != null) {
                    JSONObject jsonObj = null;
                    // Null or empty text skips parsing, so a reply with no body reaches the
                    // listener as a null JSONObject. A body that is not a JSON object, such as an
                    // array or an HTML error page, also ends up as null, because the exception is
                    // caught and logged below.
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            jsonObj = new JSONObject(content);
                        } catch (Exception e) {
                            Logger.e("HttpControl requestJson onResult:" + e.getMessage());
                        }
                    }
                    // Called once per reply even when parsing failed, so listeners must handle
                    // null content.
                    listener.onResult(statusCode, jsonObj);
                }
            }
        });
    }
    
    /**
     * 请求返回结果(字符串)
     */
    public void requestString(String url, StringResponseListener listener) {
        requestString(Method.GET, url, null, listener);
    }
     
    /**
     * 请求返回结果(字符串)
     */
    public void requestString(String url, RequestParams params, StringResponseListener listener) {
        // Unlike the matching requestJson overload, this one always sends POST, even when params
        // is null.
        requestString(Method.POST, url, params, listener);
    }
     
    /**
     * 请求返回结果(字符串)
     * @param method 操作指令
     * @param url 访问地址
     * @param params 参数
     * @param listener 返回结果
     */
    public void requestString(Method method, final String url, RequestParams params, final StringResponseListener listener) {
        // Anything thrown while setting up or sending the request is caught at the end and
        // reported to the listener as status 0 with empty content.
        try {
            if(params!=null){
                Logger.d("HttpControl params:"+params.toString());
            }
            
            // A fresh client is built for each request, so this 30000 ms (30 second) timeout does
            // not touch the shared MyAsyncHttpClient instance.
            AsyncHttpClient ahc = new AsyncHttpClient();
            ahc.setTimeout(30000);
            if (method == Method.POST) {
                ahc.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
                        // Content starts as "", so the listener never receives null text, even
                        // when the response has no body.
                        String content = "";
                        if (listener != null) {
                            if (responseBody != null) {
                                // The bytes are decoded with the platform default charset.
                                content = new String(responseBody);
                            }
                            // onSuccess and onFailure both end in this same call, so only
                            // statusCode tells the listener which one happened.
                            listener.onResult(statusCode, content);
                        }
                        // When the listener is null the body is never decoded, so this log line
                        // shows empty content.
                        Logger.d("HttpControl post onSuccess statusCode： " + statusCode + " ,url： " + url + " ,content： " + content);
                    }
                     
                    @Override
                    public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                        String content = "";
                        if (listener != null) {
                            if (responseBody != null) {
                                content = new String(responseBody);
                            }
                            listener.onResult(statusCode, content);
                        }
                        Logger.d("HttpControl post onFailure statusCode： " + statusCode+ " ,url： " + url + " ,content： " + content+"  error:  "+error.getMessage());
                    }
                });
            } else if (method == Method.PUT) {
                ahc.put(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
                        String content = "";
                        if (listener != null) {
                            if (responseBody != null) {
                                content = new String(responseBody);
                            }
                            listener.onResult(statusCode, content);
                        }
                        Logger.d("HttpControl put onSuccess statusCode： " + statusCode + " ,url： " + url + " ,content： " + content);
                    }
                     
                    @Override
                    public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                        String content = "";
                        if (listener != null) {
                            if (responseBody != null) {
                                content = new String(responseBody);
                            }
                            listener.onResult(statusCode, content);
                        }
                        Logger.d("HttpControl put onFailure statusCode： " + statusCode+ " ,url： " + url + " ,content： " + content);
                    }
                });
            } else if (method == Method.DELETE) {
                ahc.delete(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
                        String content = "";
                        if (listener != null) {
                            if (responseBody != null) {
                                content = new String(responseBody);
                            }
                            listener.onResult(statusCode, content);
                        }
                        Logger.d("HttpControl delete onSuccess statusCode： " + statusCode + " ,url： " + url + " ,content： " + content);
                    }
                     
                    @Override
                    public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                        String content = "";
                        if (listener != null) {
                            if (responseBody != null) {
                                content = new String(responseBody);
                            }
                            listener.onResult(statusCode, content);
                        }
                        Logger.d("HttpControl delete onFailure statusCode： " + statusCode+ " ,url： " + url + " ,content： " + content);
                    }
                });
            } else {
                // Params may be null here when a URL-only overload was used.
                ahc.get(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String content = "";
                        if (listener != null) {
                            if (responseBody != null) {
                                content = new String(responseBody);
                            }
                            listener.onResult(statusCode, content);
                        }
                        Logger.d("HttpControl get onSuccess statusCode： " + statusCode + " ,url： " + url + " ,content： " + content);
                    }
                     
                    @Override
                    public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                        String content = "";
                        if (listener != null) {
                            if (responseBody != null) {
                                content = new String(responseBody);
                            }
                            listener.onResult(statusCode, content);
                        }
                        Logger.d("HttpControl get onFailure statusCode： " + statusCode+ " ,url： " + url + " ,content： " + content);
                    }
                });
            }
        } catch (Exception e) {
           Logger.e("HttpControl requestString Exception:"+e.getMessage());
            if (listener != null) {
                // Status 0 means no HTTP response was received; through requestJson this arrives
                // as (0, null), because the empty text skips parsing.
                listener.onResult(0, "");
            }
        }
    }
     
    /**
     * 请求结果(json)
     */
    public interface JsonResponseListener {
        /**
         * content is null when the body was empty or could not be parsed as a JSON object.
         */
        public void onResult(int statusCode, JSONObject content);
    }
     
    /**
     * 请求结果(字符串)
     */
    public interface StringResponseListener {
        /**
         * content is never null when it comes from requestString; it is "" when there was no body
         * or the request could not be sent.
         */
        public void onResult(int statusCode, String content);
    }
     
}
