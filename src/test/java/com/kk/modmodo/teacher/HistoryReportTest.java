package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.fragment.HistoryReportFragment;
import com.kk.modmodo.teacher.fragment.SearchReportDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: open a finished (history) report from the report tab and read its details. */
@RunWith(RobolectricTestRunner.class)
public class HistoryReportTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
        SharedPreferencesHelper.getInstance().putBoolean("showGuideViedo", true);
    }

    @Test
    public void historyReportOpensStudentDetail() {
        Activity main = host.startLoggedIn("13800000001", "abc123");
        assertTrue(host.describe(), main instanceof MainActivity);
        main.findViewById(R.id.kk_rl_report).performClick();
        host.run(100);
        main.findViewById(R.id.kk_tv_history_report).performClick();
        assertTrue(host.runUntil(() -> host.current() != main, 5000));
        Activity history = host.current();
        assertTrue(host.describe(), host.describe().contains(HistoryReportFragment.class.getName()));
        assertTrue(host.describe(), host.runUntil(() -> findText(history.getWindow().getDecorView(), "刘小雨") != null, 10000));

        ((View) findText(history.getWindow().getDecorView(), "刘小雨").getParent()).performClick();
        assertTrue(host.runUntil(() -> host.current() != history, 5000));
        Activity detail = host.current();
        assertTrue(host.describe(), host.describe().contains(SearchReportDetailFragment.class.getName()));
        assertEquals("刘小雨的学情报告", ((TextView) detail.findViewById(R.id.kk_tv_title)).getText().toString());
        TextView words = detail.findViewById(R.id.kk_et_teacher_leave);
        assertTrue(host.describe(), host.runUntil(() -> "计算准确，继续保持！".equals(words.getText().toString()), 10000));
        assertEquals("优", ((TextView) detail.findViewById(R.id.kk_tv_result)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.kk_tv_knowledge)).getText().toString().contains("#两位数乘法"));
        String average = ((TextView) detail.findViewById(R.id.kk_tv_average_accuracy)).getText().toString();
        assertTrue(average, average.matches("\\d+%"));
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
