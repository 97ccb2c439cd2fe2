package com.kk.modmodo.teacher;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.bean.KnowledgeItem;
import com.kk.modmodo.teacher.fragment.AddReportFragment;
import com.kk.modmodo.teacher.fragment.CheckHomeworkFragment;
import com.kk.modmodo.teacher.fragment.MainFragment;
import com.kk.modmodo.teacher.fragment.MainSubOneFragment;
import com.kk.modmodo.teacher.fragment.MainSubThreeFragment;
import com.kk.modmodo.teacher.fragment.MainSubTwoFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;

/**
 * What the teacher's fingers and the outside world do during the homework jobs: touches on the
 * page views (long press, drag), picking a row of the homework lists, finding the screen or
 * dialog on top, and asking the stand-in server for an order as it now stands.
 */
final class HomeworkSteps {

    static final String HT = "https://homework.example/kkServer20/homework/teacher/";

    private HomeworkSteps() {
    }

    /** Taps a picker row, turns the picker's first wheel to the index and confirms. */
    static void pick(AppHost host, View row, int index) {
        row.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        if (picker == null || !picker.isShowing()) {
            throw new AssertionError("no picker: " + host.describe());
        }
        AppHost.findView(picker.getWindow().getDecorView(), android.widget.NumberPicker.class).setValue(index);
        picker.findViewById(com.kk.bottompickerdialog.R.id.picker_submit).performClick();
        host.run(40);
    }

