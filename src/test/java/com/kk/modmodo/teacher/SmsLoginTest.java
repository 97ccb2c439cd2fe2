/*
 * Logs in with an SMS code. The test switches the login form to its code mode, asks the server to
 * send a code, types the code the server issued for that phone, submits, and waits up to 15 s for
 * MainActivity.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in with the phone number and the SMS code the server sends. */
@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServerWithGuideSeen("showGuide");
    }

    @Test
    public void loginWithSmsCodeReachesMain() throws Exception {
        PublicActivity login = AccountSteps.openLogin(host);
        View form = login.findViewById(R.id.kk_fl_content);
        // The form is switched before the code request, because the request and the code field are
        // used in this mode.
        form.findViewById(R.id.kk_bt_change_phone).performClick();
        // Asks for the code and sees the "sent" toast.
        AccountSteps.requestSmsCode(host, form, "13800000001");

        // The code is read back from the server for the same number, so it matches the code that
        // was sent.
        AccountSteps.type(form, R.id.kk_et_sms, AccountSteps.smsCode("13800000001"));
        form.findViewById(R.id.kk_bt_login).performClick();
        assertNotNull(host.describe(), host.waitFor(MainActivity.class, 15000));
    }
}
