/*
 * Launches the app without a session and checks that the first screen is the login activity,
 * showing a tutorial pager of eight pages that starts on page 0.
 */
package com.cynovel.videapp;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.cynovel.videapp.ui.activity.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestCase {

    @Test
    public void launcherShowsTheTutorialsFirstPage() throws Exception {
        Activity activity = launch();

        assertTrue(activity instanceof LoginActivity);
        ViewPager pages = (ViewPager) activity.findViewById(R.id.tutorialPages);
        assertTrue(shown(pages));
        assertEquals(8, pages.getAdapter().getCount());
        assertEquals(0, pages.getCurrentItem());
    }
}
