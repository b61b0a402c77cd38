/*
 * Tests drive the first-run screens for a new phone number through the auth activity's views,
 * against the test server sServer and, in one test, an installed PhoneBook. signInAsNewUser must
 * run first: it pages through the tutorial, types the phone number and the code the server issued,
 * and sets mAuth, which every view helper reads. search types a query, advances the main looper by
 * half a second and waits for a result. tags, chosen, rows and contacts turn the option cloud, the
 * chosen row and the contact list into plain values, each empty while its view is hidden.
 */
package com.cynovel.videapp;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.ui.activity.MainActivity;
import com.cynovel.videapp.view.TagButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.host.PhoneBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-run setup after a new user's sign-in, driven as a user drives it against the server
 * replacement: skills, needs, then the phone book's contacts.
 */
public class FirstRunTest extends AppTestCase {

    /**
     * PHONE signs in as the new user. BORIS becomes a server user, while OLGA is only in the phone
     * book.
     */
    private static final String PHONE = "+79002220001";
    private static final String BORIS = "+79002220002";
    private static final String OLGA = "+79002220003";

    /**
     * Set by signInAsNewUser and null until then.
     */
    private Activity mAuth;

    @Test
    public void skillsAndNeedsReachServerContactsShowUserThenMain() throws Exception {
        // Boris is both on the server and in the phone book, and Olga is only in the phone book,
        // so their icons differ later.
        long boris = sServer.addUser(BORIS, "device-b", "Boris", "Petrov");
        PhoneBook book = PhoneBook.install();
        book.add("Boris", "Petrov", BORIS);
        book.add("Olga", "Ivanova", OLGA);
        signInAsNewUser();
        long me = sServer.userId(PHONE);

        // On each intro screen this button opens the option search.
        click(R.id.tellImageButton);
        search("pho");
        // The tag is clicked and the main looper idled, so the chosen row updates before the next
        // search.
        tag("Photography").performClick();
        idle();
        search("Knitting");
        // "Knitting" finds no tag, so addOwn adds it as the user's own word.
        assertEquals(Collections.emptyList(), tags());
        addOwn();
        waitUntil("Knitting chosen", () -> chosen().equals(Arrays.asList("Knitting", "Photography")));
        click(R.id.action_done);
        waitUntil("the needs intro", () -> text(R.id.title).equals("Your needs"));

        click(R.id.tellImageButton);
        search("caf");
        tag("Cafe discount").performClick();
        idle();
        assertEquals(Collections.singletonList("Cafe discount"), chosen());
        click(R.id.action_done);
        waitUntil("the contacts intro", () -> text(R.id.title).equals("Your contacts"));
        // Polls until the server holds all three choices. They are sorted before comparing because
        // the server's order is not assumed.
        waitUntil("the choices at the server", () -> sServer.options(me, false).size() == 3);
        assertEquals(Arrays.asList("Cafe discount", "Knitting", "Photography"), sorted(sServer.options(me, false)));

        click(R.id.tellImageButton);
        waitUntil("both contacts", () -> contacts().size() == 2);
        // Boris, who is a user, shows the rakushka icon; Olga, who is not, shows ic_add.
        assertEquals(R.drawable.rakushka, (int) contacts().get("Boris Petrov"));
        assertEquals(R.drawable.ic_add, (int) contacts().get("Olga Ivanova"));

        // Clicking Boris's row opens the suggestion screen for that contact, titled "Contact's
        // skills".
        rows().get("Boris Petrov").performClick();
        idle();
        assertEquals("Contact's skills", ((Toolbar) mAuth.findViewById(R.id.secondLoginScreenToolbar)).getTitle());
        search("pia");
        tag("Piano lessons").performClick();
        idle();
        click(R.id.action_done);
        // With true, the server's list for Boris holds the suggested option, while false is used
        // above for one's own choices.
        waitUntil("the suggestion at the server", () -> sServer.options(boris, true).size() == 1);
        assertEquals("Piano lessons", sServer.options(boris, true).get(0));
        waitUntil("the contacts again", () -> contacts().size() == 2);

        // Done on the contacts screen marks the user as logged in, finishes the auth activity and
        // starts MainActivity.
        click(R.id.action_done);
        assertTrue(VideApplication.getInstance().getPreferenceHelper().isUserLoggedIn());
        assertTrue(mAuth.isFinishing());
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void searchFindingNothingOffersOwnWordAndRefusedWordIsBanned() throws Exception {
        // The server bans "casino" in lower case, while the search types "Casino".
        sServer.ban("casino");
        signInAsNewUser();
        click(R.id.tellImageButton);
        search("Casino");
        assertTrue(shown(mAuth.findViewById(R.id.empty_search_layout)));
        assertEquals("Nothing found", text(R.id.text_title));
        assertEquals("Add your own skill", text(R.id.text_descr));
        // The add button's label quotes the word exactly as it was typed.
        assertEquals("Add \"Casino\"", ((TextView) addButton().findViewById(R.id.text_add_button)).getText().toString());

        addOwn();
        waitUntil("the refusal", () -> "This word is not allowed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.emptyList(), chosen());

        // Refused again at once, without asking the server.
        ShadowToast.reset();
        // The reset just before this clears the earlier toast, so the text checked can only come
        // from this second click, and no wait is allowed for a server reply.
        addOwn();
        assertEquals("This word is not allowed", ShadowToast.getTextOfLatestToast());
    }

    private void signInAsNewUser() throws Exception {
        Activity tutorial = launch();
        ((ViewPager) tutorial.findViewById(R.id.tutorialPages)).setCurrentItem(7, false);
        // Lets the jump to page 7, made without smooth scrolling, settle before btn_start on that
        // page is clicked.
        idle();
        tutorial.findViewById(R.id.btn_start).performClick();
        // next() yields the activity started by the click, which is the auth screen.
        mAuth = next();
        type(R.id.enterPhoneEdit, PHONE);
        click(R.id.nextButton);
        // Waits both for the server to have issued a code and for the code field to show; the code
        // is then typed from the server's record.
        waitUntil("the code", () -> sServer.lastCode(PHONE) != null && shown(mAuth.findViewById(R.id.enterCodeEdit)));
        type(R.id.enterCodeEdit, sServer.lastCode(PHONE));
        waitUntil("the skills intro", () -> shown(mAuth.findViewById(R.id.tellImageButton)));
    }

    /**
     * Types the query, waits the half second after which the screen searches, then waits for its
     * result: nothing found, or tags that all hold the query, not those shown before.
     */
    private void search(String query) throws Exception {
        type(R.id.searchOptionsEdit, query);
        // type has already idled; this moves the main looper's clock past the half-second search
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        final String lower = query.toLowerCase();
        // Done when the progress wheel is hidden and either the empty view shows or there is at
        // least one tag and every tag holds the query ignoring case, which rules out tags left
        // from the previous query.
        waitUntil("the search for " + query, () -> !shown(mAuth.findViewById(R.id.cloud_progress))
                && (shown(mAuth.findViewById(R.id.empty_search_layout)) || tags().size() > 0
                        && tags().stream().allMatch(title -> title.toLowerCase().contains(lower))));
    }

    private List<String> tags() {
        List<String> titles = new ArrayList<>();
        ViewGroup cloud = (ViewGroup) mAuth.findViewById(R.id.cloud_flow_layout);
        // Every cloud child is cast to TagButton. The hidden check runs on each pass, so a hidden
        // cloud yields an empty list.
        for (int i = 0; shown(cloud) && i < cloud.getChildCount(); i++) {
            titles.add(((TagButton) cloud.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private View tag(String title) {
        // A title that is not found gives index -1, for which getChildAt returns null.
        return ((ViewGroup) mAuth.findViewById(R.id.cloud_flow_layout)).getChildAt(tags().indexOf(title));
    }

    /**
     * The titles in the horizontal list of chosen options.
     */
    private List<String> chosen() {
        List<String> titles = new ArrayList<>();
        // The first child of selectedOptionsList is the row that holds the chosen items.
        ViewGroup row = (ViewGroup) ((ViewGroup) mAuth.findViewById(R.id.selectedOptionsList)).getChildAt(0);
        for (int i = 0; shown(row) && i < row.getChildCount(); i++) {
            titles.add(((TextView) row.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return titles;
    }

    /**
     * The button of the empty search result that adds the typed word.
     */
    private View addButton() {
        return mAuth.findViewById(R.id.empty_search_layout).findViewById(R.id.add_skill_button);
    }

    private void addOwn() {
        addButton().performClick();
    }

    /**
     * The rows of the contact list by name.
     */
    private Map<String, View> rows() {
        // LinkedHashMap keeps the list's order, and when two rows share a name the later row wins.
        Map<String, View> rows = new LinkedHashMap<>();
        ListView list = (ListView) mAuth.findViewById(R.id.contacts_list);
        // Only rows currently laid out as children of the list are read.
        for (int i = 0; shown(list) && i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.contact_name);
            if (name != null) {
                rows.put(((TextView) name).getText().toString(), list.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * The names in the contact list, each with the drawable of its icon.
     */
    private Map<String, Integer> contacts() {
        Map<String, Integer> contacts = new LinkedHashMap<>();
        for (Map.Entry<String, View> row : rows().entrySet()) {
            ImageView icon = (ImageView) row.getValue().findViewById(R.id.contact_plus);
            // The Robolectric shadow reports the resource id the icon's drawable was created from.
            contacts.put(row.getKey(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        return contacts;
    }

    private static List<String> sorted(List<String> titles) {
        // Sorts a copy, so the list passed in is left unchanged.
        List<String> copy = new ArrayList<>(titles);
        Collections.sort(copy);
        return copy;
    }

    private String text(int id) {
        View view = mAuth.findViewById(id);
        // Gives "" for a hidden view, so waits that compare titles keep polling instead of
        // failing.
        return shown(view) ? ((TextView) view).getText().toString() : "";
    }

    private void click(int id) {
        mAuth.findViewById(id).performClick();
        // Idles after the click so the work it queued on the main thread runs before the next
        // step.
        idle();
    }

    private void type(int id, String text) {
        ((TextView) mAuth.findViewById(id)).setText(text);
        idle();
    }
}
