/*
 * Opens Settings, taps the contact entry and checks the resulting ACTION_CALL intent. It then
 * opens About, checks the version text, and opens its two web pages, checking each page's title
 * and loaded URL.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.kk.modmodo.teacher.fragment.AboutFragment;
import com.kk.modmodo.teacher.fragment.SettingFragment;
import com.kk.modmodo.teacher.fragment.WebFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting - 联系我们 dials the service number; 关于 shows the version and opens the about and agreement pages. */
@RunWith(RobolectricTestRunner.class)
public class ContactAboutTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void contactDialsAndAboutOpensPages() {
        host.startLoggedIn("13800000001", "abc123");
        SettingFragment setting = AccountSteps.openSetting(host);

        // 联系我们: the first tap may ask for CALL_PHONE (the user allows it), then the app dials.
        setting.getView().findViewById(R.id.kk_ll_call_me).performClick();
        // peekNextStartedActivity leaves the intent queued; if it is a permission request, 100 ms
        // of running lets it resolve and the tap is repeated.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            host.run(100);
            setting.getView().findViewById(R.id.kk_ll_call_me).performClick();
        }
        // The dialer is the system's: the host takes the intent instead of starting an activity.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialed URI must be tel: followed by the kk_personal_phone string.
        assertEquals("tel:" + setting.getString(R.string.kk_personal_phone), call.getDataString());

        setting.getView().findViewById(R.id.kk_ll_about).performClick();
        AboutFragment about = AccountSteps.waitForScreen(host, AboutFragment.class, 5000);
        assertNotNull(host.describe(), about);
        String version = ((TextView) about.getView().findViewById(R.id.kk_tv_version)).getText().toString();
        // Accepts, for example, 当前版本：V2.3.1: the prefix, a V and a digit, then anything.
        assertTrue(version, version.matches("当前版本：V\\d.*"));

        about.getView().findViewById(R.id.kk_tv_about).performClick();
        assertEquals("http://m.teacher-app.example/m/argument_1.html", shownPage(about.getString(R.string.kk_about)));
        host.current().onBackPressed();
        // AboutFragment is fetched again after going back, before the second page is opened.
        about = AccountSteps.waitForScreen(host, AboutFragment.class, 5000);
        assertNotNull(host.describe(), about);

        about.getView().findViewById(R.id.kk_tv_des).performClick();
        assertEquals("http://m.teacher-app.example/m/argument_2.html", shownPage(about.getString(R.string.kk_agreement)));
    }

    /** The URL the web screen on top loaded, after checking its title. */
    private String shownPage(String title) {
        WebFragment web = AccountSteps.waitForScreen(host, WebFragment.class, 5000);
        assertNotNull(host.describe(), web);
        assertEquals(title, ((TextView) web.getView().findViewById(R.id.kk_tv_title)).getText().toString());
        // The shadow's getLastLoadedUrl gives the URL of the WebView's last loadUrl call.
        return shadowOf((WebView) web.getView().findViewById(R.id.kk_wv_web)).getLastLoadedUrl();
    }
}
