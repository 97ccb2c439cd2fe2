/*
 * Drives the incomplete-profile form from start to finish. One test logs in as an account whose
 * profile is unfinished. The other, in the same run, first logs in an organisation teacher by SMS,
 * closes the app and then registers a new phone. Both pass the form to fillAndSubmit, which
 * answers the camera, crop and gallery requests by writing JPEG files where the app points and
 * feeding results back, fills every text and picker row, and submits. The tests then check the
 * main screen, the 我的 tab and the teacher record the server holds.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.fragment.MainFragment;
import com.kk.modmodo.teacher.fragment.PerfectInfoFragment;
import com.kk.modmodo.teacher.fragment.PersonalFragment;
import com.kk.modmodo.teacher.fragment.RegisterFragment;
import com.kk.modmodo.teacher.fragment.RegisterSetPwdFragment;
import com.kk.modmodo.teacher.personal.PersonalManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** A teacher whose profile is incomplete fills in the form (pickers, photos) and submits it for audit. */
@RunWith(RobolectricTestRunner.class)
public class PerfectInfoTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();
    /**
     * mActivity and mForm are set by fillAndSubmit; type, pick and choosePhoto read them, so they
     * can run only after it has set them.
     */
    private Activity mActivity;
    private View mForm;

    @Before
    public void setUp() throws Exception {
        // This runs before each test; the second test then resets again with its guide flag set.
        AppHost.resetServer();
        // The device's storage is there (the app's capture request checks for it).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void completeProfileReachesMain() throws Exception {
        // Because this account's profile is incomplete, login leads to the form rather than to the
        // main screen, as the next line requires.
        host.startLoggedIn("13800000003", "abc123");
        PerfectInfoFragment form = AccountSteps.waitForScreen(host, PerfectInfoFragment.class, 5000);
        assertNotNull(host.describe(), form);
        Activity main = fillAndSubmit(form);

        // Submitted, so under review: the homework list says so, and so does 我的.
        String underway = main.getString(R.string.kk_audit_underway);
        // Searches the whole main window's view tree for the audit text for up to 5 s; on failure,
        // host.describe() is printed.
        assertTrue(host.describe(), host.runUntil(() -> AppHost.findText(main.getWindow().getDecorView(), underway) != null, 5000));
        main.findViewById(R.id.kk_rl_personal).performClick();
        PersonalFragment me = AccountSteps.waitForScreen(host, PersonalFragment.class, 5000);
        assertEquals(main.getString(R.string.kk_audit_status_underway),
                ((TextView) me.getView().findViewById(R.id.kk_tv_audit_status)).getText().toString());

        // Teacher 3 is the account logged in above; status 1 with an empty finishTime is what the
        // server holds right after submitting.
        JSONObject t = AccountSteps.serverTeacher(3);
        assertEquals(1, t.getJSONObject("status").getInt("status"));
        assertEquals("", t.getJSONObject("status").getString("finishTime"));
        assertEquals(0, StubState.get("/stub/teacher/3").getInt("assess"));
        assertEquals("陈", t.getString("lastName"));
        assertEquals("数学", t.getString("subject"));
        assertEquals("北师大版", t.getString("textbook"));
        // This value follows the experience picker's index 5 chosen in fillAndSubmit.
        assertEquals(6, t.getInt("experience"));
        // Non-empty image fields show that both the cropped avatar and the certificate reached the
        // server.
        assertFalse(t.getString("avatar").isEmpty());
        assertFalse(t.getString("certPic").isEmpty());
    }

    /** The same run: an organisation teacher logs in by SMS code and closes the app; then a new phone registers. */
    @Test
    public void newTeacherKeepsNothingOfTheLastOne() throws Exception {
        // The guide flag is set so that opening login is not held up by the guide screen.
        AppHost.resetServerWithGuideSeen("showGuide");
        View login = AccountSteps.openLogin(host).findViewById(R.id.kk_fl_content);
        login.findViewById(R.id.kk_bt_change_phone).performClick();
        AccountSteps.requestSmsCode(host, login, "13800000002");
        AccountSteps.type(login, R.id.kk_et_sms, AccountSteps.smsCode("13800000002"));
        login.findViewById(R.id.kk_bt_login).performClick();
        Activity org = host.waitFor(MainActivity.class, 15000);
        assertNotNull(host.describe(), org);
        // The app is closed here so that whatever this login left behind is still there when the
        // new phone registers.
        host.closeApp(org);

        AccountSteps.openLogin(host).findViewById(R.id.kk_bt_register).performClick();
        RegisterFragment register = AccountSteps.waitForScreen(host, RegisterFragment.class, 10000);
        AccountSteps.passSmsStep(host, register.getView(), "13900000007");
        RegisterSetPwdFragment setPwd = AccountSteps.waitForScreen(host, RegisterSetPwdFragment.class, 10000);
        AccountSteps.submitPasswords(setPwd.getView(), R.id.kk_et_pwd, R.id.kk_et_confirm_pwd, "pass_77", "pass_77");
        PerfectInfoFragment form = AccountSteps.waitForScreen(host, PerfectInfoFragment.class, 15000);
        assertNotNull(host.describe(), form);
        Activity main = fillAndSubmit(form);

        // Not an organisation teacher: no subject title or switch, no standby annotations.
        View home = HomeworkSteps.find(main, MainFragment.class).getView();
        assertNotEquals("语文作业", ((TextView) home.findViewById(R.id.kk_tv_title)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.kk_tv_switch_subject).getVisibility());
        main.findViewById(R.id.kk_rl_personal).performClick();
        PersonalFragment me = AccountSteps.waitForScreen(host, PersonalFragment.class, 5000);
        assertEquals(View.GONE, me.getView().findViewById(R.id.kk_ll_standby_postil).getVisibility());
    }

    /** Fills in the whole form (pickers, camera avatar, gallery certificate), submits it and returns the main screen. */
    private Activity fillAndSubmit(PerfectInfoFragment form) throws Exception {
        // Activity results below are delivered to this activity, the one hosting the form.
        mActivity = host.current();
        mForm = form.getView();
        // Waits up to 5 s until PersonalManager holds subjects, so the form's data is loaded
        // before any picker is opened.
        host.runUntil(() -> !PersonalManager.getInstance().getMapSubjects().isEmpty(), 5000);

        // Avatar: the system camera writes the photo, then the system crop writes the square.
        Intent capture = choosePhoto(R.id.kk_rl_avatar, R.id.kk_btn_camera, MediaStore.ACTION_IMAGE_CAPTURE);
        // The app reads the photo from the file it named in EXTRA_OUTPUT, so the result intent
        // below can be empty.
        writeJpeg((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640, 480);
        shadowOf(mActivity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // After the capture result, the next started activity must be the crop request, which
        // shows the app chained the two steps.
        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop writes to the path the app gave in its "output" extra, here as a 340 by 340
        // square.
        writeJpeg((Uri) crop.getParcelableExtra("output"), 340, 340);
        shadowOf(mActivity).receiveResult(crop, Activity.RESULT_OK, new Intent());

        type(R.id.kk_et_last_name, "陈");
        type(R.id.kk_et_first_name, "晓雯");
        // Each pick opens the row's dialog, sets its first wheel to the index, confirms and runs
        // 40 ms.
        pick(R.id.kk_ll_gender, 1);        // 女
        pick(R.id.kk_ll_experience, 5);    // 6年
        pick(R.id.kk_ll_degree, 2);
        pick(R.id.kk_ll_address, 0);       // first province and its first city
        pick(R.id.kk_ll_grade, 1);         // 初中
        pick(R.id.kk_ll_subject, 1);       // 数学
        pick(R.id.kk_ll_textbook, 1);      // 北师大版
        type(R.id.kk_et_school, "育才小学");
        type(R.id.kk_et_cert_no, "20161100321000555");

        // Certificate: a photo from the gallery.
        Intent gallery = choosePhoto(R.id.kk_upload_cert, R.id.kk_btn_gallery, Intent.ACTION_GET_CONTENT);
        // The gallery returns a URI instead of writing to a path the app gave, so the file goes in
        // the cache dir and its URI is the result's data.
        File cert = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cert.jpg");
        writeJpeg(Uri.fromFile(cert), 1600, 1000);
        shadowOf(mActivity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cert)));

        mForm.findViewById(R.id.kk_bt_commit).performClick();
        Activity main = host.waitFor(MainActivity.class, 15000);
        // The latest toast is added to the failure message, since a rejected submit would show
        // there.
        assertNotNull(host.describe() + "\ntoast: " + AppHost.latestToast(), main);
        return main;
    }

    /**
     * setText puts the text in directly, without key events.
     */
    private void type(int id, String text) {
        ((EditText) mForm.findViewById(id)).setText(text);
    }

    private void pick(int rowId, int index) {
        HomeworkSteps.pick(host, mForm.findViewById(rowId), index);
    }

    /**
     * Taps the photo row and a choice in the photo dialog; the app asks the system for the photo.
     * A permission prompt on the way is accepted and the choice tapped again. Returns the request.
     */
    private Intent choosePhoto(int rowId, int buttonId, String action) {
        mForm.findViewById(rowId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        // peek leaves the intent queued, so a permission request can be checked without consuming
        // it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            // Runs 100 ms so the permission answer is processed before the choice is tapped again.
            host.run(100);
            dialog.findViewById(buttonId).performClick();
        }
        // get removes the request from the queue, so later calls see only intents started after
        // it.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("toast: " + AppHost.latestToast(), request);
        assertEquals(action, request.getAction());
        return request;
    }

    private static void writeJpeg(Uri uri, int w, int h) throws Exception {
        // uri.getPath() is used as a plain file path, so this works only for file URIs like the
        // ones the app and the test build.
        File f = new File(uri.getPath());
        // The camera and crop targets may sit in folders that do not exist yet.
        f.getParentFile().mkdirs();
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A single flat colour is enough for the app to decode and upload a valid image.
        bm.eraseColor(Color.rgb(120, 160, 200));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
