/*
 * Exercises the wallet and withdraw screens. openWithdraw logs in, opens the wallet from the Me
 * tab, waits for the seeded balance and bill count, and then opens the withdraw screen. withdraw
 * enters an amount and submits it. One test checks that a valid withdrawal lowers the server
 * balance and adds a bill. The other checks that invalid amounts are rejected with a toast and
 * leave the balance unchanged.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.dialog.WithdrawSuccDialog;
import com.kk.modmodo.teacher.fragment.WithdrawFragment2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Wallet and withdraw (我的 -> 我的钱包 -> 提现). */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private final AppHost host = new AppHost();
    /**
     * Set by openWithdraw and compared later to confirm that the success dialog returns to this
     * same wallet activity.
     */
    private PublicActivity mWallet;

    @Before
    public void setUp() throws Exception {
        // Resetting restores the balance of 268.00 and the five bills that openWithdraw waits for.
        AppHost.resetServer();
    }

    /** Logs in as 王丽华 (268.00 yuan, five bills) and opens the withdraw screen from the wallet. */
    private PublicActivity openWithdraw() {
        MainActivity main = (MainActivity) host.startLoggedIn("13800000001", "abc123");
        main.findViewById(R.id.kk_rl_personal).performClick();
        host.run(200);
        main.findViewById(R.id.kk_ll_wallet).performClick();
        mWallet = host.waitFor(PublicActivity.class, 5000);
        assertNotNull(host.describe(), mWallet);
        // The balance and bills load asynchronously, so the test waits for both before going on.
        assertTrue(host.describe(), host.runUntil(() -> "268.00".equals(text(mWallet, R.id.kk_tv_withdraw_available))
                && bills(mWallet) == 5, 10000));
        // kk_ib_right opens the withdraw screen as a new activity, which is detected by its
        // fragment class in describe().
        mWallet.findViewById(R.id.kk_ib_right).performClick();
        assertTrue(host.describe(), host.runUntil(() -> host.current() != mWallet
                && host.describe().contains(WithdrawFragment2.class.getName()), 5000));
        return (PublicActivity) host.current();
    }

    private void withdraw(Activity screen, String yuan) {
        ((EditText) screen.findViewById(R.id.kk_et_withdraw_money)).setText(yuan);
        screen.findViewById(R.id.kk_bt_ok).performClick();
    }

    @Test
    public void withdrawLowersBalance() {
        PublicActivity screen = openWithdraw();
        withdraw(screen, "150");
        assertTrue(host.describe(), host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof WithdrawSuccDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        JSONObject purse = StubState.get("/kkServer20/teacher/1/purse");
        // The server stores hundredths of a yuan: 26800 − 150 × 100 = 11800, which the wallet
        // shows as 118.00.
        assertEquals(11800, purse.optInt("balance"));
        // The withdrawal adds a sixth bill, listed first, with an amount of 15000.
        assertEquals(6, purse.optJSONArray("bills").length());
        assertEquals(15000, purse.optJSONArray("bills").optJSONObject(0).optInt("amount"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.kk_bt_ok).performClick();
        assertTrue(host.describe(), host.runUntil(() -> host.current() == mWallet, 5000));
        // Back on the wallet, the available balance, the withdrawn total and the bill list all
        // refresh from the server.
        assertTrue(host.describe(), host.runUntil(() -> "118.00".equals(text(mWallet, R.id.kk_tv_withdraw_available))
                && "350.00".equals(text(mWallet, R.id.kk_tv_withdraw_count)) && bills(mWallet) == 6, 10000));
    }

    @Test
    public void withdrawChecks() {
        PublicActivity screen = openWithdraw();
        // Each bad amount must give its own toast: 99.99 is below the limit, 268.01 is one cent
        // more than the 268.00 balance, and "." is not a number.
        withdraw(screen, "99.99");
        assertEquals(screen.getString(R.string.kk_wallet_withdraw_limit), AppHost.latestToast());
        withdraw(screen, "268.01");
        assertEquals(screen.getString(R.string.kk_wallet_withdraw_money_lack), AppHost.latestToast());
        withdraw(screen, ".");
        assertEquals(screen.getString(R.string.kk_wallet_withdraw_error), AppHost.latestToast());
        // The wait gives any request time to reach the server. The balance must still be 26800 and
        // the withdraw screen must still be current.
        host.run(500);
        assertEquals(26800, StubState.get("/kkServer20/teacher/1/purse").optInt("balance"));
        assertEquals(screen, host.current());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int bills(Activity a) {
        ListView list = a.findViewById(R.id.kk_lv_bill);
        // Returns 0 while the list has no adapter, so runUntil can poll before the bills have
        // loaded.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }
}
