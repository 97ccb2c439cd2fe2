/*
 * Checks that an organisation teacher can switch the homework subject from the main screen. The
 * test clicks the switch control, picks mathematics in the dialog, and waits for the title to
 * change. It then reads the teacher record from the server to confirm that the stored subject
 * follows the choice. Finally it waits for the homework tab to be rebuilt with a list adapter.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.dialog.SubSwitchDialog;
import com.kk.modmodo.teacher.fragment.MainSubOneFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** An organisation teacher switches the homework subject. */
@RunWith(RobolectricTestRunner.class)
public class SwitchSubjectTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Each test starts from reset server records; the key is passed to the helper exactly as
        // spelled.
        AppHost.resetServerWithGuideSeen("showGuideViedo");
    }

    @Test
    public void switchToMathChangesTitleAndServerSubject() throws Exception {
        Activity main = host.startLoggedInToMain("13800000002", "abc123");
        TextView title = main.findViewById(R.id.kk_tv_title);
        View switcher = main.findViewById(R.id.kk_tv_switch_subject);
        // The starting title and a visible switcher show that this account may switch subjects.
        assertEquals("语文作业", title.getText().toString());
        assertEquals(View.VISIBLE, switcher.getVisibility());

        switcher.performClick();
        // Running the host briefly lets the click open the dialog before the test looks up the
        // latest one.
        host.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SubSwitchDialog && dialog.isShowing());
        dialog.findViewById(R.id.tv_ma).performClick();

        // describe() is the failure message, so a timeout reports which screen the app is on.
        assertTrue(host.describe(), host.runUntil(() -> "数学作业".equals(title.getText().toString()), 10000));
        host.runUntil(() -> !dialog.isShowing(), 2000);
        assertTrue(!dialog.isShowing());
        // After the switch, the server holds subject id 2 for teacher 2.
        assertEquals(2, teacher(2).getInt("subjectId"));

        // The pager makes the homework tab's view again, and it shows its list.
        MainSubOneFragment tab = HomeworkSteps.waitForScreen(host, MainSubOneFragment.class, 5000);
        ListView list = tab.getView().findViewById(R.id.kk_lv_homework);
        assertTrue(host.describe(), host.runUntil(() -> list.getAdapter() != null, 5000));
    }

    /**
     * Fetches /kkServer20/teacher/{tid} and returns content.teacher from the UTF-8 JSON body. A
     * missing key throws JSONException, and a failed request throws an IOException.
     */
    static JSONObject teacher(int tid) throws Exception {
        try (InputStream in = new URL("https://server.example/kkServer20/teacher/" + tid).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("content").getJSONObject("teacher");
        }
    }
}
