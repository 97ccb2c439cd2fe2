/*
 * Goes from the report tab to the history report list, opens one student's report, and checks its
 * detail screen. The checks cover the title, the teacher's words, the result grade, the knowledge
 * tags and the average accuracy. Texts loaded after a screen opens are polled with runUntil; the
 * rest are read directly once the polled text has arrived.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.kk.modmodo.teacher.fragment.HistoryReportFragment;
import com.kk.modmodo.teacher.fragment.SearchReportDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open a finished (history) report from the report tab and read its details. */
@RunWith(RobolectricTestRunner.class)
public class HistoryReportTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServerWithGuideSeen("showGuideViedo");
    }

    @Test
    public void historyReportOpensStudentDetail() {
        Activity main = host.startLoggedInToMain("13800000001", "abc123");
        main.findViewById(R.id.kk_rl_report).performClick();
        // A short run lets the tab switch settle before the history entry is clicked.
        host.run(100);
        main.findViewById(R.id.kk_tv_history_report).performClick();
        Activity history = host.waitForScreenAfter(main, HistoryReportFragment.class, 5000);
        // The row is not clicked until the student's name appears in the history window.
        assertTrue(host.describe(), host.runUntil(() -> AppHost.findText(history.getWindow().getDecorView(), "刘小雨") != null, 10000));

        ((View) AppHost.findText(history.getWindow().getDecorView(), "刘小雨").getParent()).performClick();
        // The click went to the name's parent view, which is the row layout. The detail screen is
        // then awaited on top of the history activity.
        Activity detail = host.waitForScreenAfter(history, SearchReportDetailFragment.class, 5000);
        assertEquals("刘小雨的学情报告", ((TextView) detail.findViewById(R.id.kk_tv_title)).getText().toString());
        TextView words = detail.findViewById(R.id.kk_et_teacher_leave);
        // Polls the teacher's words; once they match, the remaining fields are read without
        // waiting.
        assertTrue(host.describe(), host.runUntil(() -> "计算准确，继续保持！".equals(words.getText().toString()), 10000));
        assertEquals("优", ((TextView) detail.findViewById(R.id.kk_tv_result)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.kk_tv_knowledge)).getText().toString().contains("#两位数乘法"));
        String average = ((TextView) detail.findViewById(R.id.kk_tv_average_accuracy)).getText().toString();
        // Only the form is checked: digits followed by a percent sign, such as 85%.
        assertTrue(average, average.matches("\\d+%"));
    }
}
