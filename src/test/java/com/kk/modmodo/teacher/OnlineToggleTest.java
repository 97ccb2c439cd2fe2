/*
 * Logs in as the organisation account straight to the main screen, then taps the online toggle
 * twice. Each time it waits up to 10 s for the state label to flip, first to offline and then back
 * to online, and checks that the action label flips with it.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An organisation teacher goes offline and back online from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OnlineToggleTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset server with the guide flag named here already set; the
        // name is passed as the app spells it.
        AppHost.resetServerWithGuideSeen("showGuideViedo");
    }

    @Test
    public void toggleGoesOfflineThenOnline() {
        Activity main = host.startLoggedInToMain("13800000002", "abc123");
        View toggle = main.findViewById(R.id.kk_rl_online);
        TextView state = main.findViewById(R.id.kk_online);
        TextView action = main.findViewById(R.id.kk_tv_online);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals("在线", state.getText().toString());

        toggle.performClick();
        // runUntil returns whether the condition came true before the limit, so the assertion
        // fails if the label has not changed after 10 s.
        assertTrue(host.runUntil(() -> "离线".equals(state.getText().toString()), 10000));
        // The action label is read only after the state label has changed, so both are checked
        // after the same update.
        assertEquals("点击上线", action.getText().toString());

        toggle.performClick();
        assertTrue(host.runUntil(() -> "在线".equals(state.getText().toString()), 10000));
        assertEquals("点击下线", action.getText().toString());
    }
}
