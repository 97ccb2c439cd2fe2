/*
 * Walks from the Me tab to the marked-homework history, applies the unread-messages filter, and
 * opens one listed order to check that it is shown read-only. One AppHost carries the run: it
 * starts the app logged in, advances it, and reports the screen tree through describe when an
 * assertion fails. Each list check polls the row texts because the list fills in after the screen
 * appears.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.kk.modmodo.teacher.fragment.FinishHomeworkFragment;
import com.kk.modmodo.teacher.fragment.ShowToHighlightFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The marked-homework history from the Me tab, its unread filter, and a read-only order. */
@RunWith(RobolectricTestRunner.class)
public class FinishedHomeworkTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServerWithGuideSeen("showGuideViedo");
    }

    @Test
    public void unreadFilterThenOpenOrderReadOnly() {
        Activity main = host.startLoggedInToMain("13800000001", "abc123");
        main.findViewById(R.id.kk_rl_personal).performClick();
        // A short run lets the tab switch settle before the history entry is clicked.
        host.run(100);
        main.findViewById(R.id.kk_ll_finish_homework).performClick();
        Activity finished = host.waitForScreenAfter(main, FinishHomeworkFragment.class, 5000);
        ListView list = finished.findViewById(R.id.kk_lv_homework);
        // All marked orders, among them 张一诺's, whose messages are all read.
        assertTrue(host.describe(), host.runUntil(() -> AppHost.texts(list).contains("张一诺"), 10000));

        // The arrow opens the filter choices, so it must be clicked before the unread item.
        finished.findViewById(R.id.iv_course_arrow).performClick();
        // The assertion below builds its message from the list texts before polling starts. On
        // failure it therefore shows the list as it was right after this click.
        finished.findViewById(R.id.msg_unread).performClick();
        // Only the orders with unread messages: 刘小雨's and 陈子轩's.
        assertTrue(AppHost.texts(list).toString(), host.runUntil(() -> {
            List<String> texts = AppHost.texts(list);
            return !texts.contains("张一诺") && texts.contains("刘小雨") && texts.contains("陈子轩");
        }, 10000));

        View row = AppHost.rowWithText(list, "陈子轩");
        assertNotNull(AppHost.texts(list).toString(), row);
        // The position comes from the row view, and the item id is read at that position, so
        // performItemClick gets what a real tap would pass.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Activity show = host.waitForScreenAfter(finished, ShowToHighlightFragment.class, 5000);
        // Read-only for an ordinary teacher: no highlight button, the message entry instead.
        assertEquals(View.INVISIBLE, show.findViewById(R.id.kk_ib_to_highlight).getVisibility());
        assertEquals(View.VISIBLE, show.findViewById(R.id.msg_leave).getVisibility());
        // Polls the whole window of the new screen for the student's name, which can appear after
        // the screen opens.
        assertTrue(host.describe(), host.runUntil(() -> AppHost.texts(show.getWindow().getDecorView()).contains("陈子轩"), 5000));
    }
}
