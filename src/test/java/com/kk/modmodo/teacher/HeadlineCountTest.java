/*
 * Checks that the three homework sub-tab labels on the main screen show counts from the server and
 * change after the server changes. The test changes the server directly. It then calls
 * CheckHomeworkManager's private runOnUiThread on its singleton through reflection, in place of
 * waiting for its timer, and polls the labels until they match.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** Headline counts: the homework sub-tab badges follow the server on the manager's timer. */
@RunWith(RobolectricTestRunner.class)
public class HeadlineCountTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @After
    public void tearDown() {
        host.end();
    }

    private static String tab(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void timerTickRefreshesTheBadges() throws Exception {
        MainActivity main = (MainActivity) host.startLoggedIn("13800000001", "abc123");
        // Waits on the re-check label first; once it shows its count, the other two labels are
        // read directly.
        host.runUntil(() -> tab(main, R.id.kk_tv_recheck).equals("复核作业(1)"), 5000);
        assertEquals("待批改作业(1)", tab(main, R.id.kk_tv_waiting));
        assertEquals("作业池(3)", tab(main, R.id.kk_tv_done));
        assertEquals("复核作业(1)", tab(main, R.id.kk_tv_recheck));

        // Meanwhile the teacher takes pool order 203 on another device.
        HomeworkSteps.post(HomeworkSteps.HT + "1/start/order/203", "");

        // The manager's ten-minute timer ticks (its task runs this).
        Method tick = CheckHomeworkManager.class.getDeclaredMethod("runOnUiThread");
        // The method is private, so access is opened before it is invoked on the singleton
        // instance.
        tick.setAccessible(true);
        tick.invoke(CheckHomeworkManager.getInstance());
        host.runUntil(() -> tab(main, R.id.kk_tv_done).equals("作业池(2)"), 5000);
        // Taking pool order 203 moves one order from the pool to waiting: the pool goes from 3 to
        // 2, waiting from 1 to 2, and re-check stays at 1.
        assertEquals("待批改作业(2)", tab(main, R.id.kk_tv_waiting));
        assertEquals("作业池(2)", tab(main, R.id.kk_tv_done));
        assertEquals("复核作业(1)", tab(main, R.id.kk_tv_recheck));
    }
}
