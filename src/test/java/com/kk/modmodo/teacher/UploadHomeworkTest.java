/*
 * Covers uploading homework photos for a student and editing the photos taken. The PhotoCamera
 * shadow replaces the camera so each shot returns a generated JPEG. setUp registers a back-facing
 * camera at index 0. openChineseUpload walks from the Me tab to the student list and then to the
 * empty Chinese upload screen, which both tests use. One test takes a photo, uploads it, and looks
 * for the new unfinished order on the server. The other takes two photos, deletes the first in the
 * thumbnail pager, and checks the files on disk and the upload grid.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.fragment.SelectSubjectFragment;
import com.kk.modmodo.teacher.fragment.UploadWorkFragment;
import com.kk.modmodo.teacher.utils.camera.ClickThumbActivity;
import com.kk.modmodo.teacher.utils.camera.WorkCameraActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;

import linj.FileOperateUtil;
import linj.album.view.AlbumViewPager;

/** An organisation teacher uploads homework for a student (student row 修改科目 -> subject -> camera -> 上传). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UploadHomeworkTest.PhotoCamera.class)
public class UploadHomeworkTest {

    /** The device camera: a shot gives a JPEG of a page (Robolectric's own gives no bytes). */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Calls the shutter callback first and then the JPEG callback with generated bytes. The
         * raw callback is never called, and the Camera argument passed to onPictureTaken is null.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(page(), null);
            }
        }

        /**
         * Draws a 640×480 white page with blue horizontal rules every 40 px, at y = 40, 80, … 440
         * (eleven lines, each from x 20 to 620). The image is encoded as JPEG through ImageIO, and
         * any encoding failure is rethrown as IllegalStateException.
         */
        private static byte[] page() {
            try {
                BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 640, 480);
                g.setColor(Color.BLUE);
                for (int y = 40; y < 480; y += 40) {
                    g.drawLine(20, y, 620, y);
                }
                // The graphics context is released before encoding, once all drawing is done.
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "jpg", out);
                return out.toByteArray();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
        // Without a registered camera, the app would find no camera to open. Index 0 is set to
        // face back.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void photographAndUploadChineseHomework() {
        Activity upload = openChineseUpload();

        GridView grid = upload.findViewById(R.id.wk_gw);
        // With no pages yet, the first grid cell holds only the camera button.
        grid.getChildAt(0).findViewById(R.id.iv_wk).performClick();
        WorkCameraActivity camera = host.waitFor(WorkCameraActivity.class, 5000);
        assertNotNull(host.describe(), camera);
        camera.findViewById(R.id.wo_take_photo).performClick();
        // The index label shows how many photos have been taken, so "1" confirms the shot was
        // stored.
        assertTrue(host.runUntil(() -> "1".equals(text(camera, R.id.tv_wo_index)), 5000));
        camera.findViewById(R.id.tv_wo_ok).performClick();
        // The upload button appears only once the upload screen is current again and has at least
        // one page.
        assertTrue(host.describe(), host.runUntil(() -> host.current() == upload
                && upload.findViewById(R.id.tv_upload_work).getVisibility() == View.VISIBLE, 5000));
        // The page is in the first cell, the camera button in the second.
        assertTrue(host.runUntil(() -> grid.getChildAt(0).findViewById(R.id.iv_path).getVisibility() == View.VISIBLE
                && grid.getChildAt(1).findViewById(R.id.iv_wk).getVisibility() == View.VISIBLE, 3000));

        // Uploading can be slow, so the test waits up to 20000 for the app to leave the upload
        // screen.
        upload.findViewById(R.id.tv_upload_work).performClick();
        assertTrue(host.describe(), host.runUntil(() -> host.current() != upload, 20000));
        assertEquals("作业提交成功", AppHost.latestToast());
        // The new order waits for 李明, the student's 语文 teacher.
        JSONArray orders = StubState.get("/kkServer20/homework/teacher/2/orders/unfinished?localCount=0&requestCount=20")
                .optJSONArray("orders");
        JSONObject added = null;
        // Keeps the last order whose child has parentId 104. If there is no match, added stays
        // null and the assertion below fails with the list as its message.
        for (int i = 0; i < orders.length(); i++) {
            if (orders.optJSONObject(i).optJSONObject("child").optInt("parentId") == 104) {
                added = orders.optJSONObject(i);
            }
        }
        assertNotNull(orders.toString(), added);
        // One photo was taken, so the order must record one page and the subject id that the
        // server stores for Chinese.
        assertEquals(1, added.optInt("pageCount"));
        assertEquals(1, added.optInt("subjectId"));
    }

    @Test
    public void deleteAPageInThePhotoPager() {
        Activity upload = openChineseUpload();
        GridView grid = upload.findViewById(R.id.wk_gw);
        grid.getChildAt(0).findViewById(R.id.iv_wk).performClick();
        WorkCameraActivity camera = host.waitFor(WorkCameraActivity.class, 5000);
        assertNotNull(host.describe(), camera);
        // n is a fresh variable on each pass, so the lambda can capture it. The counter must read
        // "1" after the first shot and "2" after the second.
        for (String n : new String[]{"1", "2"}) {
            camera.findViewById(R.id.wo_take_photo).performClick();
            assertTrue(host.runUntil(() -> n.equals(text(camera, R.id.tv_wo_index)), 5000));
        }
        // These are the folders the test treats as full images and thumbnails. Both hold a file
        // with the same name for each shot.
        File images = new File(FileOperateUtil.getFolderPath(camera, 1, "kk_chinese_teacher"));
        File thumbs = new File(FileOperateUtil.getFolderPath(camera, 2, "kk_chinese_teacher"));
        String[] taken = images.list();
        // Sorting by name makes taken[0] the first photo, which the deletion checks below rely on.
        Arrays.sort(taken);
        assertEquals(2, taken.length);

        camera.findViewById(R.id.iv_wo_thumb).performClick();
        ClickThumbActivity thumb = host.waitFor(ClickThumbActivity.class, 5000);
        assertNotNull(host.describe(), thumb);
        AlbumViewPager pager = thumb.findViewById(R.id.click_thumb_pager);
        // The title shows position/total, so "1/2" means the pager opened at the first of two
        // photos.
        assertEquals("1/2", text(thumb, R.id.tv_thumb_title));
        assertEquals(2, pager.getAdapter().getCount());
        // The first page (the first photo) is deleted.
        thumb.findViewById(R.id.iv_thumb_dele).performClick();
        // Running the host briefly lets the delete update the pager and the files before they are
        // checked.
        host.run(100);
        assertEquals("1/1", text(thumb, R.id.tv_thumb_title));
        assertEquals(1, pager.getAdapter().getCount());
        // Deleting one photo removes both its image and its thumbnail, and leaves both files of
        // the other photo in place.
        assertFalse(new File(images, taken[0]).exists());
        assertFalse(new File(thumbs, taken[0]).exists());
        assertTrue(new File(images, taken[1]).exists() && new File(thumbs, taken[1]).exists());

        // Cancel returns to the camera, whose counter now reads "1" after the deletion.
        thumb.findViewById(R.id.iv_thumb_cancel).performClick();
        assertTrue(host.describe(), host.runUntil(() -> host.current() instanceof WorkCameraActivity
                && "1".equals(text(host.current(), R.id.tv_wo_index)), 5000));
        host.current().findViewById(R.id.tv_wo_ok).performClick();
        assertTrue(host.describe(), host.runUntil(() -> host.current() == upload
                && upload.findViewById(R.id.tv_upload_work).getVisibility() == View.VISIBLE, 5000));
        // One page in the first cell, the camera button in the second.
        assertTrue(host.runUntil(() -> grid.getChildAt(0).findViewById(R.id.iv_path).getVisibility() == View.VISIBLE
                && grid.getChildAt(1).findViewById(R.id.iv_path).getVisibility() != View.VISIBLE
                && grid.getChildAt(1).findViewById(R.id.iv_wk).getVisibility() == View.VISIBLE, 3000));
    }

    /** Me -> my students -> the first own student's 修改科目 -> 语文: the upload screen, still without pages. */
    private Activity openChineseUpload() {
        // Logs in as the organisation teacher and opens the Me tab through the main activity's
        // personal button.
        MainActivity main = (MainActivity) host.startLoggedIn("13800000002", "abc123");
        main.findViewById(R.id.kk_rl_personal).performClick();
        // Running the host briefly lets the tab switch before its wallet and student entries are
        // clicked.
        host.run(200);
        main.findViewById(R.id.kk_ll_my_student).performClick();
        PublicActivity students = host.waitFor(PublicActivity.class, 5000);
        assertNotNull(host.describe(), students);
        // The pager is added after the activity starts, so the test waits for it before looking it
        // up.
        assertTrue(host.runUntil(() -> students.findViewById(R.id.kk_viewpager) != null, 5000));
        ViewPager pager = students.findViewById(R.id.kk_viewpager);
        // The first child of the pager holds the list of the teacher's own students, which must
        // have exactly two rows.
        ListView own = (ListView) pager.getChildAt(0).findViewById(R.id.kk_lv_report);
        assertTrue(host.describe(), host.runUntil(() -> own.getChildCount() == 2, 10000));
        View row = own.getChildAt(0);
        assertEquals("周思彤", ((TextView) row.findViewById(R.id.kk_tv_name)).getText().toString());
        // kk_tv_day_org is the row's subject-change control.
        row.findViewById(R.id.kk_tv_day_org).performClick();

        // The fragment is detected by its class name in describe(). The subject screen counts as
        // ready only once the Chinese teacher's name has loaded.
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains(SelectSubjectFragment.class.getName())
                && text(host.current(), R.id.chinese_correct_teacher).contains("李明"), 10000));
        host.current().findViewById(R.id.ll_chinese).performClick();
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains(UploadWorkFragment.class.getName())
                && "提交语文作业".equals(text(host.current(), R.id.kk_tv_title)), 5000));
        Activity upload = host.current();
        // With no pages taken yet, the upload button must be hidden.
        assertEquals(View.GONE, upload.findViewById(R.id.tv_upload_work).getVisibility());
        return upload;
    }

    /**
     * Reads a view's text by id; the cast throws ClassCastException if the view is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
