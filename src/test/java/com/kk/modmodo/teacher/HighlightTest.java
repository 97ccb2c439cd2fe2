/*
 * Follows one order from marking to a stored key part. Marks are posted to the server first; the
 * app is started and resumes the order, and the marking is submitted. The teacher then boxes a
 * mark, adds a knowledge point and a wrong reason, and submits. Between steps the test waits for
 * fragments and dialogs through HomeworkSteps. At the end it reads the key part and the order back
 * from the server to compare ids, the mark comment and the status. Every app action goes through
 * one AppHost.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import com.kk.modmodo.teacher.bean.KnowledgeItem;
import com.kk.modmodo.teacher.dialog.CommitPostilScoreDialog;
import com.kk.modmodo.teacher.dialog.HomeworkHintDialog;
import com.kk.modmodo.teacher.dialog.SelectReasonDialog;
import com.kk.modmodo.teacher.dialog.ToHighlightDialog;
import com.kk.modmodo.teacher.fragment.CommitSuccFragment;
import com.kk.modmodo.teacher.fragment.EditEmphasisFragment;
import com.kk.modmodo.teacher.fragment.SelectKnowledgeFragment;
import com.kk.modmodo.teacher.fragment.ShowToHighlightFragment;
import com.kk.modmodo.teacher.fragment.ToHighlightFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Highlight key questions after marking (划重点: box, knowledge point, reason). */
@RunWith(RobolectricTestRunner.class)
public class HighlightTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @After
    public void tearDown() {
        host.end();
    }

    @Test
    public void markedOrderGetsAKeyPartWithKnowledgeAndReason() throws Exception {
        // Earlier, teacher 1 took order 202 and put a ✓ and a ✗ on its page, then left the app.
        HomeworkSteps.post(HomeworkSteps.HT + "1/start/order/202", "");
        // Both marks go to page image 1021 at coordinates given as fractions of the page; the
        // second carries a URL-encoded comment in its form body.
        HomeworkSteps.post(HomeworkSteps.HT + "1/mark/0", "imgId=1021&markTypeValue=1&x=0.5&y=0.25");
        HomeworkSteps.post(HomeworkSteps.HT + "1/mark/0", "imgId=1021&markTypeValue=2&x=0.45&y=0.5&comment=%E6%BC%8F%E5%86%99%E5%8D%95%E4%BD%8D");

        // At the start the app offers to go on marking it.
        host.startLoggedIn("13800000001", "abc123");
        // Accepting the hint dialog opens the marking screen for that order.
        HomeworkSteps.waitForDialog(host, HomeworkHintDialog.class, 5000).findViewById(R.id.kk_bt_ok).performClick();
        HomeworkSteps.waitForPages(host);
        // Two children on page 0's mark layer mean both posted marks are drawn.
        host.runUntil(() -> HomeworkSteps.marks(HomeworkSteps.page(host, 0)).getChildCount() == 2, 5000);
        host.current().findViewById(R.id.kk_bt_commit).performClick();
        HomeworkSteps.waitForDialog(host, CommitPostilScoreDialog.class, 2000).findViewById(R.id.kk_bt_ok).performClick();

        // 提交成功 -> 划重点
        CommitSuccFragment succ = HomeworkSteps.waitForScreen(host, CommitSuccFragment.class, 5000);
        succ.getView().findViewById(R.id.kk_ib_write_emphasis).performClick();
        ShowToHighlightFragment show = HomeworkSteps.waitForScreen(host, ShowToHighlightFragment.class, 5000);
        // The page and its layer may not exist yet, so each poll checks them for null before
        // counting children.
        host.runUntil(() -> HomeworkSteps.page(host, 0) != null && HomeworkSteps.marks(HomeworkSteps.page(host, 0)) != null
                && HomeworkSteps.marks(HomeworkSteps.page(host, 0)).getChildCount() == 2, 8000);
        show.getView().findViewById(R.id.kk_ib_to_highlight).performClick();

        // The box (centred at first) takes in the ✗ mark.
        HomeworkSteps.waitForScreen(host, ToHighlightFragment.class, 5000);
        // The intro dialog is dismissed so that the box screen behind it can be used.
        HomeworkSteps.waitForDialog(host, ToHighlightDialog.class, 3000).dismiss();
        ViewGroup boxed = host.current().findViewById(R.id.kk_rl_addpostil);
        // Waits for the box layer to hold two children before confirming with the OK button.
        host.runUntil(() -> boxed.getChildCount() == 2, 5000);
        host.current().findViewById(R.id.kk_bt_ok).performClick();

        // Knowledge point and wrong reason, then submit.
        EditEmphasisFragment edit = HomeworkSteps.waitForScreen(host, EditEmphasisFragment.class, 5000);
        edit.getView().findViewById(R.id.kk_ib_add_knowledge).performClick();
        SelectKnowledgeFragment select = HomeworkSteps.waitForScreen(host, SelectKnowledgeFragment.class, 5000);
        ListView lv = select.getView().findViewById(R.id.kk_lv_knowledge);
        host.runUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 5000);
        // pos stays -1 if no item has that text; if several do, the loop keeps the last match.
        int pos = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if ("两位数乘法".equals(((KnowledgeItem) lv.getAdapter().getItem(i)).getText())) {
                pos = i;
            }
        }
        // No row view is passed; the position also serves as the item id.
        lv.performItemClick(null, pos, pos);
        select.getView().findViewById(R.id.kk_ib_right).performClick();
        edit = HomeworkSteps.waitForScreen(host, EditEmphasisFragment.class, 5000);
        edit.getView().findViewById(R.id.kk_ib_reason).performClick();
        SelectReasonDialog reason = HomeworkSteps.waitForDialog(host, SelectReasonDialog.class, 5000);
        ViewGroup tags = reason.findViewById(R.id.kk_tfl_tag);
        // The second tag in the reason layout must read 计算错误, and clicking it selects that reason.
        assertEquals("计算错误", AppHost.texts(tags.getChildAt(1)).get(0));
        tags.getChildAt(1).performClick();
        reason.findViewById(R.id.kk_bt_ok).performClick();
        // A short run lets the dialog close and the edit screen refresh before its texts are read.
        host.run(300);
        // The chosen point is shown with a leading # and a trailing full-width space.
        assertTrue(AppHost.texts(edit.getView()).contains("#两位数乘法　"));
        edit.getView().findViewById(R.id.kk_ib_right).performClick();

        // Submitting returns to the show screen, so the wait needs the show fragment present and
        // the edit fragment gone.
        host.runUntil(() -> host.current() != null && HomeworkSteps.find(host.current(), ShowToHighlightFragment.class) != null
                && HomeworkSteps.find(host.current(), EditEmphasisFragment.class) == null, 8000);
        assertEquals(host.current().getString(R.string.kk_homework_commit_succ), AppHost.latestToast());
        assertTrue(host.describe(), AppHost.texts(host.current().getWindow().getDecorView()).contains("已划重点(1)"));
        // One key part must exist, on image 1021, with knowledge note id 411, wrong-reason id 2
        // and the boxed mark's comment.
        JSONArray parts = HomeworkSteps.get(HomeworkSteps.HT + "1/order/202/key/image/parts").getJSONArray("keyParts");
        assertEquals(1, parts.length());
        JSONObject part = parts.getJSONObject(0);
        assertEquals(1021, part.getInt("parentImgId"));
        assertEquals(411, part.getJSONArray("keyNotes").getJSONObject(0).getInt("id"));
        assertEquals(2, part.getJSONArray("wrongWhys").getJSONObject(0).getInt("id"));
        assertEquals("漏写单位", part.getJSONArray("marks").getJSONObject(0).getString("simpleComment"));
        // Its only ✗ now lies in a key part: the order is done.
        assertEquals(3, HomeworkSteps.order(1, 202).getInt("status"));
    }
}
