/*
 * Tests phone sign-in from the launcher: tutorial pages, phone entry, an SMS code and the screen
 * that follows. openPhoneEntry moves through the tutorial to the registration activity and stores
 * it in mAuth; type, text and the waits all read mAuth, so it must run first. The server
 * replacement keeps the codes by the number in digits only, with a leading plus, while the screens
 * show the number as it was typed. A code counts as delivered once the latest toast reads "SMS: "
 * followed by that code.
 */
package com.cynovel.videapp;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.PreferenceHelper;
import com.cynovel.videapp.ui.activity.DetailsActivity;
import com.cynovel.videapp.ui.activity.MainActivity;
import com.cynovel.videapp.ui.activity.RegistrationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in by phone and SMS code, driven from the launcher against the server replacement. The
 * app keeps its SMS counts per typed number for the whole run, so each test has its own number.
 */
public class SignInTest extends AppTestCase {

    /**
     * The registration activity, which stays null until openPhoneEntry runs and is then used by
     * every helper.
     */
    private Activity mAuth;

    @Test
    public void newPhoneGetsCodeToastAndWithItReachesSkillsIntro() throws Exception {
        String phone = "+79001230001";
        // The number is typed with spaces and dashes, but the code is looked up as "+79001230001";
        // the screen text below keeps the typed form.
        enterPhone("+7 900 123-00-01");
        waitForCodeToast(phone);
        assertEquals("We sent an SMS with a code to +7 900 123-00-01. Enter the code:",
                text(R.id.secondAuthScreenText));

        // Setting the code text is enough to submit it; no button is clicked.
        type(R.id.enterCodeEdit, sServer.lastCode(phone));
        waitUntil("the skills intro", () -> shown(mAuth.findViewById(R.id.tellImageButton)));
        assertEquals("Your skills", text(R.id.title));
        PreferenceHelper prefs = VideApplication.getInstance().getPreferenceHelper();
        long id = sServer.userId(phone);
        // The stored id and token match the server's, yet isUserLoggedIn stays false while the
        // skills intro is shown.
        assertEquals(id, (long) prefs.restoreUserId());
        assertEquals(sServer.token(id), prefs.restoreToken());
        assertFalse(prefs.isUserLoggedIn());
    }

    @Test
    public void wrongCodeShowsIncorrectCodeToast() throws Exception {
        String phone = "+79001230002";
        enterPhone(phone);
        waitForCodeToast(phone);
        // This always types a wrong code: "1111" if the real code is "0000", and "0000" otherwise.
        type(R.id.enterCodeEdit, sServer.lastCode(phone).equals("0000") ? "1111" : "0000");
        waitUntil("the incorrect code toast", () -> "Incorrect code".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(mAuth.findViewById(R.id.enterCodeEdit)));
        // A rejected code leaves no server user for the number.
        assertNull(sServer.userId(phone));
    }

    @Test
    public void unusablePhoneSendsNothing() throws Exception {
        String phone = "+79001230003";
        enterPhone("+ ( )");
        // The phone entry is still showing, so the unusable input moved nothing forward.
        assertTrue(shown(mAuth.findViewById(R.id.enterPhoneEdit)));
        // Had "+" gone out, its answer would come first and open the code screen for it.
        type(R.id.enterPhoneEdit, phone);
        // The registration activity is already open, so this clicks Next directly instead of going
        // through enterPhone.
        mAuth.findViewById(R.id.nextButton).performClick();
        waitForCodeToast(phone);
        assertEquals("We sent an SMS with a code to " + phone + ". Enter the code:",
                text(R.id.secondAuthScreenText));
        assertNull(sServer.lastCode("+"));
    }

