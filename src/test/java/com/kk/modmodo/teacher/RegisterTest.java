package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.fragment.PerfectInfoFragment;
import com.kk.modmodo.teacher.fragment.RegisterFragment;
import com.kk.modmodo.teacher.fragment.RegisterSetPwdFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: register a new phone with the SMS code and a password, then complete the profile. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private static final String PHONE = "13900000005";

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
        SharedPreferencesHelper.getInstance().putBoolean("showGuide", true);
    }

    @Test
    public void registerNewPhoneOpensProfileForm() throws Exception {
        host.launch();
        PublicActivity login = host.waitFor(PublicActivity.class, 10000);
        assertNotNull(host.describe(), login);
        login.findViewById(R.id.kk_bt_register).performClick();
        RegisterFragment register = AccountSteps.waitForScreen(host, RegisterFragment.class, 10000);
        assertNotNull(host.describe(), register);

        ((EditText) register.getView().findViewById(R.id.kk_et_phone)).setText(PHONE);
        register.getView().findViewById(R.id.kk_bt_send_sms).performClick();
        String sent = login.getString(R.string.kk_sms_send_succ);
        host.runUntil(() -> sent.equals(AppHost.latestToast()), 10000);
        ((EditText) register.getView().findViewById(R.id.kk_et_sms)).setText(AccountSteps.smsCode(PHONE));
        register.getView().findViewById(R.id.kk_bt_step).performClick();

        RegisterSetPwdFragment setPwd = AccountSteps.waitForScreen(host, RegisterSetPwdFragment.class, 10000);
        assertNotNull(host.describe(), setPwd);
        ((EditText) setPwd.getView().findViewById(R.id.kk_et_pwd)).setText("pass_99");
        ((EditText) setPwd.getView().findViewById(R.id.kk_et_confirm_pwd)).setText("pass_99");
        setPwd.getView().findViewById(R.id.kk_bt_step).performClick();

        assertNotNull(host.describe(), AccountSteps.waitForScreen(host, PerfectInfoFragment.class, 15000));
        // The server now knows the teacher with that password.
        assertEquals(0, AccountSteps.serverLogin(PHONE, "pass_99"));
    }
}
