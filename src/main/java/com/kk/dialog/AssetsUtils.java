/*
 * Reads a whole asset file into a string through an 8 KB buffer, decoding the collected bytes as
 * UTF-8 only once the stream ends, so a multi-byte character split across two reads stays intact.
 * Any read failure yields an empty string.
 */
package com.kk.dialog;

import android.content.Context;
import android.util.Log;

import com.kk.dialog.common.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {

    /**
     * The whole asset file as UTF-8 text, or "" when it cannot be read.
     */
    public static String readText(Context context, String assetPath) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetPath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            if (AppConfig.DEBUG_ENABLE) {
                Log.d(AppConfig.DEBUG_TAG, "readText " + assetPath + " failed: " + e.getMessage());
            }
            return "";
        } finally {
            // The stream stays null when open itself throws, so there is nothing to close then. A
            // failing close is ignored because the result has already been decided.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
