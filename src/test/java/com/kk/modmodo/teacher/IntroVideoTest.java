/*
 * Checks that a logged-in start offers the intro video on MainActivity when the stored
 * "showGuideViedo" flag is false. Tapping play should open VideoShow, whose web view's last loaded
 * URL has the expected start and end. The flag is cleared in setUp so the dialog is due on every
 * run.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.VideoShow;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.dialog.VideoPreDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** On the first visit of the homework tab the intro video is offered and played. */
@RunWith(RobolectricTestRunner.class)
public class IntroVideoTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
        // The intro video has not been offered yet.
        SharedPreferencesHelper.getInstance().putBoolean("showGuideViedo", false);
    }

    @Test
    public void firstVisitOffersVideoThatPlays() {
        Activity main = host.startLoggedIn("13800000001", "abc123");
        assertTrue(host.describe(), main instanceof MainActivity);
        // ShadowDialog gives the latest dialog created in this Robolectric run; String.valueOf
        // puts it, or "null", in the failure message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof VideoPreDialog && dialog.isShowing());

        dialog.findViewById(R.id.iv_video_play).performClick();
        // VideoShow must become current within five seconds, or the result is null and the next
        // assert fails.
        VideoShow video = host.waitFor(VideoShow.class, 5000);
        assertNotNull(host.describe(), video);
        WebView web = video.findViewById(R.id.wb_videoView);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the URL's prefix and final path segment are checked, so whatever lies between them
        // may vary.
        assertTrue(url, url.startsWith("http://video.example/") && url.endsWith("/assess_process"));
    }
}
