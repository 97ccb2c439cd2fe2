/*
 * Registers a new phone from the login screen in three steps: the SMS code step, the password
 * step, then the profile-completion form. Each step waits for its fragment with
 * AccountSteps.waitForScreen before using the fragment's view, because every screen appears only
 * after a transition. The last check logs in to the server directly, which shows the password was
 * stored.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.fragment.PerfectInfoFragment;
import com.kk.modmodo.teacher.fragment.RegisterFragment;
import com.kk.modmodo.teacher.fragment.RegisterSetPwdFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register a new phone with the SMS code and a password, then complete the profile. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private static final String PHONE = "13900000005";

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Resets the server and passes the showGuide key, as SmsLoginTest does before it opens the
        // login screen.
        AppHost.resetServerWithGuideSeen("showGuide");
    }

    @Test
    public void registerNewPhoneOpensProfileForm() throws Exception {
        PublicActivity login = AccountSteps.openLogin(host);
        login.findViewById(R.id.kk_bt_register).performClick();
        RegisterFragment register = AccountSteps.waitForScreen(host, RegisterFragment.class, 10000);
        assertNotNull(host.describe(), register);

        AccountSteps.passSmsStep(host, register.getView(), PHONE);

        RegisterSetPwdFragment setPwd = AccountSteps.waitForScreen(host, RegisterSetPwdFragment.class, 10000);
        assertNotNull(host.describe(), setPwd);
        // The same value goes into the password and the confirmation, and that value is used for
        // the direct server login at the end.
        AccountSteps.submitPasswords(setPwd.getView(), R.id.kk_et_pwd, R.id.kk_et_confirm_pwd, "pass_99", "pass_99");

        // Reaching PerfectInfoFragment is the first sign that the password step succeeded; it
        // follows a server call, so this wait is longer than the earlier ones.
        assertNotNull(host.describe(), AccountSteps.waitForScreen(host, PerfectInfoFragment.class, 15000));
        // The server now knows the teacher with that password.
        assertEquals(0, AccountSteps.serverLogin(PHONE, "pass_99"));
    }
}
