package com.kk.modmodo.teacher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.personal.BDPushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** At start the push service binds; once the teacher is logged in the app gives the server its channel id. */
@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
        // A new process: the manager has uploaded nothing yet (it uploads once per process).
        Field f = BDPushManager.class.getDeclaredField("isUploadSucc");
        f.setAccessible(true);
        f.setBoolean(BDPushManager.getInstance(), false);
    }

    @Test
    public void channelIdUploadedAfterLogin() {
        assertTrue(host.describe(), host.startLoggedIn("13800000001", "abc123") instanceof MainActivity);
        String channel = BDPushManager.getInstance().getChannelId();
        assertNotNull(channel);
        assertTrue(host.runUntil(() -> channel.equals(StubState.get("/stub/teacher/1").optString("pushChannel")), 5000));
    }
}