    @Test
    public void phoneKnownFromAnotherDeviceAsksFirstThenSignsIn() throws Exception {
        String phone = "+79001230004";
        // The number already belongs to a user on another device, so a dialog comes first and no
        // code goes out yet.
        long id = sServer.addUser(phone, "another-device", "Anna", "Smirnova");
        enterPhone(phone);
        waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Number already in use", dialog.getTitleView().getText().toString());
        assertEquals("This number is already active on another device. Continue here?",
                dialog.getContentView().getText().toString());
        assertNull(sServer.lastCode(phone));

        // Confirming the dialog sends the code; the sign-in then completes in full, unlike the
        // new-number case.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForCodeToast(phone);
        type(R.id.enterCodeEdit, sServer.lastCode(phone));
        PreferenceHelper prefs = VideApplication.getInstance().getPreferenceHelper();
        waitUntil("the sign-in", prefs::isUserLoggedIn);
        assertEquals(sServer.token(id), prefs.restoreToken());
        // A known user goes straight to the main screen.
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void resendCountsDownAndFourthCodeIsTooManyAttempts() throws Exception {
        String phone = "+79001230005";
        enterPhone(phone);
        waitForCodeToast(phone);
        String first = sServer.lastCode(phone);
        assertEquals("Send the code again", text(R.id.sendAnotherCodeText));

        // Clicking resend sends the second code and shows a dialog that must be confirmed.
        mAuth.findViewById(R.id.sendAnotherCodeText).performClick();
        MaterialDialog sent = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new code has been sent", sent.getContentView().getText().toString());
        sent.getActionButton(DialogAction.POSITIVE).performClick();
        // The wait needs both a new code and a toast showing it, so the first code's toast alone
        // does not satisfy it.
        waitUntil("the new code toast", () -> !first.equals(sServer.lastCode(phone))
                && ("SMS: " + sServer.lastCode(phone)).equals(ShadowToast.getTextOfLatestToast()));
        // The pattern accepts 0 to 69 seconds, for example "Send the code again in 58 s".
        waitUntil("the countdown", () -> text(R.id.sendAnotherCodeText).matches("Send the code again in [1-6]?[0-9] s"));

        // Back to the phone entry and on again: the third code, then the server refuses a fourth.
        mAuth.onBackPressed();
        enterPhoneAgain(phone);
        waitForCodeToast(phone);
        mAuth.onBackPressed();
        // No code toast is awaited here, because the server refuses this fourth code and answers
        // with a dialog.
        enterPhoneAgain(phone);
        waitUntil("the too many attempts dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && "Too many attempts. Try again later.".equals(
                        ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
    }

    @Test
    public void agreementLinkOpensAgreementAddress() throws Exception {
        openPhoneEntry();
        mAuth.findViewById(R.id.agreement).performClick();
        Activity details = next();
        assertTrue(details instanceof DetailsActivity);
        WebView page = (WebView) details.findViewById(R.id.webView);
        assertTrue(shown(page));
        // The agreement loads from the server replacement's URL with "/agreement" added.
        assertEquals(sServer.url() + "/agreement", shadowOf(page).getLastLoadedUrl());
    }

    private void openPhoneEntry() throws Exception {
        Activity tutorial = launch();
        ViewPager pages = (ViewPager) tutorial.findViewById(R.id.tutorialPages);
        // Jumps to tutorial page 7 without animation, because btn_start is clicked on that page.
        pages.setCurrentItem(7, false);
        idle();
        tutorial.findViewById(R.id.btn_start).performClick();
        mAuth = next();
        assertTrue(mAuth instanceof RegistrationActivity);
    }

    private void enterPhone(String typed) throws Exception {
        openPhoneEntry();
        enterPhoneAgain(typed);
    }

    private void enterPhoneAgain(String typed) {
        // Runs pending work first so the phone field is ready when the text is set.
        idle();
        type(R.id.enterPhoneEdit, typed);
        mAuth.findViewById(R.id.nextButton).performClick();
        idle();
    }

    private void waitForCodeToast(String phone) throws Exception {
        waitUntil("the code screen", () -> shown(mAuth.findViewById(R.id.enterCodeEdit)));
        // lastCode is checked for null before it is joined into the expected toast.
        waitUntil("the code toast", () -> sServer.lastCode(phone) != null
                && ("SMS: " + sServer.lastCode(phone)).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Sets the text directly, with no key events, then lets the app react.
     */
    private void type(int id, String text) {
        ((TextView) mAuth.findViewById(id)).setText(text);
        idle();
    }

    private String text(int id) {
        return ((TextView) mAuth.findViewById(id)).getText().toString();
    }
}
