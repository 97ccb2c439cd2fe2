/*
 * Covers the forgotten-password path: from the login screen to the SMS step, then the new-password
 * form, then back to login with the success toast. A login with the new password must then reach
 * MainActivity. AccountSteps opens the screens, passes the SMS step and fills both password
 * fields. Each wait returns its fragment or activity, or fails with host.describe(). One phone
 * number serves both the SMS step and the final login, so both address the same account.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.fragment.AccountLoginFragment;
import com.kk.modmodo.teacher.fragment.ForgetPasswordFragment;
import com.kk.modmodo.teacher.fragment.ResetPasswordFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reset a forgotten password from the login screen, then log in with the new one. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

    private static final String PHONE = "13800000001";

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServerWithGuideSeen("showGuide");
    }

    @Test
    public void resetPasswordThenLoginWithIt() throws Exception {
        PublicActivity login = AccountSteps.openLogin(host);
        login.findViewById(R.id.kk_bt_forget_pwd).performClick();
        ForgetPasswordFragment forget = AccountSteps.waitForScreen(host, ForgetPasswordFragment.class, 10000);
        assertNotNull(host.describe(), forget);

        // The SMS step runs on the forget screen's own view; the reset screen only appears if the
        // step passes.
        AccountSteps.passSmsStep(host, forget.getView(), PHONE);

        ResetPasswordFragment reset = AccountSteps.waitForScreen(host, ResetPasswordFragment.class, 10000);
        assertNotNull(host.describe(), reset);
        // Both fields get the same value, so the confirmation matches the new password.
        AccountSteps.submitPasswords(reset.getView(), R.id.kk_et_new_pwd, R.id.kk_et_confirm_new_pwd, "forgot_2", "forgot_2");

        // Back on the login screen, with the success toast.
        AccountLoginFragment again = AccountSteps.waitForScreen(host, AccountLoginFragment.class, 10000);
        assertNotNull(host.describe(), again);
        // The expected toast is the app's own string resource, read through the login activity.
        assertEquals(login.getString(R.string.kk_hint_update_pwd_succ), AppHost.latestToast());
        ((EditText) again.getView().findViewById(R.id.kk_et_account)).setText(PHONE);
        ((EditText) again.getView().findViewById(R.id.kk_et_pwd)).setText("forgot_2");
        again.getView().findViewById(R.id.kk_bt_login).performClick();
        // The login gets up to 15 seconds, longer than the screen waits above.
        assertNotNull(host.describe(), host.waitFor(MainActivity.class, 15000));
    }
}
