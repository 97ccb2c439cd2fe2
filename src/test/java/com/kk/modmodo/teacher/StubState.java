package com.kk.modmodo.teacher;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;

/** Reads the stand-in server's records directly (its /stub/... routes and the app's own GETs). */
final class StubState {

    private StubState() {
    }

    /** The content of a GET to the stand-in, e.g. "/stub/order/207" or "/kkServer20/teacher/1/purse". */
    static JSONObject get(String path) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://server.example" + path).openConnection();
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONObject("content");
            }
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }
}
