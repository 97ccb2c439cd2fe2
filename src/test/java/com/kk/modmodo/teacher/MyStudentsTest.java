/*
 * Two tests reached through 我的 then 我的学生. One follows a plain teacher's first student into the
 * detail screen and each of its drill-downs, checking figures and how the habit ring is drawn. The
 * other logs in an organisation account and checks the own and other tabs of a ViewPager.
 * Navigation alternates clicks with reach, which waits for the fragment's class name in
 * host.describe and an exact text on the current screen, and back, which presses back until a
 * given activity instance is current. assertRing paints the pie chart onto a recording Canvas to
 * check its arcs.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.fragment.OrgStudentFragment;
import com.kk.modmodo.teacher.fragment.SearchReportDetailFragment;
import com.kk.modmodo.teacher.fragment.ShowToHighlightFragment;
import com.kk.modmodo.teacher.fragment.StudentBuyRecordsFragment;
import com.kk.modmodo.teacher.fragment.StudentDetailFragment;
import com.kk.modmodo.teacher.fragment.StudentEmphasisListFragment;
import com.kk.modmodo.teacher.fragment.StudentHomeworkFragment;
import com.kk.modmodo.teacher.fragment.StudentReportListFragment;

import lecho.lib.hellocharts.view.PieChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My students (我的 -> 我的学生), a student's details and their drill-downs. */
@RunWith(RobolectricTestRunner.class)
public class MyStudentsTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void studentDetailAndDrillDowns() {
        // The phone number picks the account; the organisation test uses another one.
        openMyStudents("13800000001");
        Activity students = host.current();
        assertTrue(host.describe(), host.runUntil(() -> shows("我的学生(3)") && shows("张一诺"), 10000));
        ListView list = students.findViewById(R.id.kk_lv_report);
        // Row 0 is taken with getChildAt, which needs the list already laid out, so this click
        // follows the wait for the heading and a student's name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity detail = reach(StudentDetailFragment.class, "计算准确，继续保持！");
        // Charts and figures of 刘小雨: 2 marked homeworks, 2 key questions, habit score 88.
        assertTrue(host.describe(), shows("2份") && shows("2题") && shows("88") && shows("超过全国76%同龄人"));
        // Her habit ring: 82% good from the top, clockwise, then 18% bad.
        assertTrue(shows("82%") && shows("18%"));
        // With 82 and 18, the good arc must start at 270 with a sweep of 295.2, and the bad arc
        // must start at 565.2 with a sweep of 64.8.
        assertRing(detail.findViewById(R.id.kk_piechartview), 82, 18);

        detail.findViewById(R.id.kk_ll_emphasis).performClick();
        Activity emphasis = reach(StudentEmphasisListFragment.class, "计算错误(1)");
        ListView keyParts = emphasis.findViewById(R.id.kk_lv_homework);
        // Two key questions before filtering, counted by items without header or footer rows.
        assertTrue(host.describe(), host.runUntil(() -> items(keyParts) == 2 && shows("进位时忘记加1"), 10000));
        // Filtered by the wrong reason only one is left.
        ((View) AppHost.findText(emphasis.getWindow().getDecorView(), "计算错误(1)").getParent()).performClick();
        // After the reason filter is tapped, the same list must drop to one row and still show
        // that question's text.
        assertTrue(host.describe(), host.runUntil(() -> items(keyParts) == 1 && shows("进位时忘记加1"), 10000));
        // Returns to the saved detail activity instance, whose views the following clicks reuse.
        back(detail);

        detail.findViewById(R.id.kk_ll_homework).performClick();
        Activity homework = reach(StudentHomeworkFragment.class, "刘小雨");
        ListView orders = homework.findViewById(R.id.kk_lv_homework);
        // Waits until at least three rows exist, then clicks the third child at position 2.
        assertTrue(host.runUntil(() -> orders.getChildCount() > 2, 5000));
        orders.performItemClick(orders.getChildAt(2), 2, 0);
        reach(ShowToHighlightFragment.class, "刘小雨");
        // Two presses are needed: the highlight screen goes back to the homework list, and that
        // list goes back to the detail screen.
        back(homework);
        back(detail);

        detail.findViewById(R.id.kk_rl_vip).performClick();
        // The purchase records screen is identified by a price text from the student's records.
        reach(StudentBuyRecordsFragment.class, "199元");
        back(detail);

