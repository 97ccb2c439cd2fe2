/*
 * Changes the password from the settings screen and checks both sides of the change. The old, new
 * and confirm fields are filled and the form is submitted. The app must then return to the account
 * login screen with the success toast. A direct login against the server with the new password
 * must return 0.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import com.kk.modmodo.teacher.fragment.AccountLoginFragment;
import com.kk.modmodo.teacher.fragment.SettingFragment;
import com.kk.modmodo.teacher.fragment.UpdatePwdFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change the password from Me - Setting - 修改密码; the app then asks for a new login. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePwdTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Reset records mean the old password is again the one that is stored.
        AppHost.resetServer();
    }

    @Test
    public void changePasswordLeadsToLoginAndServerTakesIt() throws Exception {
        // The test logs in with the old password, which must also be typed into the old-password
        // field below.
        host.startLoggedIn("13800000001", "abc123");
        SettingFragment setting = AccountSteps.openSetting(host);
        setting.getView().findViewById(R.id.kk_ll_pwd_manager).performClick();
        UpdatePwdFragment update = AccountSteps.waitForScreen(host, UpdatePwdFragment.class, 5000);
        assertNotNull(host.describe(), update);

        View v = update.getView();
        ((EditText) v.findViewById(R.id.kk_et_old_pwd)).setText("abc123");
        ((EditText) v.findViewById(R.id.kk_et_new_pwd)).setText("changed_3");
        ((EditText) v.findViewById(R.id.kk_et_confirm_new_pwd)).setText("changed_3");
        // kk_bt_step submits all three fields together.
        v.findViewById(R.id.kk_bt_step).performClick();

        // A successful change ends the session and shows the login screen, which can take up to
        // 10000 to appear.
        assertNotNull(host.describe(), AccountSteps.waitForScreen(host, AccountLoginFragment.class, 10000));
        assertEquals(host.current().getString(R.string.kk_hint_update_pwd_succ), AppHost.latestToast());
        // The server itself must now accept the new password.
        assertEquals(0, AccountSteps.serverLogin("13800000001", "changed_3"));
    }
}
