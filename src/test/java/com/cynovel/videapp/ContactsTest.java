/*
 * Drives the contacts features as a user would, under Robolectric, with a fresh phone book and the
 * stub server. Before each test a user is signed in; the superclass setup runs first, so the
 * server is already reset. Each test then seeds server users, options and phone book entries,
 * launches the app and follows the activities it starts. It then polls the visible list, the tag
 * clouds or the server's records. The names, row and tag helpers search only views currently laid
 * out, and pick drives the option search inside a given screen. One test calls
 * CloudTagDiscountArrayAdapter.getView directly to check how it rebinds a recycled view.
 */
package com.cynovel.videapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.view.adapter.CloudTagDiscountArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.host.PhoneBook;

import static com.cynovel.videapp.DatabaseTest.option;
import static com.cynovel.videapp.DatabaseTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab, a contact's details, adding and inviting contacts, driven as a user.
 */
public class ContactsTest extends AppTestCase {

    private static final String BORIS = "+79002223344";
    private static final String VERA = "+79003334455";
    private static final String GLEB = "+79005556677";

    /**
     * A fresh phone book per test; the contact sync reads the entries added to it.
     */
    private PhoneBook mBook;
    /**
     * The signed-in user's server id, used to ask the server what it received from this user and
     * to own options.
     */
    private long mMe;

    @Before
    public void signedIn() throws Exception {
        mBook = PhoneBook.install();
        mMe = signIn("+79001112233");
    }

    /**
     * The main screen on its contacts tab, once the phone book sync has listed the contact.
     */
    private Activity contactsTab(String name) throws Exception {
        // follow returns the last activity in the chain started from the launcher activity, which
        // is the main screen once sign-in is skipped.
        final Activity main = follow(launch());
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
        final ListView list = (ListView) main.findViewById(R.id.contacts_list);
        // The sync runs in background jobs, so the list is polled until the name appears.
        waitUntil(name + " in the contacts", () -> names(list).contains(name));
        return main;
    }

