/*
 * Drives one Robolectric test through the in-app password reset. It goes from Setting to the
 * change-password screen, follows its forget-password link, asks for an SMS code, enters it, and
 * sets a new password. Each step clicks a view on the current fragment, then waits up to a few
 * seconds for the next fragment. The test ends by checking the login screen, the success toast,
 * and a server-side login with the new password.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import com.kk.modmodo.teacher.fragment.AccountLoginFragment;
import com.kk.modmodo.teacher.fragment.ForgetPasswordBFragment;
import com.kk.modmodo.teacher.fragment.ResetPasswordBFragment;
import com.kk.modmodo.teacher.fragment.SettingFragment;
import com.kk.modmodo.teacher.fragment.UpdatePwdFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From 修改密码, 忘记密码 resets the password with an SMS code and returns to login. */
@RunWith(RobolectricTestRunner.class)
public class InAppResetPasswordTest {

    /**
     * This one account is used both for the start-up login and as the phone number that the SMS
     * code is sent to and read back for.
     */
    private static final String PHONE = "13800000001";

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void resetFromChangePasswordLeadsToLogin() throws Exception {
        host.startLoggedIn(PHONE, "abc123");
        SettingFragment setting = AccountSteps.openSetting(host);
        setting.getView().findViewById(R.id.kk_ll_pwd_manager).performClick();
        UpdatePwdFragment update = AccountSteps.waitForScreen(host, UpdatePwdFragment.class, 5000);
        assertNotNull(host.describe(), update);
        update.getView().findViewById(R.id.kk_tv_forget_pwd).performClick();

        // The wait is asserted non-null, and host.describe() is passed as the failure message, so
        // a screen that never appears reports what was showing instead.
        ForgetPasswordBFragment forget = AccountSteps.waitForScreen(host, ForgetPasswordBFragment.class, 5000);
        assertNotNull(host.describe(), forget);
        View v = forget.getView();
        ((EditText) v.findViewById(R.id.kk_et_phone)).setText(PHONE);
        v.findViewById(R.id.kk_bt_send_sms).performClick();
        String sent = forget.getString(R.string.kk_sms_send_succ);
        // The code is typed only once the latest toast equals the send-success text, up to ten
        // seconds later.
        host.runUntil(() -> sent.equals(AppHost.latestToast()), 10000);
        ((EditText) v.findViewById(R.id.kk_et_sms)).setText(AccountSteps.smsCode(PHONE));
        // The step button moves on only with the phone number and the code both filled in.
        v.findViewById(R.id.kk_bt_step).performClick();

        ResetPasswordBFragment reset = AccountSteps.waitForScreen(host, ResetPasswordBFragment.class, 5000);
        assertNotNull(host.describe(), reset);
        ((EditText) reset.getView().findViewById(R.id.kk_et_new_pwd)).setText("reset_4");
        ((EditText) reset.getView().findViewById(R.id.kk_et_confirm_new_pwd)).setText("reset_4");
        // Both password fields hold the same value, "reset_4", which the final server login then
        // reuses.
        reset.getView().findViewById(R.id.kk_bt_step).performClick();

        assertNotNull(host.describe(), AccountSteps.waitForScreen(host, AccountLoginFragment.class, 10000));
        // The success toast is compared with the string from whatever screen is current once the
        // login fragment has appeared.
        assertEquals(host.current().getString(R.string.kk_hint_update_pwd_succ), AppHost.latestToast());
        // A result of 0 from AccountSteps.serverLogin is the expected outcome for the new
        // password.
        assertEquals(0, AccountSteps.serverLogin(PHONE, "reset_4"));
    }
}
