/*
 * Drives a teacher whose profile review failed through to a fixed profile. The Me tab shows the
 * failed status, and tapping it opens the audit progress screen with the rejection reason. From
 * there the profile form opens prefilled, one field is edited and the form is submitted. Each step
 * waits for the next fragment with AccountSteps.waitForScreen and asserts it is non-null, using
 * host.describe() as the message so a timeout reports the current screen state. After submitting,
 * it checks the toast, the return to the progress screen, and the teacher record read back through
 * AccountSteps.serverTeacher.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.fragment.AuditProgressFragment;
import com.kk.modmodo.teacher.fragment.PerfectInfoFragment;
import com.kk.modmodo.teacher.fragment.PersonalFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A rejected teacher sees the audit progress from the Me tab, edits the profile and resubmits it. */
@RunWith(RobolectricTestRunner.class)
public class AuditProgressTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void rejectedProfileIsFixedFromAuditProgress() throws Exception {
        MainActivity main = (MainActivity) host.startLoggedIn("13800000005", "abc123");
        main.findViewById(R.id.kk_rl_personal).performClick();
        PersonalFragment me = AccountSteps.waitForScreen(host, PersonalFragment.class, 5000);
        assertNotNull(host.describe(), me);
        // The status row must show the failed-audit string before the rejection flow below can be
        // reached.
        assertEquals(main.getString(R.string.kk_audit_status_failed), text(me.getView(), R.id.kk_tv_audit_progress));
        me.getView().findViewById(R.id.kk_ll_audit_progress).performClick();

        AuditProgressFragment progress = AccountSteps.waitForScreen(host, AuditProgressFragment.class, 5000);
        assertNotNull(host.describe(), progress);
        // The progress view is kept in p and read again after the submission, so the later
        // visibility check runs on this same view instance.
        View p = progress.getView();
        assertEquals("教师资格证照片不清晰", text(p, R.id.kk_tv_hint_step3));
        assertEquals(View.VISIBLE, p.findViewById(R.id.kk_tv_update_profile).getVisibility());
        p.findViewById(R.id.kk_ll_update_profile).performClick();

        // The form opens filled in; the photos on the server are kept.
        PerfectInfoFragment form = AccountSteps.waitForScreen(host, PerfectInfoFragment.class, 5000);
        assertNotNull(host.describe(), form);
        EditText school = form.getView().findViewById(R.id.kk_et_school);
        assertEquals("朝阳实验小学", school.getText().toString());
        school.setText("朝阳第二实验小学");
        form.getView().findViewById(R.id.kk_bt_commit).performClick();

        String done = main.getString(R.string.kk_hint_commit_info_succ);
        // Waits up to 10000 ms for both conditions at once: the success toast and the progress
        // screen being back on top, so navigation has finished before the checks.
        host.runUntil(() -> done.equals(AppHost.latestToast()) && AccountSteps.screen(host) instanceof AuditProgressFragment, 10000);
        assertEquals(done, AppHost.latestToast());
        // Back on the progress screen, refreshed: no rejection any more.
        assertEquals(host.describe(), View.GONE, p.findViewById(R.id.kk_tv_update_profile).getVisibility());
        // Only the school was edited; lastName, subjectId and grade must keep their earlier
        // values, showing the prefilled form sent them back unchanged, and the nested status value
        // must now be 1.
        JSONObject t = AccountSteps.serverTeacher(5);
        assertEquals("朝阳第二实验小学", t.getString("school"));
        assertEquals("周", t.getString("lastName"));
        assertEquals(1, t.getInt("subjectId"));
        assertEquals(5, t.getInt("grade"));
        assertEquals(1, t.getJSONObject("status").getInt("status"));
    }

    /**
     * Casts the view with this id under root to TextView and returns its text as a String; a
     * missing id ends in NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
