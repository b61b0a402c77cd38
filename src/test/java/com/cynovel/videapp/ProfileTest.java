/*
 * Drives the signed-in user's screens through Robolectric against the server replacement sServer:
 * the profile tab and the profile screen opened from the menu, the avatar pick and crop, contact
 * initials, the invite share and the feedback form. Each test signs in, seeds the server, reaches
 * the main screen and acts on it through clicks, touch events, menu items and results fed back to
 * activities. Helpers read a tag cloud's titles, find one tag, tap at an x position and open the
 * avatar dialog. Results that arrive later are polled with waitUntil or waitWithClock instead of
 * being asserted at once.
 */
package com.cynovel.videapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.camera.CropImage;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.AvatarGenerator;
import com.cynovel.videapp.tool.textdrawable.TextDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.host.PhoneBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile tab of the signed-in user, the avatar, inviting friends and the feedback form.
 */
public class ProfileTest extends AppTestCase {

    /**
     * PHONE is the signed-in user and BORIS the friend added to the phone book or the server as a
     * test needs.
     */
    private static final String PHONE = "+79001112233";
    private static final String BORIS = "+79001110002";

    /**
     * The main screen turned to the profile tab, as a swipe does.
     */
    private Activity openProfile() throws Exception {
        // The main screen reached from the launcher; page 2 of its pager is the profile tab.
        Activity main = follow(launch());
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(2);
        // Runs the queued main-looper work, so the tab's views exist before callers look them up.
        idle();
        return main;
    }

    /**
     * Sorting makes the comparison ignore the order the flow layout shows the tags in. Every child
     * is cast to TextView.
     */
    private static List<String> tags(Activity main, int cloudId) {
        List<String> titles = new ArrayList<>();
        ViewGroup flow = (ViewGroup) main.findViewById(cloudId).findViewById(R.id.cloud_flow_layout);
        for (int i = 0; i < flow.getChildCount(); i++) {
            titles.add(((TextView) flow.getChildAt(i)).getText().toString());
        }
        Collections.sort(titles);
        return titles;
    }

