package com.cynovel.videapp;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.PreferenceHelper;
import com.cynovel.videapp.ui.activity.RegistrationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in by phone and SMS code, driven from the launcher against the server replacement.
 */
public class SignInTest extends AppTestCase {

    private static final String PHONE = "+79001234567";

    @Test
    public void newPhoneGetsCodeAndReachesSkillsIntro() throws Exception {
        ShadowLog.stream = System.out;
        final Activity auth = openPhoneEntry();
        ((TextView) auth.findViewById(R.id.enterPhoneEdit)).setText("+7 900 123-45-67");
        auth.findViewById(R.id.nextButton).performClick();
        waitUntil("the code screen", () -> shown(auth.findViewById(R.id.enterCodeEdit)));
        waitUntil("the code toast", () -> ("SMS: " + sServer.lastCode(PHONE)).equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) auth.findViewById(R.id.enterCodeEdit)).setText(sServer.lastCode(PHONE));
        waitUntil("the skills intro", () -> shown(auth.findViewById(R.id.tellImageButton)));
        System.out.println(((TextView) auth.findViewById(R.id.title)).getText());
    }

    private Activity openPhoneEntry() throws Exception {
        Activity tutorial = launch();
        ViewPager pages = (ViewPager) tutorial.findViewById(R.id.tutorialPages);
        pages.setCurrentItem(7, false);
        idle();
        tutorial.findViewById(R.id.btn_start).performClick();
        Activity auth = next();
        assertTrue(auth instanceof RegistrationActivity);
        return auth;
    }
}