        detail.findViewById(R.id.kk_tv_search_report).performClick();
        // Opens the weekly report list from the search link on the detail screen.
        Activity reports = reach(StudentReportListFragment.class, "1份作业");
        ListView weeks = reports.findViewById(R.id.kk_lv_homework);
        weeks.performItemClick(weeks.getChildAt(2), 2, 0);
        reach(SearchReportDetailFragment.class, "计算准确，继续保持！");
    }

    @Test
    public void orgTeacherSeesOwnAndOtherStudents() {
        openMyStudents("13800000002");
        Activity students = host.current();
        // This account's screen is recognised by OrgStudentFragment's class name in host.describe,
        // not by a text.
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains(OrgStudentFragment.class.getName()), 10000));
        ViewPager pager = students.findViewById(R.id.kk_viewpager);
        // The own-students list is looked up inside the pager's first child view.
        ListView own = (ListView) pager.getChildAt(0).findViewById(R.id.kk_lv_report);
        assertTrue(host.describe(), host.runUntil(() -> own.getChildCount() == 2
                && AppHost.texts(own).containsAll(Arrays.asList("周思彤", "吴浩然")), 10000));
        // The other tab: the organisation's students taught by others.
        students.findViewById(R.id.kk_ll_other).performClick();
        // Clicking the other label must move the pager to page 1 within three seconds.
        assertTrue(host.runUntil(() -> pager.getCurrentItem() == 1, 3000));
        ListView others = (ListView) pager.getChildAt(1).findViewById(R.id.kk_lv_report);
        assertTrue(host.describe(), host.runUntil(() -> others.getChildCount() == 1
                && AppHost.texts(others.getChildAt(0)).contains("孙悦"), 10000));
        others.performItemClick(others.getChildAt(0), 0, 0);
        // The detail screen of an organisation student must reach the same StudentDetailFragment,
        // with that student's own ranking text.
        reach(StudentDetailFragment.class, "超过全国80%同龄人");
    }

    /**
     * Logs in, clicks the 我的 tab, and runs 200 ms before clicking the 我的学生 entry on it. The entry
     * must open a PublicActivity within five seconds.
     */
    private void openMyStudents(String phone) {
        MainActivity main = (MainActivity) host.startLoggedIn(phone, "abc123");
        main.findViewById(R.id.kk_rl_personal).performClick();
        host.run(200);
        main.findViewById(R.id.kk_ll_my_student).performClick();
        assertNotNull(host.describe(), host.waitFor(PublicActivity.class, 5000));
    }

    /** Waits for a new screen showing the fragment and the text. */
    private Activity reach(Class<? extends Fragment> fragment, String text) {
        // Matches by the fragment's class name within the host.describe text, plus an exact text
        // on the current screen, for up to ten seconds; the screen current at that point is
        // returned.
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains(fragment.getName()) && shows(text), 10000));
        return host.current();
    }

    private void back(Activity to) {
        // Presses back on the screen current now; the wait is for one particular instance, not
        // just any activity of the same class.
        host.current().onBackPressed();
        assertTrue(host.describe(), host.runUntil(() -> host.current() == to, 5000));
    }

    /** Draws the pie chart; its slices must be arcs of the rates' shares in the good and bad colours. */
    private static void assertRing(PieChartView pie, int good, int bad) {
        // The bitmap below is sized from the chart, so the chart must be shown and laid out with a
        // non-zero size; createBitmap rejects a zero width or height.
        assertTrue(pie.isShown() && pie.getWidth() > 0 && pie.getHeight() > 0);
        // Each arc as it is painted: start, sweep, colour, style, stroke width.
        List<Object[]> arcs = new ArrayList<>();
        // Each drawArc call is recorded before it is passed on, so the chart paints normally while
        // the arcs are captured in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                arcs.add(new Object[]{start, sweep, paint.getColor(), paint.getStyle(), paint.getStrokeWidth()});
                super.drawArc(oval, start, sweep, useCenter, paint);
            }
        };
        pie.draw(canvas);
        // Exactly two arcs, one per rate; any other arc drawn makes the count differ.
        assertEquals(2, arcs.size());
        int[] rates = {good, bad};
        int[] colours = {0xFF2D8CF0, 0xFFF0443C};
        // In Canvas angles 0 points right and angles grow clockwise, so 270 is the top of the
        // oval.
        float start = 270;
        for (int i = 0; i < 2; i++) {
            Object[] arc = arcs.get(i);
            // Share of the full circle: 360 * 82 / 100 = 295.2 for good, and 360 * 18 / 100 = 64.8
            // for bad.
            float sweep = 360f * rates[i] / (good + bad);
            // The 0.01 tolerance covers float rounding in the chart's own angle sums.
            assertEquals(start, (float) arc[0], 0.01f);
            assertEquals(sweep, (float) arc[1], 0.01f);
            // The colour at each index must match the paint used for that arc; the first arc pairs
            // with the good rate.
            assertEquals(colours[i], (int) arc[2]);
            assertEquals(Paint.Style.STROKE, arc[3]);
            assertTrue((float) arc[4] > 0);
            // The next arc starts where this one ends: 270 + 295.2 = 565.2, not wrapped below 360,
            // so the chart must pass the unwrapped start.
            start += sweep;
        }
    }

    /** Rows of a list without its header and footer views. */
    private static int items(ListView list) {
        // No adapter counts as zero rows; otherwise header and footer views are taken off the
        // adapter's count.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private boolean shows(String text) {
        // Exact match among the texts AppHost.texts collects from the current screen's window.
        return AppHost.texts(host.current().getWindow().getDecorView()).contains(text);
    }
}