    /** The first fragment of the class in the activity, searched through child fragments too. */
    static <T extends Fragment> T find(Activity a, Class<T> cls) {
        if (!(a instanceof FragmentActivity)) {
            return null;
        }
        return find(((FragmentActivity) a).getSupportFragmentManager(), cls);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (f == null) {
                continue;
            }
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
            T inner = find(f.getChildFragmentManager(), cls);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Runs until a fragment of the class is shown in the top activity. */
    static <T extends Fragment> T waitForScreen(AppHost host, Class<T> cls, long maxMillis) {
        host.runUntil(() -> {
            T f = find(host.current(), cls);
            return f != null && f.getView() != null;
        }, maxMillis);
        T f = find(host.current(), cls);
        if (f == null || f.getView() == null) {
            throw new AssertionError("no " + cls.getSimpleName() + " on\n" + host.describe());
        }
        return f;
    }

    /** The latest shown dialog of the class still showing (another, such as the intro video's, may be over it). */
    static <T extends Dialog> T dialog(Class<T> cls) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (cls.isInstance(d) && d.isShowing()) {
                return cls.cast(d);
            }
        }
        return null;
    }

    static <T extends Dialog> T waitForDialog(AppHost host, Class<T> cls, long maxMillis) {
        host.runUntil(() -> dialog(cls) != null, maxMillis);
        T d = dialog(cls);
        if (d == null) {
            throw new AssertionError("no " + cls.getSimpleName() + " showing; latest "
                    + ShadowDialog.getLatestDialog() + ", toast " + AppHost.latestToast() + "\n" + host.describe());
        }
        return d;
    }

    /** Main screen, homework tab: picks a sub-tab (0 待批改, 1 公海, 2 复核) and taps the order's row once listed. */
    static void openOrderFromList(AppHost host, int tab, int orderId) {
        MainActivity main = host.waitFor(MainActivity.class, 15000);
        if (main == null) {
            throw new AssertionError(host.describe());
        }
        int[] tabs = {R.id.kk_ll_waiting, R.id.kk_ll_done, R.id.kk_ll_recheck};
        List<Class<? extends Fragment>> subs = Arrays.asList(MainSubOneFragment.class, MainSubTwoFragment.class,
                MainSubThreeFragment.class);
        MainFragment mf = waitForScreen(host, MainFragment.class, 5000);
        mf.getView().findViewById(tabs[tab]).performClick();
        ListView lv = find(mf.getChildFragmentManager(), subs.get(tab)).getView().findViewById(R.id.kk_lv_homework);
        final int[] pos = {-1};
        host.runUntil(() -> (pos[0] = rowOf(lv, orderId)) >= 0, 10000);
        if (pos[0] < 0) {
            throw new AssertionError("order " + orderId + " not listed in tab " + tab + "\n" + host.describe());
        }
        lv.performItemClick(null, pos[0], lv.getItemIdAtPosition(pos[0]));
        host.waitFor(PublicActivity.class, 5000);
    }

    private static int rowOf(ListView lv, int orderId) {
        if (lv == null || lv.getAdapter() == null || lv.getVisibility() != View.VISIBLE) {
            return -1;
        }
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object it = lv.getAdapter().getItem(i);
            if (it instanceof HomeworkItem && ((HomeworkItem) it).getType() != 1 && ((HomeworkItem) it).getId() == orderId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 王丽华 (tid 1) logged in: main screen -> Report tab -> the write icon of the student's weekly
     * report; returns the report screen.
     */
    static Activity openWeeklyReport(AppHost host, String student) {
        Activity main = host.startLoggedInToMain("13800000001", "abc123");
        main.findViewById(R.id.kk_rl_report).performClick();
        if (!host.runUntil(() -> AppHost.rowWithText(main.findViewById(R.id.kk_lv_report), student) != null, 10000)) {
            throw new AssertionError(host.describe());
        }
        AppHost.rowWithText(main.findViewById(R.id.kk_lv_report), student).findViewById(R.id.kk_iv_write_report).performClick();
        return host.waitForScreenAfter(main, AddReportFragment.class, 5000);
    }

    /** On a knowledge-point picker: ticks the point once listed, then confirms (the title bar's right button). */
    static void pickKnowledge(AppHost host, Activity picker, String point) {
        ListView list = picker.findViewById(R.id.kk_lv_knowledge);
        if (!host.runUntil(() -> knowledgePosition(list, point) >= 0, 10000)) {
            throw new AssertionError(host.describe());
        }
        int pos = knowledgePosition(list, point);
        list.performItemClick(null, pos, pos);
        picker.findViewById(R.id.kk_ib_right).performClick();
    }

    static int knowledgePosition(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof KnowledgeItem && text.equals(((KnowledgeItem) item).getText())) {
                return i;
            }
        }
        return -1;
    }

    /** The marking screen once its first page is shown with its marks. */
    static CheckHomeworkFragment waitForPages(AppHost host) {
        CheckHomeworkFragment f = waitForScreen(host, CheckHomeworkFragment.class, 5000);
        host.runUntil(() -> page(host, 0) != null && page(host, 0).getWidth() > 0 && isReady(page(host, 0)), 10000);
        if (page(host, 0) == null || !isReady(page(host, 0))) {
            throw new AssertionError("pages not shown, toast " + AppHost.latestToast() + "\n" + host.describe());
        }
        return f;
    }

    private static boolean isReady(View v) {
        return v instanceof com.kk.modmodo.teacher.widget.ZoomRelativeLayout
                && ((com.kk.modmodo.teacher.widget.ZoomRelativeLayout) v).isReady();
    }

    /** The zoom view of a page of the marking screen (the code numbers them 10000 + index). */
    static View page(AppHost host, int index) {
        return host.current() == null ? null : host.current().findViewById(10000 + index);
    }

    /** The layer holding the marks of a page (the zoom view's child laid over the image). */
    static com.kk.modmodo.teacher.widget.AddPostilRelativeLayout marks(View page) {
        android.view.ViewGroup g = (android.view.ViewGroup) page;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof com.kk.modmodo.teacher.widget.AddPostilRelativeLayout) {
                return (com.kk.modmodo.teacher.widget.AddPostilRelativeLayout) g.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger held still on the view at (x, y) in its own coordinates, long enough for a long press. */
    static void longPress(AppHost host, View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        waitClock(host, t + 700);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.run(100);
    }

    /** Runs the app until its clock (which gesture timeouts follow) reaches the time. */
    static void waitClock(AppHost host, long uptime) {
        host.runUntil(() -> SystemClock.uptimeMillis() >= uptime, 5000);
    }

    /** A finger put down at (x0, y0), moved in steps to (x1, y1) and lifted. */
    static void drag(AppHost host, View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            float x = x0 + (x1 - x0) * i / 5, y = y0 + (y1 - y0) * i / 5;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        host.run(100);
    }

    /**
     * The centre of a mark (a child of the page's mark layer) in the page's coordinates, once the
     * screen has laid it out where the code put it.
     */
    static float[] centreOnPage(AppHost host, View mark) {
        host.runUntil(() -> laidOut(mark), 3000);
        View layer = (View) mark.getParent();
        return new float[]{layer.getLeft() + mark.getLeft() + mark.getWidth() / 2f,
                layer.getTop() + mark.getTop() + mark.getHeight() / 2f};
    }

    private static boolean laidOut(View v) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            if (((View) p).isLayoutRequested()) {
                return false;
            }
        }
        return v.getWidth() > 0;
    }

    /** GET on the stand-in server; returns the reply's content (fails on a non-zero errorCode). */
    static JSONObject get(String url) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        return content(c);
    }

    /** POST (form) on the stand-in server; returns the reply's content. */
    static JSONObject post(String url, String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return content(c);
    }

    private static JSONObject content(HttpsURLConnection c) throws Exception {
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject jo = new JSONObject(body);
        if (jo.optInt("errorCode", -1) != 0) {
            throw new AssertionError(c.getURL() + " -> " + body);
        }
        return jo.optJSONObject("content");
    }

    /** The order as the server now holds it (status, score, pages with their marks). */
    static JSONObject order(int tid, int orderId) throws Exception {
        return get(HT + tid + "/order/" + orderId).getJSONObject("order");
    }

    /** The marks of one page of the order as the server now holds them. */
    static JSONArray serverMarks(int tid, int orderId, int page) throws Exception {
        return order(tid, orderId).getJSONArray("pages").getJSONObject(page).getJSONArray("marks");
    }
}