    /**
     * Returns the first child whose text matches exactly. Throwing AssertionError makes a missing
     * tag fail the test with its title.
     */
    private View tag(Activity main, int cloudId, String title) {
        ViewGroup flow = (ViewGroup) main.findViewById(cloudId).findViewById(R.id.cloud_flow_layout);
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (((TextView) flow.getChildAt(i)).getText().toString().equals(title)) {
                return flow.getChildAt(i);
            }
        }
        throw new AssertionError("no tag " + title);
    }

    /**
     * A tap at x: the check mark sits at the left end of a tag, the cross at its right end.
     */
    private void tap(View view, float x) {
        // Down and up at (x, 1) with zero timestamps make a tap near the top edge; idle then runs
        // whatever the tap queued.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
    }

    @Test
    public void profileShowsOwnOptionsAndConfirmsOrDeclinesProposed() throws Exception {
        // Two own options, Cooking and Bakery 10%, are given without a proposer. Singing and
        // Dancing are proposed by Boris, so they appear as new skills and the new-option count is
        // 2.
        final long me = signIn(PHONE);
        long boris = sServer.addUser(BORIS, "device-2", "Boris", "Petrov");
        sServer.giveOption(me, sServer.addOption("Cooking", "SKILL"), null);
        sServer.giveOption(me, sServer.addOption("Bakery 10%", "DISCOUNT"), null);
        sServer.giveOption(me, sServer.addOption("Singing", "SKILL"), boris);
        sServer.giveOption(me, sServer.addOption("Dancing", "SKILL"), boris);
        final Activity main = openProfile();

        waitUntil("the options from the server", () -> shown(main.findViewById(R.id.container_new_skills_layout))
                && tags(main, R.id.cloud_new_skills).equals(Arrays.asList("Dancing", "Singing"))
                && tags(main, R.id.cloud_skill).equals(Arrays.asList("Cooking"))
                && tags(main, R.id.cloud_discounts).equals(Arrays.asList("Bakery 10%"))
                && VideApplication.getInstance().getPreferenceHelper().restoreNewOptionCount() == 2);

        // x = 1 hits the check mark, which confirms Singing.
        tap(tag(main, R.id.cloud_new_skills, "Singing"), 1);
        View dancing = tag(main, R.id.cloud_new_skills, "Dancing");
        // width - 1 hits the cross, which declines Dancing.
        tap(dancing, dancing.getWidth() - 1);

        waitUntil("the answers on the server", () -> sServer.options(me, true).isEmpty());
        // The server list is checked in its own order: Singing, once confirmed, comes after the
        // two own options, and Dancing is gone.
        assertEquals(Arrays.asList("Cooking", "Bakery 10%", "Singing"), sServer.options(me, false));
        waitUntil("Singing among the skills, no proposals", () -> tags(main, R.id.cloud_skill)
                .equals(Arrays.asList("Cooking", "Singing")) && !shown(main.findViewById(R.id.container_new_skills_layout)));
        // Both proposals are answered, so the stored new-option count drops from 2 to 0.
        assertEquals(0, (int) VideApplication.getInstance().getPreferenceHelper().restoreNewOptionCount());
    }

    @Test
    public void mainMenuOpensTheProfileWithItsToolbar() throws Exception {
        long me = signIn(PHONE);
        sServer.giveOption(me, sServer.addOption("Cooking", "SKILL"), null);
        Activity main = follow(launch());

        // The profile opened from the menu is a separate activity, with its own contact-details
        // toolbar.
        shadowOf(main).clickMenuItem(R.id.action_profile);
        final Activity details = next();

        assertTrue(shown(details.findViewById(R.id.toolbar_contact_details)));
        waitUntil("the skills from the server",
                () -> tags(details, R.id.cloud_skill).equals(Arrays.asList("Cooking")));
    }

    /**
     * A tap on one's own option looks for the contacts' options of the other type by its title.
     */
    @Test
    public void ownOptionOpensContactsOptionOfOtherType() throws Exception {
        // The skill Plumbing matches Boris's discount "Plumbing tools 5%" by title, so tapping it
        // must open a card for that discount listing Boris. Bakery is a discount, and no contact
        // has a matching skill, so tapping it must show the empty_skill toast instead.
        long me = signIn(PHONE);
        PhoneBook.install().add("Boris", "Petrov", BORIS);
        long boris = sServer.addUser(BORIS, "device-2", "Boris", "Petrov");
        sServer.addContact(me, BORIS, "Boris", "Petrov");
        sServer.giveOption(boris, sServer.addOption("Plumbing tools 5%", "DISCOUNT"), null);
        sServer.giveOption(me, sServer.addOption("Plumbing", "SKILL"), null);
        sServer.giveOption(me, sServer.addOption("Bakery", "DISCOUNT"), null);
        final Activity main = openProfile();
        // A contact_name view only appears once the contacts list has loaded, so this waits for
        // the contacts as well as the profile.
        waitUntil("the profile and the contacts", () -> tags(main, R.id.cloud_skill).size() == 1
                && main.findViewById(R.id.contact_name) != null);

        tag(main, R.id.cloud_skill, "Plumbing").performClick();
        waitUntil("the card", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        Activity card = next();
        assertEquals("Plumbing tools 5%", ((Toolbar) card.findViewById(R.id.toolbar_related_option)).getTitle().toString());
        ListView friends = (ListView) card.findViewById(R.id.listview_friends);
        // Boris is expected in the list's second child.
        assertEquals("Boris Petrov", ((TextView) friends.getChildAt(1).findViewById(R.id.text_contact_name)).getText().toString());

        tag(main, R.id.cloud_discounts, "Bakery").performClick();
        waitUntil("the message", () -> String.format(main.getString(R.string.empty_skill), "Bakery")
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickedPictureIsUploadedAndShownAsAvatar() throws Exception {
        final long me = signIn(PHONE);
        final Activity main = openProfile();
        final View hint = main.findViewById(R.id.add_avatar_descr);
        final ImageView avatar = (ImageView) main.findViewById(R.id.avatar);
        waitWithClock("the placeholder and the hint of a user without a picture",
                () -> avatar.getDrawable() != null && shown(hint));

        main.findViewById(R.id.avatar).performClick();
        idle();
        ListView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the avatar dialog opens the gallery.
        items.performItemClick(items.getChildAt(1), 1, 1);
        idle();
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // The gallery request is a chooser, and the wrapped intent carries ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picture = new File(main.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // setup runs the crop activity through creation and resume, and its result code and intent
        // are handed back to the main screen as if the crop had finished.
        Activity cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        waitUntil("the upload", () -> sServer.picture(me) != null);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the upload is a JPEG even though a PNG
        // was picked.
        assertEquals((byte) 0xFF, sServer.picture(me)[0]);
        assertEquals((byte) 0xD8, sServer.picture(me)[1]);
        waitWithClock("the picture as the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 400);
        assertFalse(shown(hint));
    }

    /** Taps the avatar and picks the dialog's item: 0 takes a photo, 1 opens the gallery. */
    private ShadowActivity.IntentForResult avatarFrom(Activity main, int item) {
        // Returns the next activity started for a result, which is null if the chosen item started
        // none.
        main.findViewById(R.id.avatar).performClick();
        idle();
        ListView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void cancelledPhotoOrCropChangesNoAvatar() throws Exception {
        final long me = signIn(PHONE);
        Activity main = openProfile();
        // Clears earlier starts, so the null check after the cancelled shot sees only what the
        // cancel did.
        shadowOf(mApp).clearNextStartedActivities();
        // The camera item is checked against the storage permission.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult camera = avatarFrom(main, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // The crop of an earlier change is still in the cache: a cancelled crop leaves it there.
        File earlier = new File(AvatarGenerator.getUriAvaFromCam(main).getPath());
        try (OutputStream out = new FileOutputStream(earlier)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowActivity.IntentForResult gallery = avatarFrom(main, 1);
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(earlier)));
        idle();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The expected result is the absence of an upload, which cannot be waited for, so the test
        // lets a second of wall time pass before checking the server.
        final long later = System.currentTimeMillis() + 1000;
        waitUntil("a second more", () -> System.currentTimeMillis() > later);
        assertNull(sServer.picture(me));
    }

    @Test
    public void contactWithoutPictureShowsInitials() throws Exception {
        long me = signIn(PHONE);
        PhoneBook.install().add("Boris", "Petrov", BORIS);
        sServer.addUser(BORIS, "device-2", "Boris", "Petrov");
        sServer.addContact(me, BORIS, "Boris", "Petrov");
        final Activity main = follow(launch());
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
        idle();

        final ListView list = (ListView) main.findViewById(R.id.contacts_list);
        waitWithClock("Boris's initials", () -> avatar(list, "Boris Petrov") instanceof TextDrawable);
    }

    /**
     * Scans only the rows currently laid out. A null return, when no row has the name yet, keeps
     * the caller's wait going.
     */
    private static Object avatar(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.contact_name);
            if (text != null && text.getText().toString().equals(name)) {
                return ((ImageView) list.getChildAt(i).findViewById(R.id.contact_ava)).getDrawable();
            }
        }
        return null;
    }

    @Test
    public void inviteSharesThePictureWithTheLink() throws Exception {
        signIn(PHONE);
        Activity main = openProfile();

        main.findViewById(R.id.invite_global).performClick();
        idle();

        Intent share = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(main.getString(R.string.link_vide)));
        File sent = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        try (InputStream asset = main.getAssets().open(sent.getName())) {
            // Compares the shared file's length with the byte count the asset stream reports as
            // available.
            assertEquals(asset.available(), sent.length());
        }
    }

    @Test
    public void feedbackReachesServerAndBadEmailIsRefused() throws Exception {
        signIn(PHONE);
        Activity main = follow(launch());
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        Activity form = next();
        ((EditText) form.findViewById(R.id.nameUser)).setText("Anna");
        ((EditText) form.findViewById(R.id.emailUser)).setText("anna@");
        ((EditText) form.findViewById(R.id.messageUser)).setText("The search is great");

        shadowOf(form).clickMenuItem(R.id.action_send);
        idle();
        assertEquals(form.getString(R.string.incorrect_email), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.emailUser)).setText("anna@example.com");
        shadowOf(form).clickMenuItem(R.id.action_send);
        idle();
        assertTrue(form.isFinishing());
        waitUntil("the feedback", () -> sServer.feedback().size() == 1);
        String body = sServer.feedback().get(0).get("body");
        assertTrue(body, body.contains("From: Anna"));
        assertTrue(body, body.contains("Email: anna@example.com"));
        assertTrue(body, body.contains("The search is great"));
    }

    @Test
    public void feedbackFormTurnedKeepsTheNameAndTheSendItem() throws Exception {
        signIn(PHONE);
        Activity main = follow(launch());
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        ((EditText) next().findViewById(R.id.nameUser)).setText("Anna");

        Activity form = mController.recreate().get();
        idle();
        assertEquals("Anna", ((EditText) form.findViewById(R.id.nameUser)).getText().toString());
        assertTrue(((Toolbar) form.findViewById(R.id.toolbar_feedback)).getMenu()
                .findItem(R.id.action_send).isVisible());
    }
}
