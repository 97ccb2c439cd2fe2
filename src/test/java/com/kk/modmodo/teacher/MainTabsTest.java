/*
 * Logs in and walks the main screen. It waits for the home fragment with its pending-homework
 * count, switches through the other three tabs and checks the 我的 card. It then opens each 我的 entry
 * and returns, and ends with the service chat. click switches a tab inside MainActivity, while
 * open expects a PublicActivity hosting the entry's fragment and presses back out of it. Both poll
 * the shows and has helpers for up to ten seconds.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.ChatActivity;
import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.fragment.AuditProgressFragment;
import com.kk.modmodo.teacher.fragment.BundleWeChatFragment;
import com.kk.modmodo.teacher.fragment.ExcellentHomeworkFragment;
import com.kk.modmodo.teacher.fragment.FinishHomeworkFragment;
import com.kk.modmodo.teacher.fragment.MainFragment;
import com.kk.modmodo.teacher.fragment.MyStudentFragment;
import com.kk.modmodo.teacher.fragment.PersonalFragment;
import com.kk.modmodo.teacher.fragment.PersonalInfoFragment;
import com.kk.modmodo.teacher.fragment.ReportFragment;
import com.kk.modmodo.teacher.fragment.SettingFragment;
import com.kk.modmodo.teacher.fragment.WalletFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Main screen: its four tabs, and the 我的 tab's teacher card and entries, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void fourTabsAndMeEntries() {
        MainActivity main = (MainActivity) host.startLoggedIn("13800000001", "abc123");
        // The first tab is not clicked; the test waits until MainFragment is visible and its label
        // carries the server's count of one pending homework.
        assertTrue(host.describe(), host.runUntil(() -> shows(main, MainFragment.class) && has(main, "待批改作业(1)"), 10000));
        // A tab counts as open only when its fragment is visible and a name or label from its data
        // is on screen, so a tab shown before its data loads keeps the wait going.
        click(main, R.id.kk_rl_report, ReportFragment.class, "刘小雨");
        click(main, R.id.kk_rl_excellent, ExcellentHomeworkFragment.class, "第 3 期");
        click(main, R.id.kk_rl_personal, PersonalFragment.class, "王丽华");

        // Texts are taken from the card layout only, so the name and the 已认证 label must both lie
        // inside it.
        List<String> me = AppHost.texts(main.findViewById(R.id.kk_ll_personal_info));
        assertTrue(me.toString(), me.contains("王丽华") && me.contains("已认证"));
        // 备用批注 is for organisation teachers only.
        assertEquals(View.GONE, main.findViewById(R.id.kk_ll_standby_postil).getVisibility());

        // Each open call ends back on MainActivity, so the next entry is clicked on the 我的 tab
        // again.
        open(main, R.id.kk_ll_personal_info, PersonalInfoFragment.class);
        open(main, R.id.kk_ll_audit_progress, AuditProgressFragment.class);
        open(main, R.id.kk_ll_wallet, WalletFragment.class);
        open(main, R.id.kk_ll_finish_homework, FinishHomeworkFragment.class);
        open(main, R.id.kk_ll_my_student, MyStudentFragment.class);
        open(main, R.id.kk_ll_bundle_wechat, BundleWeChatFragment.class);
        open(main, R.id.kk_ll_setting, SettingFragment.class);

        main.findViewById(R.id.kk_ll_service_chat).performClick();
        ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        assertNotNull(host.describe(), chat);
        // The chat title is checked as an exact string on ChatActivity's title view.
        assertEquals("学管师", ((TextView) chat.findViewById(R.id.kk_tv_title)).getText().toString());
        chat.onBackPressed();
        // Leaving the chat must bring MainActivity back within five seconds.
        assertNotNull(host.describe(), host.waitFor(MainActivity.class, 5000));
    }

    /**
     * Clicks a tab view and waits up to ten seconds until the fragment is visible and the text is
     * in the window.
     */
    private void click(MainActivity main, int tab, Class<? extends Fragment> fragment, String text) {
        main.findViewById(tab).performClick();
        assertTrue(host.describe(), host.runUntil(() -> shows(main, fragment) && has(main, text), 10000));
    }

    /**
     * The entry must open a PublicActivity showing the fragment. The host then runs 300 ms more
     * before back is pressed, and Main must be current again within five seconds.
     */
    private void open(MainActivity main, int entry, Class<? extends Fragment> fragment) {
        main.findViewById(entry).performClick();
        assertTrue(host.describe(), host.runUntil(() -> host.current() instanceof PublicActivity
                && shows(host.current(), fragment), 10000));
        host.run(300);
        host.current().onBackPressed();
        assertNotNull(host.describe(), host.waitFor(MainActivity.class, 5000));
    }

    /**
     * Scans the support fragment manager; a fragment of the class that is added but hidden or not
     * attached to a shown view is not counted, since isVisible is false for it.
     */
    private static boolean shows(Activity a, Class<? extends Fragment> cls) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a whole text exactly, not a substring, so "待批改作业(1)" must be one complete text in
     * the window.
     */
    private static boolean has(Activity a, String text) {
        return AppHost.texts(a.getWindow().getDecorView()).contains(text);
    }
}
