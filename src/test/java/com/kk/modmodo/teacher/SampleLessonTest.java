/*
 * Opens the sample-lesson browser from the main screen. It checks that a primary-school teacher
 * starts on a first-grade outline with no data, switches grades with the picker and waits each
 * time for the new outline, then expands a sub-unit row. Views inside an expanded lesson are
 * reached by their position. The video child opens PlayVideoActivity, whose WebView URL names the
 * lesson's video, and back returns to the same course activity. The exercises child opens another
 * activity, which is recognized because its description names CourseExercisesDetailFragment.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.PlayVideoActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.fragment.CourseExercisesDetailFragment;
import com.kk.modmodo.teacher.fragment.CourseFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browse the sample lessons by grade, play a lesson's video and open its exercises. */
@RunWith(RobolectricTestRunner.class)
public class SampleLessonTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // The key is passed exactly as spelled, showGuideViedo.
        AppHost.resetServerWithGuideSeen("showGuideViedo");
    }

    @Test
    public void pickGradeThenPlayVideoAndOpenExercises() {
        Activity main = host.startLoggedInToMain("13800000001", "abc123");
        main.findViewById(R.id.kk_tv_sample).performClick();
        PublicActivity course = host.waitFor(PublicActivity.class, 5000);
        assertNotNull(host.describe(), course);
        ListView list = course.findViewById(R.id.kk_lv_knowledge);
        TextView hint = course.findViewById(R.id.kk_tv_hint);
        TextView grade = course.findViewById(R.id.tv_top_grade);
        // A primary-school (小学) teacher starts at the first grade, which has no lessons.
        assertEquals("一年级上", grade.getText().toString());
        // Both conditions must hold: the hint must be visible and must show kk_no_data, so any
        // other hint text does not pass.
        assertTrue(host.describe(), host.runUntil(() -> hint.getVisibility() == View.VISIBLE
                && course.getString(R.string.kk_no_data).equals(hint.getText().toString()), 10000));

        // The grade picker: each grade and semester has its own outline.
        course.findViewById(R.id.ll_couse_grader).performClick();
        // The tv_grade3s view selects the second term of grade three (三年级下), and tv_grade3 below
        // selects the first term (三年级上).
        course.findViewById(R.id.tv_grade3s).performClick();
        assertEquals("三年级下", grade.getText().toString());
        // The list shows this unit only after the outline for the chosen grade has loaded, so its
        // presence shows the grade switch reached the list.
        assertTrue(host.describe(), host.runUntil(() -> AppHost.texts(list).contains("1、面积和面积单位"), 10000));
        course.findViewById(R.id.ll_couse_grader).performClick();
        course.findViewById(R.id.tv_grade3).performClick();
        assertEquals("三年级上", grade.getText().toString());
        // This wait's result is not asserted; if the outline never loads, the row assertion below
        // fails and prints the list's texts.
        host.runUntil(() -> AppHost.texts(list).contains("1、口算乘法"), 10000);

        // Open the first sub-unit: its lessons show a video and an exercises icon each.
        View row = AppHost.rowWithText(list, "1、口算乘法");
        assertNotNull(AppHost.texts(list).toString(), row);
        row.findViewById(R.id.kk_ll_open_detail).performClick();
        // Inside the detail container, child 1 is the lesson checked here. Within that lesson,
        // child 0 is its title, child 2 opens the video and child 3 opens the exercises.
        ViewGroup lesson = (ViewGroup) ((ViewGroup) row.findViewById(R.id.kk_ll_detail)).getChildAt(1);
        assertEquals("整十数乘两位数", ((TextView) lesson.getChildAt(0)).getText().toString());

        lesson.getChildAt(2).performClick();
        PlayVideoActivity video = host.waitFor(PlayVideoActivity.class, 5000);
        assertNotNull(host.describe(), video);
        // The lesson's video id reaches the player only through the URL loaded into its WebView,
        // which the Robolectric shadow records.
        String url = shadowOf((WebView) video.findViewById(R.id.kk_webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("teavideo.html?vid=vid601"));
        assertEquals(View.GONE, video.findViewById(R.id.ll_add_knowledge).getVisibility());
        video.findViewById(R.id.kk_ib_back).performClick();
        // The same course activity comes back, so the lesson row saved earlier is still attached
        // and can be clicked again.
        assertTrue(host.runUntil(() -> host.current() == course, 5000));

        lesson.getChildAt(3).performClick();
        // Both checks are needed: the course screen must be gone, and the host's description must
        // name the exercises fragment.
        assertTrue(host.runUntil(() -> host.current() != course && host.describe().contains(CourseExercisesDetailFragment.class.getName()), 5000));
        Activity exercises = host.current();
        // Exercise text loads later, so the test waits until some text in the container contains
        // "30×12".
        assertTrue(host.describe(), host.runUntil(() -> AppHost.texts(exercises.findViewById(R.id.kk_ll_container)).stream()
                .anyMatch(t -> t.contains("30×12")), 10000));
        assertEquals("整十数乘两位数", ((TextView) exercises.findViewById(R.id.kk_tv_title)).getText().toString());
    }
}
