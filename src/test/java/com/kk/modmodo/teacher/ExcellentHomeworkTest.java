/*
 * Drives the excellent-homework section of the main screen end to end: it waits for the issue
 * list, opens the top homework into the highlight-view screen, tries the share board twice,
 * returns to main and opens the help screen. Every step goes through one AppHost, which starts the
 * app logged in, advances it with run and runUntil, and tracks the activity on top. The waits poll
 * a condition until it holds or a limit in milliseconds passes. issueList walks the decor view
 * tree depth-first to find the visible homework list.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.kk.modmodo.teacher.fragment.EHShowToHighlightFragment;
import com.kk.modmodo.teacher.fragment.ExcellentHomeworkHelpFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Open an excellent homework, share it, and read the excellent-homework help. */
@RunWith(RobolectricTestRunner.class)
public class ExcellentHomeworkTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from a freshly reset server state.
        AppHost.resetServerWithGuideSeen("showGuideViedo");
    }

    @Test
    public void openShareAndHelp() {
        Activity main = host.startLoggedInToMain("13800000001", "abc123");
        main.findViewById(R.id.kk_rl_excellent).performClick();
        // The list is looked up again on each poll because it may not exist on the first pass.
        // Both a non-null list and at least one row are needed before row 0 is tapped.
        assertTrue(host.describe(), host.runUntil(() -> issueList(main.getWindow().getDecorView()) != null
                && issueList(main.getWindow().getDecorView()).getChildCount() > 0, 10000));

        // Three days of selections: the newest issue comes first, with its own number.
        assertNotNull(host.describe(), AppHost.findText(main.getWindow().getDecorView(), "第 3 期"));
        ListView issue = issueList(main.getWindow().getDecorView());
        // Clicks child 0 at position 0 with id 0, which is the top row of that list.
        issue.performItemClick(issue.getChildAt(0), 0, 0);
        Activity show = host.waitForScreenAfter(main, EHShowToHighlightFragment.class, 5000);
        // After the screen appears, a further 500 ms run passes before the share icon is tapped.
        host.run(500);
        // The share board lists the app's platforms; closing it cancels, choosing one shares there.
        show.findViewById(R.id.kk_homework_share_icon).performClick();
        AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
        // Three platforms are expected on the board; item 1, clicked below, is the second of them.
        assertEquals(3, board.getListView().getCount());
        board.cancel();
        // The outcome is reported by a toast, so the latest toast text is polled rather than read
        // once.
        assertTrue(host.runUntil(() -> "WEIXIN 分享取消".equals(AppHost.latestToast()), 5000));
        show.findViewById(R.id.kk_homework_share_icon).performClick();
        board = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(board).clickOnItem(1);
        assertTrue(host.runUntil(() -> "WEIXIN_CIRCLE 分享成功".equals(AppHost.latestToast()), 5000));

        show.findViewById(R.id.kk_ib_back).performClick();
        // Going back must return to the same main activity instance, compared by identity.
        assertTrue(host.runUntil(() -> host.current() == main, 5000));
        main.findViewById(R.id.rl_homework_help).performClick();
        host.waitForScreenAfter(main, ExcellentHomeworkHelpFragment.class, 5000);
        // The expected question comes from the app's own string array, so the check follows the
        // resources.
        String[] asks = main.getResources().getStringArray(R.array.kk_excellent_homework_help_ask);
        assertTrue(asks.length > 0);
        Activity help = host.current();
        // Only the first question has to appear among the help list's texts.
        assertTrue(host.describe(), host.runUntil(() -> AppHost.texts(help.findViewById(R.id.lv_help_view)).contains(asks[0]), 3000));
    }

    /** The first issue's homework list (each issue row holds its own list). */
    private static ListView issueList(View v) {
        // Only a visible view with the group-list id matches, so hidden lists with the same id are
        // skipped.
        if (v.getId() == R.id.lv_data_group_view && v.getVisibility() == View.VISIBLE) {
            return (ListView) v;
        }
        // Searches depth-first in child order, so the earliest match wins. A null result means no
        // list is visible yet, which the polling above relies on.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = issueList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