    /**
     * Reads only the list's child views, so rows scrolled out of view are missed. Headers without
     * a contact_name view are skipped, so for example a header plus two contacts gives two names.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.contact_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the contact_layout of the first visible row holding a text equal to name, or null if
     * none is laid out.
     */
    private static View row(Activity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.contacts_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.contact_layout);
            if (row != null && tag(row, name) != null) {
                return row;
            }
        }
        return null;
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * TextView whose whole text equals title. A null view gives null, which lets the waits below
     * poll views that don't exist yet.
     */
    private static View tag(View cloud, String title) {
        if (cloud instanceof TextView && ((TextView) cloud).getText().toString().equals(title)) {
            return cloud;
        }
        if (cloud instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) cloud).getChildCount(); i++) {
                View found = tag(((ViewGroup) cloud).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * In the option list: types the query, picks the option and taps Done.
     */
    private void pick(final Activity screen, String query, final String title) throws Exception {
        // The option search opens within the given activity, so the wait is for its search box to
        // appear there.
        waitUntil("the option list", () -> screen.findViewById(R.id.searchOptionsEdit) != null);
        ((EditText) screen.findViewById(R.id.searchOptionsEdit)).setText(query);
        // Moves the main looper's clock on by 600 ms, so tasks the typing posted with a delay get
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitUntil(title + " offered", () -> tag(screen.findViewById(R.id.cloudTag), title) != null);
        tag(screen.findViewById(R.id.cloudTag), title).performClick();
        // Done closes the option list and hands the chosen option back to the screen.
        shadowOf(screen).clickMenuItem(R.id.action_done);
        idle();
    }

    @Test
    public void contactsTabListsTheSyncedContactsAndSearchNarrowsThem() throws Exception {
        // Boris has a server account and a phone book entry; Vera is only in the phone book.
        sServer.addUser(BORIS, "device-2", "Boris", "Petrov");
        mBook.add("Boris", "Petrov", BORIS);
        mBook.add("Vera", "Orlova", VERA);
        final Activity main = contactsTab("Vera Orlova");
        final ListView list = (ListView) main.findViewById(R.id.contacts_list);

        // Both visible rows, in list order.
        assertEquals(Arrays.asList("Boris Petrov", "Vera Orlova"), names(list));
        List<String> sent = sServer.contacts(mMe);
        Collections.sort(sent);
        // Sorted because only the set of numbers sent to the server matters, not its order.
        assertEquals(Arrays.asList(BORIS, VERA), sent);
        // The feed is empty, yet the contacts keep their search box.
        EditText search = (EditText) main.findViewById(R.id.main_search_edit);
        assertTrue(shown(search));

        search.setText("ver");
        // Filtering is polled, so the result may arrive after the text changes.
        waitUntil("Vera alone", () -> names(list).equals(Collections.singletonList("Vera Orlova")));
        search.setText("nobody");
        waitUntil("the empty view", () -> shown(main.findViewById(R.id.empty_contacts)));
        // getCount covers the whole adapter, not just visible rows, so nothing is left at all.
        assertEquals(0, list.getCount());
    }

    @Test
    public void detailsShowTheServersSkillsAndSuggestedSkillReachesTheServer() throws Exception {
        final long boris = sServer.addUser(BORIS, "device-2", "Boris", "Petrov");
        // Guitar is on the server before the sync, so the sync can bring it.
        sServer.giveOption(boris, sServer.addOption("Guitar", "SKILL"), null);
        mBook.add("Boris", "Petrov", BORIS);
        Activity main = contactsTab("Boris Petrov");
        // Given after the sync: only the details screen's own request can bring it.
        sServer.giveOption(boris, sServer.addOption("Haircut", "SKILL"), null);

        row(main, "Boris Petrov").performClick();
        idle();
        final Activity details = next();
        // The name field holds the first name only.
        assertEquals("Boris", ((TextView) details.findViewById(R.id.text_full_name)).getText().toString());
        // The message and call buttons carry their words, and text and dial Boris.
        Button message = (Button) details.findViewById(R.id.action_message);
        Button call = (Button) details.findViewById(R.id.action_call);
        assertEquals(Arrays.asList("Message", "Call"),
                Arrays.asList(message.getText().toString(), call.getText().toString()));
        message.performClick();
        // These intents go through Utils' application context, so they are read from the thread
        // that recorded them. The SMS extra carries Boris's number.
        assertEquals(BORIS, nextStartedByUtils().getStringExtra("address"));
        call.performClick();
        assertEquals("tel:" + BORIS, nextStartedByUtils().getDataString());
        // Haircut can only arrive through the details request, hence the poll.
        waitUntil("Haircut shown", () -> tag(details.findViewById(R.id.cloud_skill), "Haircut") != null);
        assertTrue(shown(tag(details.findViewById(R.id.cloud_skill), "Guitar")));

        details.findViewById(R.id.sub_btn_add_skill).performClick();
        idle();
        pick(details, "pia", "Piano lessons");
        // options(boris, true) is checked against the suggestions here and options(boris, false)
        // against the given skills below.
        waitUntil("the suggestion on the server", () -> sServer.options(boris, true).equals(
                Collections.singletonList("Piano lessons")));

        // Back on the details the suggestion carries a cross at its right end, which removes it.
        waitUntil("the suggestion shown", () -> {
            View shown = tag(details.findViewById(R.id.cloud_skill), "Piano lessons");
            // A width of zero means the tag is not laid out yet, and the touch point below is
            // taken from the width.
            return shown != null && shown.getWidth() > 0;
        });
        View suggestion = tag(details.findViewById(R.id.cloud_skill), "Piano lessons");
        // Two pixels from the right edge falls on the cross; y is 5 pixels down.
        float x = suggestion.getWidth() - 2;
        long now = SystemClock.uptimeMillis();
        suggestion.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        // A down and an up 50 ms apart at the same point make a tap on the cross.
        suggestion.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        waitUntil("the suggestion removed", () -> sServer.options(boris, true).isEmpty());
        // Removing the suggestion leaves the given skills as they were.
        assertEquals(Arrays.asList("Guitar", "Haircut"), sServer.options(boris, false));
    }

    /**
     * Vera's photo in the phone book becomes her avatar, even when memory is collected while
     * it loads.
     */
    @Test
    public void phoneBookPhotoIsShownAsTheContactsAvatar() throws Exception {
        // add returns the contact's row id; appending the photo directory gives that contact's
        // photo URI.
        Uri photo = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                mBook.add("Vera", "Orlova", VERA)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        final byte[] picture = picture(0xFF336699);
        // Each open of the photo URI gets a new stream over the same JPEG bytes, so repeated loads
        // all succeed.
        shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(picture));
        final Activity main = contactsTab("Vera Orlova");
        // Memory is collected between steps shorter than Picasso's hand-over delay.
        waitUntil("the photo", () -> {
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ImageView avatar = (ImageView) row(main, "Vera Orlova").findViewById(R.id.contact_ava);
            // The wait ends only once the avatar holds a decoded bitmap drawable.
            return avatar.getDrawable() instanceof BitmapDrawable;
        });
    }

    /**
     * An option tag handed back for another option shows that option and acts on it.
     */
    @Test
    public void recycledOptionTagShowsAndActsOnItsOwnOption() {
        // Id mMe + 1 makes Boris someone other than the signed-in user.
        User boris = user(mMe + 1, null, "Boris", "Petrov", BORIS);
        CloudTagDiscountArrayAdapter adapter = new CloudTagDiscountArrayAdapter(mApp, R.layout.view_select_option_item, boris);
        // Guitar belongs to the signed-in user and Haircut to Boris, so the two bind differently.
        adapter.setOptions(Arrays.asList(option(null, "Guitar", null, mMe), option(null, "Haircut", null, boris.getUserId())));
        final List<String> clicked = new ArrayList<>();
        adapter.setOnTagButtonAction(new CloudTagDiscountArrayAdapter.OptionClickListener() {
            public void confirm(Option option) { }
            public void decline(Option option) { }
            public void click(Option option) { clicked.add(option.getTitle()); }
        });

        FrameLayout parent = new FrameLayout(mApp);
        // The view built for position 0 is passed back as convertView for position 1, as a list
        // does when it recycles.
        TextView tag = (TextView) adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals("Haircut", tag.getText().toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable, which is empty because
        // Haircut is Boris's.
        assertNull("no cross on another's option", tag.getCompoundDrawables()[2]);
        tag.performClick();
        // The click reports the option bound last, not Guitar from the first binding.
        assertEquals(Collections.singletonList("Haircut"), clicked);
    }

    @Test
    public void addedContactLandsInThePhoneBookAndOnTheServer() throws Exception {
        Activity main = follow(launch());
        shadowOf(main).clickMenuItem(R.id.action_add_contact);
        final Activity screen = next();
        EditText firstName = (EditText) screen.findViewById(R.id.first_name_edit);
        ((EditText) screen.findViewById(R.id.add_phone)).setText(GLEB);
        // A first name of spaces alone has to be refused like an empty one.
        firstName.setText("  ");
        ((EditText) screen.findViewById(R.id.last_name_edit)).setText("Sokolov");

        shadowOf(screen).clickMenuItem(R.id.action_done);
        idle();
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.content_empty_name),
                ((TextView) refusal.findViewById(R.id.content)).getText().toString());
        // The refusal writes nothing to the phone book.
        assertNull(mBook.nameOf(GLEB));
        refusal.findViewById(R.id.buttonDefaultPositive).performClick();

        firstName.setText("Gleb");
        screen.findViewById(R.id.add_skill_button).performClick();
        // Opening the skill picker saves the contact to the phone book first.
        assertEquals("Gleb Sokolov", mBook.nameOf(GLEB));
        // One name row holds the given, family and display names.
        Cursor names = mApp.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + "=?",
                new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
        // The book held no other contacts in this test, so there is exactly one structured name
        // row.
        assertEquals(1, names.getCount());
        names.close();
        pick(screen, "plu", "Plumbing");
        waitUntil("the contact's skill on the server", () -> Collections.singletonList("Plumbing")
                .equals(sServer.contactOptions(mMe, GLEB)));
        // After Done the screen lists the picked skill in its own cloud.
        waitUntil("the skill listed", () -> tag(screen.findViewById(R.id.skill_select), "Plumbing") != null);

        // Renamed and saved: the phone book follows and the screen closes once the server agreed.
        ((EditText) screen.findViewById(R.id.first_name_edit)).setText("Glebushka");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        // Checked straight after the click, with no idle: the phone book rename happens at once.
        assertEquals("Glebushka Sokolov", mBook.nameOf(GLEB));
        waitUntil("the screen closed", screen::isFinishing);
        // Closing waited for the server, so the contact is already in its list.
        assertTrue(sServer.contacts(mMe).contains(GLEB));
    }

    @Test
    public void chosenContactsAreInvitedBySms() throws Exception {
        sServer.addUser(BORIS, "device-2", "Boris", "Petrov");
        mBook.add("Boris", "Petrov", BORIS);
        mBook.add("Vera", "Orlova", VERA);
        Activity main = follow(launch());
        shadowOf(main).clickMenuItem(R.id.action_invite);
        final Activity screen = next();
        final ListView list = (ListView) screen.findViewById(R.id.contacts_list);
        waitUntil("the contacts", () -> names(list).size() == 2);
        // Boris already has an account, so his row can't be chosen for an invite.
        assertFalse(row(screen, "Boris Petrov").isEnabled());

        row(screen, "Vera Orlova").performClick();
        // The counter shows how many contacts are chosen.
        assertEquals("1", ((TextView) screen.findViewById(R.id.count_select_contact)).getText().toString());
        screen.findViewById(R.id.inviteFriendContain).performClick();
        // Unlike the details buttons, the invite is started from the app's own context.
        Intent sms = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        // With one chosen contact, the address is her number followed by a semicolon.
        assertEquals(VERA + ";", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").startsWith(mApp.getString(R.string.tell_friends_text)));
    }
}
