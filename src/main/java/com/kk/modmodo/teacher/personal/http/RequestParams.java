/*
 * Extends the library's params so that a stream upload also sends a file name built from the key
 * and content type; every other put form is inherited unchanged.
 */
package com.kk.modmodo.teacher.personal.http;

import java.io.InputStream;

/**
 * 请求参数, 基于android-async-http的RequestParams。
 * 与之不同的是put(String, InputStream, String)的第三个参数为内容类型(如"image/jpeg")。
 */
public class RequestParams extends com.loopj.android.http.RequestParams {

    private static final long serialVersionUID = 1L;

    public RequestParams() {
        super();
    }

    /**
     * 以流上传一个文件, 文件名由key和内容类型得出(如"avatar.jpg")。
     */
    @Override
    public void put(String key, InputStream stream, String contentType) {
        put(key, stream, getFileName(key, contentType), contentType);
    }

    /**
     * image/jpeg maps to ".jpg", and any other image type uses its subtype, so "photo" with
     * "image/png" gives "photo.png". A null or non-image type gives the bare key.
     */
    private static String getFileName(String key, String contentType) {
        if ("image/jpeg".equals(contentType)) {
            return key + ".jpg";
        } else if (contentType != null && contentType.startsWith("image/")) {
            return key + "." + contentType.substring("image/".length());
        }
        return key;
    }
}
