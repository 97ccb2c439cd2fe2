/*
 * Runs the saved-annotation flow from start to finish. A teacher logs in, starts marking an order
 * and places one mark, then saves that mark under a name. The test then opens the Me tab's manage
 * list and deletes the saved mark. Each click acts on the current activity through AppHost and
 * HomeworkSteps, and runUntil waits for the screen or view state that the click leads to. After
 * saving and again after deleting, names() reads the server's record so the UI and the stored list
 * are checked together.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.dialog.AddPostilDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.dialog.StandbyPostilName;
import com.kk.modmodo.teacher.fragment.PersonalFragment;
import com.kk.modmodo.teacher.fragment.StandbyPostilFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Keep a library of saved ("standby") annotations: save one while marking, then manage them. */
@RunWith(RobolectricTestRunner.class)
public class StandbyPostilTest {

    /**
     * This is the server query whose marks array names() reads after each change.
     */
    private static final String MARKSET = "https://server.example/kkServer20/teacher/markset?tid=2&subjId=1&localCount=0&requestCount=10";

    /**
     * Each test gets its own host, which tearDown ends, so activities do not carry over between
     * tests.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Server records are reset so the expected name list starts from the same contents every
        // run.
        AppHost.resetServer();
    }

    @After
    public void tearDown() {
        host.end();
    }

    /**
     * Joins every mark name from the server, each followed by ';', so the stored order can be
     * checked with one string. For example, a new name ahead of one that was already there gives
     * "new;old;". An empty array gives "", and a missing marks key throws JSONException.
     */
    private static String names() throws Exception {
        JSONArray marks = HomeworkSteps.get(MARKSET).getJSONArray("marks");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < marks.length(); i++) {
            sb.append(marks.getJSONObject(i).getString("name")).append(';');
        }
        return sb.toString();
    }

    @Test
    public void markSavedAsStandbyIsListedThenDeleted() throws Exception {
        // The organisation teacher 李明 marks his order 211 (语文) with a ✓.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Logs in with the phone number and password that the seeded records accept.
        host.startLoggedIn("13800000002", "abc123");
        HomeworkSteps.openOrderFromList(host, 0, 211);
        HomeworkSteps.waitForPages(host);
        // The start button switches the page into marking mode, and the commit button showing is
        // the sign that this mode is ready.
        host.current().findViewById(R.id.kk_ib_start).performClick();
        host.runUntil(() -> host.current().findViewById(R.id.kk_bt_commit).getVisibility() == View.VISIBLE, 5000);
        View page = HomeworkSteps.page(host, 0);
        // Long-presses at half the page width and 40% of its height; on a 1000×800 page that is
        // the point (500, 320).
        HomeworkSteps.longPress(host, page, page.getWidth() * 0.5f, page.getHeight() * 0.4f);
        // The left option of the long-press menu places a mark. Exactly one child in the marks
        // layer confirms that a single mark was added.
        host.current().findViewById(R.id.kk_rl_left).performClick();
        ViewGroup layer = HomeworkSteps.marks(page);
        host.runUntil(() -> layer.getChildCount() == 1, 5000);

        // Long press on the ✓: save it as a standby annotation, first without a name.
        float[] c = HomeworkSteps.centreOnPage(host, layer.getChildAt(0));
        HomeworkSteps.longPress(host, page, c[0], c[1]);
        HomeworkSteps.waitForDialog(host, AddPostilDialog.class, 2000).findViewById(R.id.kk_btn_add_postil).performClick();
        StandbyPostilName name = HomeworkSteps.waitForDialog(host, StandbyPostilName.class, 2000);
        EditText et = name.findViewById(R.id.kk_et_postil_name);
        // An empty name is tried first. The OK click must leave the same dialog open with a toast,
        // so the valid name can then be typed into the same field.
        et.setText("");
        name.findViewById(R.id.kk_bt_ok).performClick();
        assertEquals("请设置备用批注名称", AppHost.latestToast());
        assertTrue(name.isShowing());
        et.setText("书写工整");
        name.findViewById(R.id.kk_bt_ok).performClick();
        // Saving is asynchronous, so the test waits until the success toast appears before reading
        // the server.
        host.runUntil(() -> host.current().getString(R.string.kk_upload_collect_postil_success).equals(AppHost.latestToast()), 5000);
        assertEquals(host.current().getString(R.string.kk_upload_collect_postil_success), AppHost.latestToast());
        // The new name comes before the one that was already stored, so a save adds to the list
        // rather than replacing it.
        assertEquals("书写工整;错别字提示;", names());

        // Me tab -> 备用批注 (manage mode): the saved one is listed; delete it.
        host.current().findViewById(R.id.kk_ib_back).performClick();
        // The back button leaves the marking screen, and waitFor returns the main activity once it
        // is current.
        MainActivity main = host.waitFor(MainActivity.class, 5000);
        main.findViewById(R.id.kk_rl_personal).performClick();
        PersonalFragment me = HomeworkSteps.waitForScreen(host, PersonalFragment.class, 5000);
        me.getView().findViewById(R.id.kk_ll_standby_postil).performClick();
        StandbyPostilFragment manage = HomeworkSteps.waitForScreen(host, StandbyPostilFragment.class, 5000);
        ListView lv = manage.getView().findViewById(R.id.kk_lv_standby_postil);
        // Rows are filled after a server read, so the test waits until the label appears before it
        // searches the rows.
        host.runUntil(() -> AppHost.texts(lv).contains("批注名称：书写工整"), 5000);
        assertTrue(AppHost.texts(lv).toString(), AppHost.texts(lv).contains("批注名称：书写工整"));
        View row = null;
        // Only child views on screen are searched. If several rows match, the last one is kept;
        // the wait above ensures that one is present.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (AppHost.texts(lv.getChildAt(i)).contains("批注名称：书写工整")) {
                row = lv.getChildAt(i);
            }
        }
        row.findViewById(R.id.kk_ll_delete_postil).performClick();
        MyAlertDialog confirm = HomeworkSteps.waitForDialog(host, MyAlertDialog.class, 2000);
        // The first text in the dialog's view tree is the question it asks.
        assertEquals("您确定要删除当前批注吗？", AppHost.texts(confirm.getWindow().getDecorView()).get(0));
        // In this dialog the kk_bt_cancel button performs the delete, as the wait for the row to
        // disappear shows.
        confirm.findViewById(R.id.kk_bt_cancel).performClick();
        host.runUntil(() -> !AppHost.texts(lv).contains("批注名称：书写工整"), 5000);

        // Only the annotation that existed before the test is still stored on the server.
        assertEquals("错别字提示;", names());
        host.runUntil(() -> AppHost.texts(lv).contains("批注名称：错别字提示"), 2000);
        assertTrue(AppHost.texts(lv).toString(), AppHost.texts(lv).contains("批注名称：错别字提示"));
    }
}
