/*
 * A whitelisted teacher binds a knowledge point to a micro-lesson video and then removes it. The
 * test goes from a weekly report to a key question's editor, then to the course list, and opens a
 * lesson's video. On the video screen it adds a point from the selection screen and later removes
 * it with a long-press. After each change the tag row on the video screen is compared as a list of
 * texts, and lessonNotes reads the server's textbook map to confirm the binding. Each wait names
 * the activity the flow should have moved from, so a step that leaves the app on the wrong screen
 * fails with describe().
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.PlayVideoActivity;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.fragment.EditEmphasisFragment;
import com.kk.modmodo.teacher.fragment.SelectVideoCourseFragment;
import com.kk.modmodo.teacher.fragment.VideoSelectKnowledgeFragment;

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
import java.util.List;

/** A whitelisted teacher binds a knowledge point to a micro-lesson video, then removes it. */
@RunWith(RobolectricTestRunner.class)
public class VideoKnowledgeTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Each test starts from reset server records; the key is passed to the helper exactly as
        // spelled.
        AppHost.resetServerWithGuideSeen("showGuideViedo");
    }

    @Test
    public void bindThenRemoveKnowledgePoint() throws Exception {
        // Main -> Report -> 陈子轩's report -> edit a key question -> 微课 -> lesson 601's video.
        Activity report = HomeworkSteps.openWeeklyReport(host, "陈子轩");
        ViewGroup emphasis = report.findViewById(R.id.kk_lv_emphasis);
        // Report rows arrive after a server read, so the test waits until there is at least one
        // before clicking its edit button.
        assertTrue(host.describe(), host.runUntil(() -> emphasis.getChildCount() > 0, 10000));
        emphasis.getChildAt(0).findViewById(R.id.kk_ib_edit).performClick();
        // waitForScreenAfter is given the previous activity and returns the new one that shows the
        // named fragment.
        Activity edit = host.waitForScreenAfter(report, EditEmphasisFragment.class, 5000);
        edit.findViewById(R.id.kk_ib_video_course).performClick();
        Activity courses = host.waitForScreenAfter(edit, SelectVideoCourseFragment.class, 5000);
        ListView lessons = courses.findViewById(R.id.kk_lv_knowledge);
        // The list opens at 一年级上; the lesson is in 三年级上.
        HomeworkSteps.pick(host, courses.findViewById(R.id.kk_ll_grade), 4);
        assertTrue(host.describe(), host.runUntil(() -> AppHost.rowWithText(lessons, "1、口算乘法") != null, 10000));
        View unit = AppHost.rowWithText(lessons, "1、口算乘法");
        // The first click expands the unit, and the first child of the expanded detail opens its
        // first lesson's video.
        unit.findViewById(R.id.kk_ll_open_detail).performClick();
        ((ViewGroup) unit.findViewById(R.id.kk_ll_detail)).getChildAt(0).performClick();
        PlayVideoActivity video = host.waitFor(PlayVideoActivity.class, 5000);
        assertNotNull(host.describe(), video);
        // The add-knowledge area must be visible for this teacher.
        assertEquals(View.VISIBLE, video.findViewById(R.id.ll_add_knowledge).getVisibility());
        ViewGroup tags = video.findViewById(R.id.kk_tfl_tag);
        // The first tag is always the add button, followed by the points already bound, so indexes
        // of points start at 1.
        assertEquals("[+新增加知识点, #两位数乘法]", AppHost.texts(tags).toString());

        // Add 除法的意义.
        tags.getChildAt(0).performClick();
        Activity select = host.waitForScreenAfter(video, VideoSelectKnowledgeFragment.class, 5000);
        TextView textbook = select.findViewById(R.id.kk_tv_textbook);
        assertTrue(host.runUntil(() -> "人教版".equals(textbook.getText().toString()), 10000));
        // 北师大版 brings its own group along with the common ones.
        HomeworkSteps.pick(host, select.findViewById(R.id.kk_ll_textbook), 1);
        ListView points = select.findViewById(R.id.kk_lv_knowledge);
        assertTrue(host.runUntil(() -> HomeworkSteps.knowledgePosition(points, "搭配中的学问") >= 0, 10000));
        HomeworkSteps.pickKnowledge(host, select, "除法的意义");
        // Picking a point returns straight to the same video activity instance.
        assertTrue(host.describe(), host.runUntil(() -> host.current() == video, 10000));
        assertEquals("添加视频知识点成功", AppHost.latestToast());
        // The new point is added after the existing tags, at index 2, which the long-press below
        // relies on.
        assertEquals("[+新增加知识点, #两位数乘法, #除法的意义]", AppHost.texts(tags).toString());
        // Point id 412 must now be bound to lesson 601 on the server.
        assertTrue(lessonNotes(601).contains(412));

        // Long-press removes it again.
        tags.getChildAt(2).performLongClick();
        MyAlertDialog confirm = (MyAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // In this dialog the kk_bt_cancel button performs the delete, as the trailing comment and
        // the following toast show.
        confirm.findViewById(R.id.kk_bt_cancel).performClick(); // 删除
        assertTrue(host.runUntil(() -> "知识点删除成功".equals(AppHost.latestToast()), 10000));
        assertEquals("[+新增加知识点, #两位数乘法]", AppHost.texts(tags).toString());
        // The removal reaches the server, not only the tag row.
        assertFalse(lessonNotes(601).contains(412));
    }

    /** The knowledge point ids the server has bound to the lesson. */
    private static List<Integer> lessonNotes(int lessonId) throws Exception {
        // Reads teacher 1's textbook map for grade 3, subject 2, term 1 and walks units, then
        // subUnits, then lessons.
        String url = "https://server.example/kkServer20/homework/teacher/1/textbookMap?grade=3&subjId=2&semes=1";
        try (InputStream in = new URL(url).openStream()) {
            JSONArray units = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("content").getJSONObject("result").getJSONArray("units");
            List<Integer> ids = new java.util.ArrayList<>();
            for (int u = 0; u < units.length(); u++) {
                JSONArray subs = units.getJSONObject(u).getJSONArray("subUnits");
                for (int s = 0; s < subs.length(); s++) {
                    JSONArray ls = subs.getJSONObject(s).getJSONArray("lessons");
                    for (int l = 0; l < ls.length(); l++) {
                        // Every lesson with a matching id adds its notes, so a lesson that appears
                        // twice contributes its ids twice. An id that is not found gives an empty
                        // list.
                        if (ls.getJSONObject(l).getInt("id") == lessonId) {
                            JSONArray notes = ls.getJSONObject(l).getJSONArray("notes");
                            for (int n = 0; n < notes.length(); n++) {
                                // Each notes entry wraps the point in a "note" object that carries
                                // the id.
                                ids.add(notes.getJSONObject(n).getJSONObject("note").getInt("id"));
                            }
                        }
                    }
                }
            }
            return ids;
        }
    }
}
