/*
 * Walks the binding round trip from the Me tab: open the binding page, bind, check the page, the
 * toast and the stub record, then go back. It then restarts the app and unbinds through a
 * confirmation dialog. Server-side effects are read with StubState.get on teacher 1's record, and
 * screen effects through the text helper on whichever activity holds the view. The restart checks
 * that the bound nickname shows again after a fresh launch without logging in by hand.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Bind and unbind WeChat (我的 -> 绑定微信); the binding shows on the 我的 tab, after a restart too. */
@RunWith(RobolectricTestRunner.class)
public class BindWeChatTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void bindThenUnbind() {
        MainActivity main = (MainActivity) host.startLoggedIn("13800000001", "abc123");
        main.findViewById(R.id.kk_rl_personal).performClick();
        // Lets 200 ms of queued work run so the tab's content is shown before its label is read.
        host.run(200);
        assertEquals("未绑定", text(main, R.id.kk_tv_wechat_name));

        PublicActivity page = open(main);
        page.findViewById(R.id.tv_bundle_wechat).performClick();
        // runUntil returns whether the condition held within 10000 ms, so the assert fails with
        // the host state if the bind never shows on the page.
        assertTrue(host.describe(), host.runUntil(() -> "微信用户".equals(text(page, R.id.tv_wechat_name)), 10000));
        assertEquals(page.getString(R.string.bundle_succeed), AppHost.latestToast());
        assertEquals(page.getString(R.string.relieve_bound), text(page, R.id.tv_bundle_wechat));
        // optJSONObject yields null if wx is missing, which would end the test with
        // NullPointerException at this line.
        assertEquals("微信用户", StubState.get("/stub/teacher/1").optJSONObject("wx").optString("nickname"));
        page.onBackPressed();
        assertTrue(host.runUntil(() -> host.current() == main, 5000));
        assertEquals("微信用户", text(main, R.id.kk_tv_wechat_name));

        // Restart: back twice closes the app, the next start logs in by itself.
        host.closeApp(main);
        host.launch();
        // Allows up to 15000 ms because the launch has to pass the start-up login before
        // MainActivity appears.
        MainActivity next = host.waitFor(MainActivity.class, 15000);
        assertNotNull(host.describe(), next);
        next.findViewById(R.id.kk_rl_personal).performClick();
        host.run(200);
        assertEquals("微信用户", text(next, R.id.kk_tv_wechat_name));

        PublicActivity again = open(next);
        assertEquals(again.getString(R.string.relieve_bound), text(again, R.id.tv_bundle_wechat));
        assertEquals("微信用户", text(again, R.id.tv_wechat_name));
        again.findViewById(R.id.tv_bundle_wechat).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(confirm), confirm instanceof MyAlertDialog && confirm.isShowing());
        // The right button unbinds.
        confirm.findViewById(R.id.kk_bt_cancel).performClick();
        assertTrue(host.describe(), host.runUntil(() -> again.getString(R.string.bundle_wechat).equals(text(again, R.id.tv_bundle_wechat)), 10000));
        assertEquals(again.getString(R.string.unbundle_succeed), AppHost.latestToast());
        // isNull is true both for an absent key and for a JSON null, so either way of clearing the
        // binding passes.
        assertTrue(StubState.get("/stub/teacher/1").isNull("wx"));
        again.onBackPressed();
        assertTrue(host.runUntil(() -> host.current() == next, 5000));
        assertEquals("未绑定", text(next, R.id.kk_tv_wechat_name));
    }

    /**
     * Taps the binding entry on the Me tab and returns the PublicActivity that appears within 5000
     * ms; otherwise it fails the test.
     */
    private PublicActivity open(MainActivity main) {
        main.findViewById(R.id.kk_ll_bundle_wechat).performClick();
        PublicActivity page = host.waitFor(PublicActivity.class, 5000);
        assertNotNull(host.describe(), page);
        return page;
    }

    /**
     * Reads the text of the TextView with this id in the given activity.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
