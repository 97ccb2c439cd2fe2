package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.fragment.FinishHomeworkFragment;
import com.kk.modmodo.teacher.fragment.ShowToHighlightFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 20: the marked-homework history from the Me tab, its unread filter, and a read-only order. */
@RunWith(RobolectricTestRunner.class)
public class FinishedHomeworkTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
        SharedPreferencesHelper.getInstance().putBoolean("showGuideViedo", true);
    }

    @Test
    public void unreadFilterThenOpenOrderReadOnly() {
        Activity main = host.startLoggedIn("13800000001", "abc123");
        assertTrue(host.describe(), main instanceof MainActivity);
        main.findViewById(R.id.kk_rl_personal).performClick();
        host.run(100);
        main.findViewById(R.id.kk_ll_finish_homework).performClick();
        assertTrue(host.runUntil(() -> host.current() != main, 5000));
        Activity finished = host.current();
        assertTrue(host.describe(), host.describe().contains(FinishHomeworkFragment.class.getName()));
        ListView list = finished.findViewById(R.id.kk_lv_homework);
        // All marked orders, among them 张一诺's, whose messages are all read.
        assertTrue(host.describe(), host.runUntil(() -> AppHost.texts(list).contains("张一诺"), 10000));

        finished.findViewById(R.id.iv_course_arrow).performClick();
        finished.findViewById(R.id.msg_unread).performClick();
        // Only the orders with unread messages: 刘小雨's and 陈子轩's.
        assertTrue(AppHost.texts(list).toString(), host.runUntil(() -> {
            List<String> texts = AppHost.texts(list);
            return !texts.contains("张一诺") && texts.contains("刘小雨") && texts.contains("陈子轩");
        }, 10000));

        View row = rowWithText(list, "陈子轩");
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        assertTrue(host.runUntil(() -> host.current() != finished, 5000));
        Activity show = host.current();
        assertTrue(host.describe(), host.describe().contains(ShowToHighlightFragment.class.getName()));
        // Read-only for an ordinary teacher: no highlight button, the message entry instead.
        assertEquals(View.INVISIBLE, show.findViewById(R.id.kk_ib_to_highlight).getVisibility());
        assertEquals(View.VISIBLE, show.findViewById(R.id.msg_leave).getVisibility());
        assertTrue(host.describe(), host.runUntil(() -> AppHost.texts(show.getWindow().getDecorView()).contains("陈子轩"), 5000));
    }

    private static View rowWithText(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + AppHost.texts(list));
    }
}
