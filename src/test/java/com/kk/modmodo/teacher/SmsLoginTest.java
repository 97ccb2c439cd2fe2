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

/** Job 4: log in with the phone number and the SMS code the server sends. */
@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
        SharedPreferencesHelper.getInstance().putBoolean("showGuide", true);
    }

    @Test
    public void loginWithSmsCodeReachesMain() throws Exception {
        host.launch();
        PublicActivity login = host.waitFor(PublicActivity.class, 10000);
        assertNotNull(host.describe(), login);
        login.findViewById(R.id.kk_bt_change_phone).performClick();
        ((EditText) login.findViewById(R.id.kk_et_phone)).setText("13800000001");
        login.findViewById(R.id.kk_bt_send_sms).performClick();
        String sent = login.getString(R.string.kk_sms_send_succ);
        host.runUntil(() -> sent.equals(AppHost.latestToast()), 10000);
        assertEquals(sent, AppHost.latestToast());

        ((EditText) login.findViewById(R.id.kk_et_sms)).setText(AccountSteps.smsCode("13800000001"));
        login.findViewById(R.id.kk_bt_login).performClick();
        assertNotNull(host.describe(), host.waitFor(MainActivity.class, 15000));
    }
}
