/*
 * On start, goes straight to ConnectActivity unless this is the first launch, without ever setting
 * a layout. On the first launch a ViewPager shows the slide layouts and the next button steps
 * through them. Past the last slide, launchHomeScreen clears the first-launch flag, opens
 * ConnectActivity and finishes this activity, so the slides are not shown again.
 */
package com.melsaza.NewDashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.app.quick_zone_vpn.R;
import com.melsaza.utilities.PrefManager;
import com.melsaza.utilities.WelcomeSlideAdapter;

/**
 * The launcher: the welcome slides on the first launch, then the main screen.
 */
public class WelcomeActivity extends AppCompatActivity {

    private static final int[] SLIDES = {R.layout.welcome_slide1, R.layout.welcome_slide2};

    private PrefManager prefManager;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        if (!prefManager.isFirstTimeLaunch()) {
            launchHomeScreen();
            return;
        }
        setContentView(R.layout.activity_welcome);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new WelcomeSlideAdapter(this, SLIDES));
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With two slides, next on slide 1 gives 2, which is not below the length, so the
                // main screen opens instead.
                int next = viewPager.getCurrentItem() + 1;
                if (next < SLIDES.length)
                    viewPager.setCurrentItem(next);
                else
                    launchHomeScreen();
            }
        });
    }

    private void launchHomeScreen() {
        prefManager.setFirstTimeLaunch(false);
        startActivity(new Intent(this, ConnectActivity.class));
        finish();
    }
}
