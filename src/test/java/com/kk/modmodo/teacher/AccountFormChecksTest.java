/*
 * Drives the login, register and password-reset screens under Robolectric by typing into their
 * fields, pressing their buttons and reading the hint views or toasts they show. Each test starts
 * from a reset server and the login screen. AccountSteps reads the SMS codes the server logs and
 * checks through a direct login which password the server accepts. AppHost advances the main
 * looper and follows the activities the app starts.
 */
package com.kk.modmodo.teacher;

import static com.kk.modmodo.teacher.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.fragment.ForgetPasswordFragment;
import com.kk.modmodo.teacher.fragment.RegisterFragment;
import com.kk.modmodo.teacher.fragment.RegisterSetPwdFragment;
import com.kk.modmodo.teacher.fragment.ResetPasswordFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 3-6: the checks of the login, register and password-reset forms (empty phone, short or
 * invalid password, number changed after the code was sent, mismatched confirmation) and the
 * server's refusals (number already registered, wrong SMS code).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFormChecksTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity stack.
     */
    private final AppHost host = new AppHost();
    private PublicActivity mLogin;

    @Before
    public void setUp() throws Exception {
        // Server state such as new registrations and changed passwords does not carry over between
        // tests. The guide is marked as seen, so launching opens the login screen.
        AppHost.resetServerWithGuideSeen("showGuide");
        mLogin = AccountSteps.openLogin(host);
    }

    @Test
    public void loginFormChecks() throws Exception {
        View v = mLogin.findViewById(R.id.kk_fl_content);
        type(v, R.id.kk_et_account, "");
        type(v, R.id.kk_et_pwd, "abc123");
        v.findViewById(R.id.kk_bt_login).performClick();
        // An empty account is rejected before the password is looked at.
        assertEquals(mLogin.getString(R.string.kk_hint_phone), text(v, R.id.kk_tv_hint));

        type(v, R.id.kk_et_account, "13800000001");
        type(v, R.id.kk_et_pwd, "abc12");
        // Five characters keep the login button disabled, so there is no click to test.
        assertFalse("login allowed with 5 characters", v.findViewById(R.id.kk_bt_login).isEnabled());
        type(v, R.id.kk_et_pwd, "abc-12");
        v.findViewById(R.id.kk_bt_login).performClick();
        // "abc-12" is long enough but has a character that is not allowed.
        assertEquals(mLogin.getString(R.string.kk_hint_pwd_error), text(v, R.id.kk_tv_hint));

        // Code login: the code went to one number, the user then types another.
        v.findViewById(R.id.kk_bt_change_phone).performClick();
        AccountSteps.requestSmsCode(host, v, "13800000001");
        type(v, R.id.kk_et_phone, "13800000002");
        type(v, R.id.kk_et_sms, AccountSteps.smsCode("13800000001"));
        v.findViewById(R.id.kk_bt_login).performClick();
        // The code was sent to 13800000001 but the form now holds 13800000002, so the app reports
        // the number changed.
        assertEquals(mLogin.getString(R.string.kk_hint_phone_different), text(v, R.id.kk_tv_hint1));
        host.run(200);
        // 200 ms later the login screen is still on top, so nothing went on to log in.
        assertEquals(mLogin, host.current());
    }

    @Test
    public void registerFormChecks() throws Exception {
        mLogin.findViewById(R.id.kk_bt_register).performClick();
        RegisterFragment register = AccountSteps.waitForScreen(host, RegisterFragment.class, 10000);
        assertNotNull(host.describe(), register);
        View v = register.getView();
        // A number that already belongs to a teacher gets no code.
        type(v, R.id.kk_et_phone, "13800000002");
        v.findViewById(R.id.kk_bt_send_sms).performClick();
        AccountSteps.waitToast(host, "该手机号已注册");
        // A refused number leaves the send button enabled, so the user can try another number.
        assertTrue(v.findViewById(R.id.kk_bt_send_sms).isEnabled());

        AccountSteps.passSmsStep(host, v, "13900000007");
        RegisterSetPwdFragment setPwd = AccountSteps.waitForScreen(host, RegisterSetPwdFragment.class, 5000);
        assertNotNull(host.describe(), setPwd);
        View p = setPwd.getView();
        AccountSteps.submitPasswords(p, R.id.kk_et_pwd, R.id.kk_et_confirm_pwd, "abc12", "abc123");
        // "abc12" and "abc123" also differ, yet the length hint shows, so the length check comes
        // before the match check.
        assertEquals(mLogin.getString(R.string.kk_hint_pwd_len), text(p, R.id.kk_tv_hint));
        AccountSteps.submitPasswords(p, R.id.kk_et_pwd, R.id.kk_et_confirm_pwd, "abc123", "abc124");
        // Both are six characters, so only the mismatch is left to report.
        assertEquals(mLogin.getString(R.string.kk_hint_pwd_different), text(p, R.id.kk_tv_hint));
        host.run(200);
        assertTrue(AccountSteps.screen(host) instanceof RegisterSetPwdFragment);
    }

    @Test
    public void resetWithWrongCodeKeepsPassword() throws Exception {
        mLogin.findViewById(R.id.kk_bt_forget_pwd).performClick();
        ForgetPasswordFragment forget = AccountSteps.waitForScreen(host, ForgetPasswordFragment.class, 10000);
        assertNotNull(host.describe(), forget);
        View v = forget.getView();
        AccountSteps.requestSmsCode(host, v, "13800000001");
        String code = AccountSteps.smsCode("13800000001");
        // The code plus one, wrapped at a million and padded to six digits, always differs from
        // the real code. For example, "123456" becomes "123457" and "999999" becomes "000000".
        type(v, R.id.kk_et_sms, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        v.findViewById(R.id.kk_bt_step).performClick();

        // The forget screen moves on even with a wrong code; the refusal only comes when the new
        // password is submitted.
        ResetPasswordFragment reset = AccountSteps.waitForScreen(host, ResetPasswordFragment.class, 5000);
        assertNotNull(host.describe(), reset);
        View p = reset.getView();
        AccountSteps.submitPasswords(p, R.id.kk_et_new_pwd, R.id.kk_et_confirm_new_pwd, "new pw1", "new pw1");
        // A password with a space is refused on the form itself.
        assertEquals(mLogin.getString(R.string.kk_hint_pwd_error1), text(p, R.id.kk_tv_hint));

        AccountSteps.submitPasswords(p, R.id.kk_et_new_pwd, R.id.kk_et_confirm_new_pwd, "newpw1", "newpw1");
        // A valid password reaches the server, which refuses the reset because the code was wrong.
        AccountSteps.waitToast(host, mLogin.getString(R.string.kk_hint_forget_pwd_failed));
        assertTrue(AccountSteps.screen(host) instanceof ResetPasswordFragment);
        // The old password still logs in with errorCode 0.
        assertEquals(0, AccountSteps.serverLogin("13800000001", "abc123"));
    }

    private static String text(View root, int id) {
        TextView tv = root.findViewById(id);
        // A hidden hint reads "(hidden)", so a failed assertion shows that the hint was not
        // displayed.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "(hidden)";
    }
}
