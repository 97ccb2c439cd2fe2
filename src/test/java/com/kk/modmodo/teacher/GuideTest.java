package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.kk.modmodo.teacher.activity.GuideActivity;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.fragment.AccountLoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first start shows the guide; swiping to its last image and tapping start leads to login. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void freshInstallSwipesThroughGuideToLogin() {
        host.launch();
        GuideActivity guide = host.waitFor(GuideActivity.class, 10000);
        assertNotNull(host.describe(), guide);
        ViewPager pager = guide.findViewById(R.id.kk_viewpager);
        View start = guide.findViewById(R.id.kk_bt_start);
        assertEquals(5, pager.getAdapter().getCount());
        // The user swipes page by page; the start button shows only on the last image.
        for (int page = 1; page < 5; page++) {
            assertTrue("start shown before the last page", start.getVisibility() != View.VISIBLE);
            pager.setCurrentItem(page);
            host.run(50);
        }
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertNotNull(host.describe(), AccountSteps.waitForScreen(host, AccountLoginFragment.class, 10000));
        // The next start skips the guide.
        assertTrue(SharedPreferencesHelper.getInstance().getBoolean("showGuide"));
    }
}
