/*
 * Checks the re-check (复核) flow for an order with two disputes: open it from the third sub-tab,
 * long-press one dispute, judge it, attach a text answer, and submit. The test then confirms both
 * the screen and the server's stored records. HomeworkSteps supplies the touches, the screen and
 * dialog waits and the server reads, and AppHost starts and advances the app. markView finds a
 * dispute's view by the PostilItem tag on the mark layer's children. fuhe reads a dispute record
 * back from the server's order, and find locates a shown view of a class under a root.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.dialog.AddTextAnswerDialog;
import com.kk.modmodo.teacher.dialog.AnswerChooseDialog;
import com.kk.modmodo.teacher.dialog.CommitFuheDialog;
import com.kk.modmodo.teacher.fragment.FuheHomeworkFragment;
import com.kk.modmodo.teacher.widget.FuheChooseLinearLayout;
import com.kk.modmodo.teacher.widget.PostilChooseLinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Re-check (复核) a parent's dispute: judge it, answer it, submit. */
@RunWith(RobolectricTestRunner.class)
public class FuheTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @After
    public void tearDown() {
        // Ends the host after every test, failing ones included, as @After runs either way.
        host.end();
    }

    /** The view of the page's mark (or dispute) with the id. */
    private static View markView(ViewGroup layer, int id) {
        // Only the layer's direct children are scanned, and the tag, not the child's position,
        // ties a view to a mark id. It returns null while the mark is not drawn yet, which the
        // wait below polls for.
        for (int i = 0; i < layer.getChildCount(); i++) {
            Object tag = layer.getChildAt(i).getTag();
            if (tag instanceof PostilItem && ((PostilItem) tag).getId() == id) {
                return layer.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void disputeIsJudgedAnsweredAndSubmitted() throws Exception {
        // Order 208 of teacher 1: dispute 801 is open, dispute 802 already has an answer.
        host.startLoggedIn("13800000001", "abc123");
        // Sub-tab index 2 is the 复核 list; 208 is the order id whose row is tapped.
        HomeworkSteps.openOrderFromList(host, 2, 208);
        HomeworkSteps.waitForScreen(host, FuheHomeworkFragment.class, 5000);
        View page = HomeworkSteps.page(host, 0);
        ViewGroup layer = HomeworkSteps.marks(page);
        // The result of this wait is not checked; the assertNotNull below reports a missing
        // dispute instead.
        host.runUntil(() -> markView(layer, 801) != null, 10000);
        View dispute = markView(layer, 801);
        assertNotNull(host.describe(), dispute);

        // Long press on the dispute: the judge popup; the teacher admits the mark was wrong.
        float[] c = HomeworkSteps.centreOnPage(host, dispute);
        // The press goes to the page view at the dispute's centre in page coordinates, not to the
        // mark view itself.
        HomeworkSteps.longPress(host, page, c[0], c[1]);
        // The judge popup is found by type among the shown views of the top window.
        FuheChooseLinearLayout judge = find((ViewGroup) host.current().getWindow().getDecorView(), FuheChooseLinearLayout.class);
        assertNotNull(host.describe(), judge);
        assertEquals("批错了", AppHost.texts(judge.findViewById(R.id.kk_tv_wrong)).get(0));
        judge.findViewById(R.id.kk_tv_wrong).performClick();
        host.runUntil(() -> find((ViewGroup) host.current().getWindow().getDecorView(), PostilChooseLinearLayout.class) != null, 5000);
        // By the time the answer chooser shows, the server must already hold recheckResult 1 for
        // dispute 801.
        assertEquals(1, fuhe(801).getInt("recheckResult"));

        // Then the answer, as text.
        PostilChooseLinearLayout answer = find((ViewGroup) host.current().getWindow().getDecorView(), PostilChooseLinearLayout.class);
        answer.findViewById(R.id.kk_rl_right).performClick();
        HomeworkSteps.waitForDialog(host, AnswerChooseDialog.class, 2000).findViewById(R.id.kk_ib_answer_text).performClick();
        EditText et = HomeworkSteps.waitForDialog(host, AddTextAnswerDialog.class, 2000).findViewById(R.id.kk_et_answer);
        et.setText("这一步确实算对了");
        // An Enter key-up on the field confirms the typed answer.
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        host.runUntil(() -> AppHost.texts(layer).contains("这一步确实算对了"), 5000);
        JSONArray answer801 = fuhe(801).getJSONArray("marks");
        // Exactly one mark must be stored as the dispute's answer, with the typed text as its
        // simpleComment.
        assertEquals(1, answer801.length());
        assertEquals("这一步确实算对了", answer801.getJSONObject(0).getString("simpleComment"));

        host.current().findViewById(R.id.kk_bt_commit).performClick();
        CommitFuheDialog commit = HomeworkSteps.waitForDialog(host, CommitFuheDialog.class, 2000);
        assertEquals("确定提交复核结果吗？", AppHost.texts(commit.getWindow().getDecorView()).get(0));
        // Confirming the dialog submits, after which the app is expected back on MainActivity.
        commit.findViewById(R.id.kk_bt_ok).performClick();

        // Both disputes are closed; the order leaves the 复核 list and its count.
        MainActivity main = host.waitFor(MainActivity.class, 5000);
        assertNotNull(host.describe(), main);
        assertEquals(main.getString(R.string.kk_commit_fuhe_succ), AppHost.latestToast());
        // Dispute 802 is not touched in this test, yet it must also read deal 2 after the submit.
        assertEquals(2, fuhe(801).getInt("deal"));
        assertEquals(2, fuhe(802).getInt("deal"));
        assertEquals(main.getString(R.string.kk_main_homework_recheck), AppHost.texts(main.findViewById(R.id.kk_tv_recheck)).get(0));
        // Asks the server for teacher 1's re-check list, the first ten from offset zero; it must
        // come back empty.
        assertEquals(0, HomeworkSteps.get(HomeworkSteps.HT + "1/orders/fuhe?localCount=0&requestCount=10").getJSONArray("orders").length());
    }

    private static JSONObject fuhe(int id) throws Exception {
        // Only page 0's fuheRecords are searched. An absent id yields null, on which the callers'
        // getInt would throw a NullPointerException.
        JSONArray recs = HomeworkSteps.order(1, 208).getJSONArray("pages").getJSONObject(0).getJSONArray("fuheRecords");
        for (int i = 0; i < recs.length(); i++) {
            if (recs.getJSONObject(i).getInt("id") == id) {
                return recs.getJSONObject(i);
            }
        }
        return null;
    }

    private static <T extends View> T find(ViewGroup root, Class<T> cls) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            // isShown skips instances left in the tree but not visible. The search runs
            // depth-first in child order and returns the first shown match.
            if (cls.isInstance(v) && v.isShown()) {
                return cls.cast(v);
            }
            if (v instanceof ViewGroup) {
                T t = find((ViewGroup) v, cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
