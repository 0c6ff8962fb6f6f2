/*
 * Drives the welcome screen under Robolectric. On first launch it pages through two slides with
 * the next button, then starts ConnectActivity, finishes, and clears the first-launch flag. A
 * later launch forwards at once to the same component. ConnectActivity, built from the forwarded
 * intent, lists its placeholder entry first.
 */
package com.melsaza.NewDashboard;

import android.content.Intent;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.app.quick_zone_vpn.R;
import com.melsaza.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTest {

    @Test
    public void firstLaunchShowsSlidesThenMainScreenAndLaterLaunchesGoStraightThere() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager slides = welcome.findViewById(R.id.view_pager);
        assertEquals(2, slides.getAdapter().getCount());
        welcome.findViewById(R.id.btn_next).performClick();
        assertEquals(1, slides.getCurrentItem());
        assertFalse(welcome.isFinishing());
        welcome.findViewById(R.id.btn_next).performClick();
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        assertFalse(prefs.isFirstTimeLaunch());

        // This fresh instance reads the first-launch flag cleared above. It skips the slides and
        // finishes straight away, so the flag must persist between the two builds.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(main.getComponent(), shadowOf(again).getNextStartedActivity().getComponent());
        assertTrue(again.isFinishing());

        // The intent the welcome screen sent is reused, so ConnectActivity starts exactly as it
        // would after the slides.
        controller = Robolectric.buildActivity(ConnectActivity.class, main).setup();
        idle();
        Spinner spinner = controller.get().findViewById(R.id.spinner);
        assertEquals("Select Server", spinner.getAdapter().getItem(0));
    }
}
