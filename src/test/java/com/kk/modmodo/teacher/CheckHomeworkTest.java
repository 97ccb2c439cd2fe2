/*
 * Runs teacher 1's marking of pool order 202. grabPoolOrder logs in, opens the order, waits for
 * its pages and presses start; each test then adds, moves or removes marks and checks both the
 * page's mark layer and the stub's stored marks. Marks are placed by long-pressing at a fraction
 * of the page size, which opens a ✓/✗ popup. The ✗ side leads to a chooser for text, voice or
 * picture answers. The voice and photo tests first set Robolectric shadows for the microphone,
 * media lengths, camera, permissions and storage, and the last test checks that submitting with no
 * marks is refused.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.kk.modmodo.teacher.activity.CameraActivity;
import com.kk.modmodo.teacher.activity.PhotoCropActivity;
import com.kk.modmodo.teacher.dialog.AddTextAnswerDialog;
import com.kk.modmodo.teacher.dialog.AnswerChooseDialog;
import com.kk.modmodo.teacher.dialog.CommitPostilDialog;
import com.kk.modmodo.teacher.dialog.CommitPostilScoreDialog;
import com.kk.modmodo.teacher.dialog.RemovePostilDialog;
import com.kk.modmodo.teacher.fragment.AddVoiceFragment;
import com.kk.modmodo.teacher.fragment.CommitSuccFragment;
import com.kk.modmodo.teacher.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Take an order from the pool and mark the homework (✓, ✗ with text, score). */
@RunWith(RobolectricTestRunner.class)
public class CheckHomeworkTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    /**
     * host.end() runs after every test, failed ones included.
     */
    @After
    public void tearDown() {
        host.end();
    }

    /** Teacher 1 opens pool order 202 (one page), grabs it and starts marking. Returns page 1's view. */
    private View grabPoolOrder() {
        host.startLoggedIn("13800000001", "abc123");
        HomeworkSteps.openOrderFromList(host, 1, 202);
        HomeworkSteps.waitForPages(host);
        // Marking starts with kk_ib_start; the commit button turning visible is what the wait
        // treats as marking having begun.
        host.current().findViewById(R.id.kk_ib_start).performClick();
        host.runUntil(() -> host.current().findViewById(R.id.kk_bt_commit).getVisibility() == View.VISIBLE, 5000);
        return HomeworkSteps.page(host, 0);
    }

    /** A long press on an empty spot of the page opens the ✓/✗ popup there; returns its button. */
    private View popup(View page, float fx, float fy, int button) {
        // fx and fy are fractions of the page size, so 0.5f, 0.3f presses at half the width and
        // 30% of the height, whatever the layout size.
        HomeworkSteps.longPress(host, page, page.getWidth() * fx, page.getHeight() * fy);
        View b = host.current().findViewById(button);
        // A long press that missed leaves no popup, so the failure prints the host description.
        assertNotNull("no popup\n" + host.describe(), b);
        return b;
    }

    private void addTextAnswer(View page, float fx, float fy, String text) {
        // Takes the ✗ path: popup, answer chooser, text dialog; the Enter key release is the only
        // confirmation sent, so the dialog must submit on it.
        popup(page, fx, fy, R.id.kk_rl_right).performClick();
        HomeworkSteps.waitForDialog(host, AnswerChooseDialog.class, 2000).findViewById(R.id.kk_ib_answer_text).performClick();
        EditText et = HomeworkSteps.waitForDialog(host, AddTextAnswerDialog.class, 2000).findViewById(R.id.kk_et_answer);
        et.setText(text);
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void grabMarkAndSubmitFinishesTheOrderWithTheScore() throws Exception {
        View page = grabPoolOrder();
        // The order status is 1 right after grabbing and must be 2 after the submission below.
        assertEquals(1, HomeworkSteps.order(1, 202).getInt("status"));

        popup(page, 0.5f, 0.3f, R.id.kk_rl_left).performClick();
        // Each mark is one child of the marks layer, so the count rises by one per added mark.
        host.runUntil(() -> HomeworkSteps.marks(page).getChildCount() == 1, 5000);
        addTextAnswer(page, 0.5f, 0.7f, "单位写错了");
        host.runUntil(() -> HomeworkSteps.marks(page).getChildCount() == 2, 5000);

        // Stored marks keep their order: the ✓ has type 1, and the text answer has type 2 with its
        // text in simpleComment.
        JSONArray marks = HomeworkSteps.serverMarks(1, 202, 0);
        assertEquals(2, marks.length());
        assertEquals(1, marks.getJSONObject(0).getInt("type"));
        assertEquals(2, marks.getJSONObject(1).getInt("type"));
        assertEquals("单位写错了", marks.getJSONObject(1).getString("simpleComment"));
        assertTrue(AppHost.texts(page).contains("单位写错了"));

        host.current().findViewById(R.id.kk_bt_commit).performClick();
        CommitPostilScoreDialog score = HomeworkSteps.waitForDialog(host, CommitPostilScoreDialog.class, 2000);
        // The exact texts of the score dialog: the title, one correct and one wrong (matching the
        // two marks above), then the two buttons.
        assertEquals(java.util.Arrays.asList("作业评分", "对", "1", "错", "1", "提交", "取消"),
                AppHost.texts(score.getWindow().getDecorView()));
        // Choosing kk_iv_b and then OK must store the score B and move the order to status 2.
        score.findViewById(R.id.kk_iv_b).performClick();
        score.findViewById(R.id.kk_bt_ok).performClick();

        HomeworkSteps.waitForScreen(host, CommitSuccFragment.class, 5000);
        JSONObject order = HomeworkSteps.order(1, 202);
        assertEquals(2, order.getInt("status"));
        assertEquals("B", order.getString("score"));
    }

    @Test
    public void voiceAnswerIsRecordedAndUploaded() throws Exception {
        // The microphone hands over what it has picked up since recording began (16000 samples
        // a second); the media framework reads an MP3's length from its size (32 kbit/s, as
        // recorded).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The time of the first read and the number of samples already handed out, both kept
            // across reads.
            private long mStart, mDelivered;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                long now = System.nanoTime();
                if (mStart == 0) {
                    mStart = now;
                }
                // 62500 ns per sample gives 16000 samples a second. For example, 0.5 s after the
                // first read, 8000 samples are due minus those already delivered, capped by
                // sizeInShorts.
                int n = (int) Math.min(sizeInShorts, (now - mStart) / 62500 - mDelivered);
                for (int i = 0; i < n; i++) {
                    // Fills the buffer with a sine wave of amplitude 8000, so the recorder
                    // receives non-silent samples.
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin((mDelivered + i) / 8.0));
                }
                mDelivered += n;
                return n;
            }
        });
        File voiceDir = new File(Constants.SD_PATH_CHECKHOMEWORK_VOICE);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            for (File f : voiceDir.listFiles()) {
                if (DataSource.toDataSource(f.getPath()).equals(ds)) {
                    // Duration in ms is bytes × 8 bits divided by 32 bits per ms (32 kbit/s); a
                    // 10000-byte file reports 2500 ms.
                    return new ShadowMediaPlayer.MediaInfo((int) (f.length() * 8 / 32), 0);
                }
            }
            // Returns null for any source that is not a file in the voice folder.
            return null;
        });
        // RECORD_AUDIO is granted before the order is opened, so no permission prompt appears
        // during recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View page = grabPoolOrder();

        popup(page, 0.5f, 0.5f, R.id.kk_rl_right).performClick();
        HomeworkSteps.waitForDialog(host, AnswerChooseDialog.class, 2000).findViewById(R.id.kk_ib_answer_voice).performClick();
        View record = host.current().findViewById(R.id.kk_iv_record);
        host.runUntil(record::isShown, 2000);
        assertTrue(host.describe(), record.isShown());
        // The DOWN and UP events share downTime t, forming one press held for about 2500 ms of run
        // time.
        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        host.run(2500);
        record.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // The recording shows as 2" on the page; the stub must store one mark of type 6 with
        // seconds 2.
        host.runUntil(() -> HomeworkSteps.marks(page).getChildCount() == 1 && AppHost.texts(page).contains("2\""), 8000);

        JSONArray marks = HomeworkSteps.serverMarks(1, 202, 0);
        assertEquals(host.describe() + " toast " + AppHost.latestToast(), 1, marks.length());
        assertEquals(6, marks.getJSONObject(0).getInt("type"));
        assertEquals(2, marks.getJSONObject(0).getInt("seconds"));
        assertTrue(AppHost.texts(page).toString(), AppHost.texts(page).contains("2\""));
    }

    @Test
    public void photoAnswerIsTakenCroppedAndUploaded() throws Exception {
        View page = grabPoolOrder();
        // The camera feature, camera permission, mounted external storage and StatFs figures are
        // all set before the camera screen is opened.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        popup(page, 0.5f, 0.5f, R.id.kk_rl_right).performClick();
        HomeworkSteps.waitForDialog(host, AnswerChooseDialog.class, 2000).findViewById(R.id.kk_ib_answer_picture).performClick();
        CameraActivity camera = host.waitFor(CameraActivity.class, 3000);
        assertNotNull(host.describe(), camera);
        camera.findViewById(R.id.kk_iv_camera).performClick();
        // The camera hands the JPEG it took to the picture callback the screen registered.
        Bitmap shot = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Calls the activity's picture callback directly with a 480×640 white JPEG at quality 90,
        // passing null as the camera.
        camera.onPictureTaken(jpeg.toByteArray(), null);
        PhotoCropActivity crop = host.waitFor(PhotoCropActivity.class, 3000);
        assertNotNull(host.describe(), crop);
        // Runs 300 ms so the crop screen is set up before OK is pressed.
        host.run(300);
        crop.findViewById(R.id.kk_iv_ok).performClick();
        host.runUntil(() -> !(host.current() instanceof PhotoCropActivity), 8000);
        // The photo is kept and the voice notes screen opens on it; saved, the photo's mark is on the page.
        AddVoiceFragment notes = HomeworkSteps.waitForScreen(host, AddVoiceFragment.class, 3000);
        // kk_ib_right saves the notes screen, and the marking fragment must come back.
        notes.getView().findViewById(R.id.kk_ib_right).performClick();
        HomeworkSteps.waitForScreen(host, com.kk.modmodo.teacher.fragment.CheckHomeworkFragment.class, 3000);
        host.runUntil(() -> HomeworkSteps.marks(page).getChildCount() == 1, 3000);
        assertEquals(host.describe(), 1, HomeworkSteps.marks(page).getChildCount());
        assertTrue(AppHost.texts(page).contains("查看图片"));

        JSONArray marks = HomeworkSteps.serverMarks(1, 202, 0);
        assertEquals(1, marks.length());
        // The photo mark has type 0 and a non-empty subImg url.
        assertEquals(0, marks.getJSONObject(0).getInt("type"));
        assertTrue(marks.getJSONObject(0).getJSONObject("subImg").getString("url").length() > 0);
    }

    @Test
    public void markIsMovedThenDeleted() throws Exception {
        View page = grabPoolOrder();
        popup(page, 0.5f, 0.3f, R.id.kk_rl_left).performClick();
        host.runUntil(() -> HomeworkSteps.marks(page).getChildCount() == 1, 5000);
        // The stub's stored y before the drag; the drag below must make it larger.
        double y0 = HomeworkSteps.serverMarks(1, 202, 0).getJSONObject(0).getDouble("y");

        ViewGroup layer = HomeworkSteps.marks(page);
        View mark = layer.getChildAt(0);
        // centreOnPage gives the mark's centre in page coordinates, so the drag and the long press
        // land on it.
        float[] c = HomeworkSteps.centreOnPage(host, mark);
        HomeworkSteps.drag(host, page, c[0], c[1], c[0], c[1] + 60);
        // Polls until the stored y grows; JSON errors are rethrown as AssertionError because the
        // lambda cannot throw checked exceptions.
        host.runUntil(() -> {
            try {
                return HomeworkSteps.serverMarks(1, 202, 0).getJSONObject(0).getDouble("y") > y0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
        double y1 = HomeworkSteps.serverMarks(1, 202, 0).getJSONObject(0).getDouble("y");
        // Stored y is a fraction of the layer height: a 60 px drag on a 1200 px layer adds 0.05,
        // with a tolerance of 0.02.
        assertEquals(60.0 / layer.getHeight(), y1 - y0, 0.02);

        c = HomeworkSteps.centreOnPage(host, mark);
        // A long press on an existing mark opens the remove dialog instead of the ✓/✗ popup.
        HomeworkSteps.longPress(host, page, c[0], c[1]);
        HomeworkSteps.waitForDialog(host, RemovePostilDialog.class, 2000).findViewById(R.id.kk_bt_ok).performClick();
        host.runUntil(() -> layer.getChildCount() == 0, 5000);
        assertEquals(host.current().getString(R.string.kk_remove_postil_succ), AppHost.latestToast());
        assertEquals(0, HomeworkSteps.serverMarks(1, 202, 0).length());
    }

    @Test
    public void submitWithAnUnmarkedPageIsRefused() throws Exception {
        // No marks are added before committing.
        grabPoolOrder();
        host.current().findViewById(R.id.kk_bt_commit).performClick();
        CommitPostilDialog hint = HomeworkSteps.waitForDialog(host, CommitPostilDialog.class, 2000);
        // The first text in the hint dialog must be the no-marks message.
        assertEquals(host.current().getString(R.string.kk_hint_no_checkhomework),
                AppHost.texts(hint.getWindow().getDecorView()).get(0));
        hint.findViewById(R.id.kk_bt_ok).performClick();
        // Confirming the hint keeps the marking fragment open, and the order status stays 1.
        assertTrue(host.describe(), HomeworkSteps.find(host.current(), com.kk.modmodo.teacher.fragment.CheckHomeworkFragment.class) != null);
        assertEquals(1, HomeworkSteps.order(1, 202).getInt("status"));
    }
}
