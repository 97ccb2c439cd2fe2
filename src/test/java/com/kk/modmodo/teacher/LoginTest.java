/*
 * Starts the app from launch with the guide flag already set, so the splash leads to the login
 * screen. It types a phone number and password there. A correct password must reach MainActivity;
 * a wrong one must leave the same login activity current, with the failure toast.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in with phone and password, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
        // Not the first run: the splash goes to the login screen, as after the guide.
        SharedPreferencesHelper.getInstance().putBoolean("showGuide", true);
    }

    /**
     * Launches, waits up to ten seconds for PublicActivity and submits. The login activity is
     * returned so a caller can compare it with the screen current afterwards.
     */
    private PublicActivity typeLogin(String phone, String pwd) {
        host.launch();
        PublicActivity login = host.waitFor(PublicActivity.class, 10000);
        assertNotNull(host.describe(), login);
        ((EditText) login.findViewById(R.id.kk_et_account)).setText(phone);
        ((EditText) login.findViewById(R.id.kk_et_pwd)).setText(pwd);
        login.findViewById(R.id.kk_bt_login).performClick();
        return login;
    }

    @Test
    public void loginWithPasswordReachesMain() {
        typeLogin("13800000001", "abc123");
        assertNotNull(host.describe(), host.waitFor(MainActivity.class, 15000));
    }

    @Test
    public void wrongPasswordShowsServerFailure() {
        PublicActivity login = typeLogin("13800000001", "wrong1");
        // Waiting for any toast first means a wrong text fails on the equality check below,
        // showing both strings, rather than timing out.
        host.runUntil(() -> AppHost.latestToast() != null, 10000);
        assertEquals(login.getString(R.string.kk_login_failed), AppHost.latestToast());
        // The same activity instance is still current, so a failed login does not move on.
        assertEquals(login, host.current());
    }
}
