/*
 * Checks where app start-up lands after startLoggedIn with a saved phone and password: a matching
 * password reaches MainActivity, while a different one ends on PublicActivity showing the account
 * login fragment.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertTrue;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.fragment.AccountLoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** At launch the splash logs in with the saved phone and password. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void savedLoginGoesStraightToMain() {
        assertTrue(host.describe(), host.startLoggedIn("13800000001", "abc123") instanceof MainActivity);
    }

    @Test
    public void savedLoginRefusedByServerGoesToLogin() {
        assertTrue(host.describe(), host.startLoggedIn("13800000001", "changed1") instanceof PublicActivity);
        // PublicActivity hosts several screens, so the class name in host.describe() confirms it
        // is the login fragment.
        assertTrue(host.describe(), host.describe().contains(AccountLoginFragment.class.getName()));
    }
}
