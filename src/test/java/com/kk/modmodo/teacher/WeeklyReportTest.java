/*
 * Robolectric tests of the weekly report screen, reached through HomeworkSteps.openWeeklyReport
 * for the student 陈子轩, driven through a shared AppHost that opens screens, waits for conditions
 * and reports what is showing. Each test starts from openReport, which waits until the week's
 * knowledge points have loaded, then edits knowledge points or the teacher's words. One test
 * submits and checks the stored report over HTTP, one switches textbooks in the knowledge picker,
 * and one presses back with unsaved text.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.fragment.SelectKnowledgeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Write a student's weekly report (knowledge points, teacher's words) and submit it. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyReportTest {

    /**
     * JUnit 4 makes a new instance for each test method, so every test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from the server state this call sets up and
        // a submit in one test does not leak into the next.
        AppHost.resetServerWithGuideSeen("showGuideViedo");
    }

    /** Main -> Report tab -> the write icon of 陈子轩's report (id 302); returns the report screen. */
    private PublicActivity openReport() {
        PublicActivity report = (PublicActivity) HomeworkSteps.openWeeklyReport(host, "陈子轩");
        TextView knowledge = report.findViewById(R.id.kk_tv_knowledge);
        // The week's key questions bring their knowledge points along.
        assertTrue(host.describe(), host.runUntil(() -> knowledge.getText().toString().contains("#除法的意义"), 10000));
        return report;
    }

    @Test
    public void addKnowledgeAndWordsThenSubmit() throws Exception {
        PublicActivity report = openReport();

        report.findViewById(R.id.kk_bt_edit_knowledge).performClick();
        // Waits up to 5000 ms for the SelectKnowledgeFragment screen opened from the report and
        // returns it.
        Activity select = host.waitForScreenAfter(report, SelectKnowledgeFragment.class, 5000);
        HomeworkSteps.pickKnowledge(host, select, "两位数乘法");
        // The picker closing and the report coming back to the front shows that the pick was
        // accepted.
        assertTrue(host.runUntil(() -> host.current() == report, 5000));
        TextView knowledge = report.findViewById(R.id.kk_tv_knowledge);
        assertTrue(knowledge.getText().toString(), knowledge.getText().toString().contains("#两位数乘法"));

        ((EditText) report.findViewById(R.id.kk_et_teacher_leave)).setText("乘法进步明显，继续加油。");
        report.findViewById(R.id.kk_ib_right).performClick();
        // Robolectric's getLatestDialog gives the dialog shown most recently; the cast fails if
        // the submit button opened anything but a MyAlertDialog.
        MyAlertDialog confirm = (MyAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(confirm.getWindow().getDecorView()).toString(),
                AppHost.texts(confirm.getWindow().getDecorView()).get(0).startsWith("是否提交学情报告？"));
        confirm.findViewById(R.id.kk_bt_cancel).performClick(); // 提交

        // The screen finishes only after the submit, so the toast and the server state can be
        // checked only from here on.
        assertTrue(host.describe(), host.runUntil(report::isFinishing, 10000));
        assertEquals(report.getString(R.string.kk_homework_commit_succ), AppHost.latestToast());
        // Same id as the report openReport writes to, so this reads back what the submit sent.
        JSONObject saved = reportOnServer(302);
        assertTrue(saved.getBoolean("published"));
        assertEquals("乘法进步明显，继续加油。", saved.getString("comment"));
        JSONArray notes = saved.getJSONArray("keyNotes");
        assertTrue(notes.toString(), notes.toString().contains("两位数乘法"));
    }

    @Test
    public void otherTextbookLoadsItsOwnPoints() {
        PublicActivity report = openReport();
        report.findViewById(R.id.kk_bt_edit_knowledge).performClick();
        Activity select = host.waitForScreenAfter(report, SelectKnowledgeFragment.class, 5000);
        TextView textbook = select.findViewById(R.id.kk_tv_textbook);
        // Waits until the picker shows its default textbook, 人教版, so the switch below happens
        // after the screen has loaded.
        assertTrue(host.runUntil(() -> "人教版".equals(textbook.getText().toString()), 10000));
        // 北师大版 has a group of its own on the server.
        HomeworkSteps.pick(host, select.findViewById(R.id.kk_ll_textbook), 1);
        HomeworkSteps.pickKnowledge(host, select, "搭配中的学问");
        assertTrue(host.runUntil(() -> host.current() == report, 5000));
        assertTrue(((TextView) report.findViewById(R.id.kk_tv_knowledge)).getText().toString().contains("#搭配中的学问"));
    }

    @Test
    public void backWithChangesAsksToSaveAndStays() {
        PublicActivity report = openReport();
        ((EditText) report.findViewById(R.id.kk_et_teacher_leave)).setText("本周表现不错");

        AppHost.pressBack(report);
        // Lets the app's pending work run for 200 ms so the save prompt has time to appear.
        host.run(200);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof MyAlertDialog && dialog.isShowing());
        assertEquals("是否保存当前内容？", ((TextView) dialog.findViewById(R.id.kk_tv_msg)).getText().toString());
        // The prompt must hold the screen open: it is neither finishing nor replaced as the
        // current one.
        assertFalse(report.isFinishing());
        assertEquals(report, host.current());
    }

    private static JSONObject reportOnServer(int id) throws Exception {
        // A missing content or report key makes getJSONObject throw JSONException, which fails the
        // calling test; the body is decoded as UTF-8.
        try (InputStream in = new URL("https://server.example/kkServer20/homework/teacher/1/report/" + id).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("content").getJSONObject("report");
        }
    }
}
