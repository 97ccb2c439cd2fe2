/*
 * Two ways out of a logged-in MainActivity. The first logs out through Setting's confirm dialog,
 * which must lead to the login fragment, close Main and leave the stored "pwd" empty. The second
 * presses back twice: the first press only shows the exit toast, and the second closes Main.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.fragment.AccountLoginFragment;
import com.kk.modmodo.teacher.fragment.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Log out from Setting (back to login, saved password gone) and exit with a double back on Main. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void logoutConfirmedReturnsToLogin() {
        MainActivity main = (MainActivity) host.startLoggedIn("13800000001", "abc123");
        SettingFragment setting = AccountSteps.openSetting(host);
        setting.getView().findViewById(R.id.kk_ll_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The exit action sits on the dialog's kk_bt_cancel button; checking its label against the
        // exit string shows the click lands on exit.
        Button exit = dialog.findViewById(R.id.kk_bt_cancel);
        assertEquals(setting.getString(R.string.kk_exit), exit.getText().toString());
        exit.performClick();

        assertNotNull(host.describe(), AccountSteps.waitForScreen(host, AccountLoginFragment.class, 10000));
        // Either finishing or already destroyed counts as Main being closed.
        assertTrue("main screen still open", main.isFinishing() || main.isDestroyed());
        // The next start does not log in by itself.
        assertEquals("", SharedPreferencesHelper.getInstance().getString("pwd"));
    }

    @Test
    public void doubleBackOnMainExits() {
        MainActivity main = (MainActivity) host.startLoggedIn("13800000001", "abc123");
        AppHost.pressBack(main);
        // Runs the host for 100 ms after the press before the toast is read.
        host.run(100);
        assertEquals(main.getString(R.string.kk_main_exit), AppHost.latestToast());
        assertFalse(main.isFinishing());

        // A second press while the first's toast is up is the one expected to close Main.
        AppHost.pressBack(main);
        host.run(100);
        assertTrue(main.isFinishing() || main.isDestroyed());
    }
}
