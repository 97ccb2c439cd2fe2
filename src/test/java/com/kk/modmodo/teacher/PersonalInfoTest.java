/*
 * Drives the profile screen from a logged-in main screen and edits it. It first checks that the
 * grade's delete icon only opens an informational dialog, then changes the school and the teaching
 * years and leaves through the save prompt. It then checks the result in three places: the teacher
 * record on the server, PersonalManager's in-memory user info, and the fields of a newly opened
 * profile screen. ShadowDialog.getLatestDialog is read right after each click that opens a dialog,
 * so the clicks must keep this order or the wrong dialog is checked.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.dialog.UpdateGradeDialog;
import com.kk.modmodo.teacher.personal.PersonalManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Edit the personal profile (我的 -> 个人资料), saved on leaving. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // The server state is reset before each test, so the profile starts from the same record
        // each time; the first assertion depends on this when it expects 8 years.
        AppHost.resetServer();
    }

    @Test
    public void changeSchoolAndExperienceSavedOnBack() {
        MainActivity main = host.startLoggedInToMain("13800000001", "abc123");
        PublicActivity info = AccountSteps.openMeEntry(host, main, R.id.kk_ll_personal_info);
        // Lets the screen's start-up work run on the looper before the experience label is read.
        host.run(300);
        assertEquals("8年", ((TextView) info.findViewById(R.id.kk_tv_experience)).getText().toString());

        // The teaching grade cannot be changed here: the dialog says whom to call.
        info.findViewById(R.id.iv_grade_del).performClick();
        Dialog grade = ShadowDialog.getLatestDialog();
        // The dialog is printed as the assertion message, so a failure shows which dialog actually
        // opened.
        assertTrue(String.valueOf(grade), grade instanceof UpdateGradeDialog && grade.isShowing());
        assertTrue(AppHost.texts(grade.getWindow().getDecorView()).toString().contains(info.getString(R.string.kk_personal_phone)));
        grade.findViewById(R.id.kk_bt_update_grade_ok).performClick();
        assertFalse(grade.isShowing());

        ((EditText) info.findViewById(R.id.kk_tv_school)).setText("海淀第二实验小学");
        info.findViewById(R.id.kk_ll_experience).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker value 9 later shows as "10年" and is saved as 10, so the picker's value is one
        // less than the year count.
        AppHost.findView(picker.getWindow().getDecorView(), NumberPicker.class).setValue(9);
        picker.findViewById(R.id.picker_submit).performClick();
        assertEquals("10年", ((TextView) info.findViewById(R.id.kk_tv_experience)).getText().toString());

        info.onBackPressed();
        Dialog save = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(save), save instanceof MyAlertDialog && save.isShowing());
        // The right button saves.
        assertEquals(info.getString(R.string.kk_save), ((TextView) save.findViewById(R.id.kk_bt_cancel)).getText().toString());
        save.findViewById(R.id.kk_bt_cancel).performClick();
        // Saving needs a server round trip before the profile activity closes, so the test waits
        // up to 10 s for the main activity to be current again.
        assertTrue(host.describe(), host.runUntil(() -> host.current() == main, 10000));
        assertEquals(info.getString(R.string.kk_update_profile_succ), AppHost.latestToast());

        JSONObject teacher = StubState.get("/kkServer20/teacher/1").optJSONObject("teacher");
        assertEquals("海淀第二实验小学", teacher.optString("school"));
        assertEquals(10, teacher.optInt("experience"));
        // The user info holds experience as the string "10", while the server record holds it as
        // an int.
        assertEquals("10", PersonalManager.getInstance().getUserInfo().getExperience());

        // The screen opened again shows the saved profile.
        main.findViewById(R.id.kk_ll_personal_info).performClick();
        // The reopened screen is a new PublicActivity, so its fields can only come from the saved
        // profile and not from the edits above.
        PublicActivity again = host.waitFor(PublicActivity.class, 5000);
        assertNotNull(host.describe(), again);
        assertEquals("海淀第二实验小学", ((EditText) again.findViewById(R.id.kk_tv_school)).getText().toString());
        assertEquals("10年", ((TextView) again.findViewById(R.id.kk_tv_experience)).getText().toString());
    }
}
