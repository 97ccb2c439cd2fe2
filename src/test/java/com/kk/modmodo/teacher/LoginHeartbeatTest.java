package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.fragment.AccountLoginFragment;
import com.kk.modmodo.teacher.personal.LoginHeartbeat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** Token heartbeat: a token the server no longer accepts forces a new login. */
@RunWith(RobolectricTestRunner.class)
public class LoginHeartbeatTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @After
    public void tearDown() {
        host.end();
    }

    @Test
    public void tokenTakenOverElsewhereForcesRelogin() throws Exception {
        Activity main = host.startLoggedIn("13800000001", "abc123");
        // The same account logs in on another device: the server issues a new token.
        HomeworkSteps.post("https://server.example/kkServer20/teacher/login/pwd/13800000001", "password=abc123");

        // The heartbeat's one-minute timer ticks (its task runs this).
        Method tick = LoginHeartbeat.class.getDeclaredMethod("runOnUiThread");
        tick.setAccessible(true);
        tick.invoke(LoginHeartbeat.getInstance());

        MyAlertDialog dialog = HomeworkSteps.waitForDialog(host, MyAlertDialog.class, 5000);
        assertEquals(host.current().getString(R.string.kk_hint_relogin),
                AppHost.texts(dialog.getWindow().getDecorView()).get(0));
        dialog.findViewById(R.id.kk_bt_ok).performClick();
        HomeworkSteps.waitForScreen(host, AccountLoginFragment.class, 5000);
        assertTrue(main.isFinishing());
    }
}
