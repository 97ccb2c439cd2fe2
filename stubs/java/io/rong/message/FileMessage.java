/*
 * Stand-in for the RongCloud IM file message. Written from the app's callers only: RongYunManager
 * only tests for it with instanceof (shown as "[文件]"). It carries the file's Uri on this device.
 */
package io.rong.message;

import android.net.Uri;

public class FileMessage extends ValueMessage<Uri> {

    private FileMessage(Uri value) {
        super("localPath", value);
    }

    /** Builds one (used by the stand-in and by callers of RongIMClient.receive). */
    public static FileMessage obtain(Uri value) {
        return new FileMessage(value);
    }
}
