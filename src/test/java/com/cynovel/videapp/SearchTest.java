/*
 * Tests the search screen's tag clouds against the server replacement. The @Before step signs a
 * user in and seeds Boris as a contact with two skills and a discount, keeping the phone book and
 * Boris's id in fields for tests that add more people. Each test first calls openSearch, and every
 * helper after that reads views of the activity it returns. tags turns the cloud's children into a
 * sorted list of titles, which awaitTags compares against the expected titles. openTag taps a tag
 * and hands back the details screen, where assertBorisOffers checks the friend rows.
 */
package com.cynovel.videapp;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.videapp.ui.activity.DetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.host.PhoneBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search screen: the tag clouds of the contacts' skills and discounts, and who offers a tag.
 */
public class SearchTest extends AppTestCase {

    /**
     * Each number goes into both the device phone book and the server, so the two sides match one
     * person.
     */
    private static final String BORIS = "+79001110002";
    private static final String VERA = "+79001110003";
    private static final String IRINA = "+79001110004";

    /**
     * Kept so that a test can add more people to the device phone book after setup.
     */
    private PhoneBook mBook;
    /**
     * Boris's id on the server, which the tests use to give him more options.
     */
    private long mBoris;

    /**
     * Signed in with Boris in the phone book, a user who offers two skills and a discount; the
     * user's own skill is no contact's.
     */
    @Before
    public void contactWhoIsAUser() {
        // signIn returns the signed-in user's server id, which later lines use to give that user
        // contacts and options.
        long me = signIn("+79001112233");
        mBook = PhoneBook.install();
        // Boris is set up three times: in the device phone book, as a server user, and as a server
        // contact of the signed-in user.
        mBook.add("Boris", "Petrov", BORIS);
        mBoris = sServer.addUser(BORIS, "device-2", "Boris", "Petrov");
        sServer.addContact(me, BORIS, "Boris", "Petrov");
        sServer.giveOption(mBoris, sServer.addOption("Plumbing", "SKILL"), null);
        sServer.giveOption(mBoris, sServer.addOption("Painting", "SKILL"), null);
        sServer.giveOption(mBoris, sServer.addOption("Bakery 10%", "DISCOUNT"), null);
        // The user's own skill never shows in the expected clouds, so the tests also check that
        // the cloud holds only contacts' options.
        sServer.giveOption(me, sServer.addOption("Cooking", "SKILL"), null);
    }

    /**
     * Once the contacts are loaded, opens the search screen from the main screen's menu.
     */
    private Activity openSearch() throws Exception {
        final Activity main = follow(launch());
        // Opening the search menu is held back until a contact row shows Boris's full name; before
        // that, findViewById finds no row and the check stays false.
        waitUntil("Boris in the contacts", () -> {
            TextView name = (TextView) main.findViewById(R.id.contact_name);
            return name != null && name.getText().toString().equals("Boris Petrov");
        });
        // The search screen opens inside the same main activity, so that activity is what the
        // helper returns.
        shadowOf(main).clickMenuItem(R.id.action_search);
        idle();
        return main;
    }

    private static ViewGroup cloud(Activity main) {
        // The lookup starts inside option_container so that it finds that container's flow layout.
        return (ViewGroup) main.findViewById(R.id.option_container).findViewById(R.id.cloud_flow_layout);
    }

    private static List<String> tags(Activity main) {
        List<String> titles = new ArrayList<>();
        ViewGroup cloud = cloud(main);
        // Each child is cast to TextView, so any other kind of child would throw a
        // ClassCastException; an empty cloud gives an empty list.
        for (int i = 0; i < cloud.getChildCount(); i++) {
            titles.add(((TextView) cloud.getChildAt(i)).getText().toString());
        }
        // Sorting makes the result independent of how the layout orders tags, so callers can
        // compare against a fixed list.
        Collections.sort(titles);
        return titles;
    }

    private void awaitTags(final Activity main, String... titles) throws Exception {
        // The expected titles must be passed already sorted, because List.equals compares order;
        // for example ("Painting", "Plumbing") matches but ("Plumbing", "Painting") never does.
        final List<String> expected = Arrays.asList(titles);
        waitUntil("tags " + expected, () -> tags(main).equals(expected));
    }

    /**
     * Only sets the text and does not wait; callers follow it with awaitTags or waitUntil.
     */
    private void search(Activity main, String query) {
        ((EditText) main.findViewById(R.id.main_search_edit)).setText(query);
    }

    /**
     * Taps the tag and opens the details screen it asks for.
     */
    private Activity openTag(Activity main, String title) throws Exception {
        ViewGroup cloud = cloud(main);
        // There is no break, so every child with this title is clicked.
        for (int i = 0; i < cloud.getChildCount(); i++) {
            if (((TextView) cloud.getChildAt(i)).getText().toString().equals(title)) {
                cloud.getChildAt(i).performClick();
            }
        }
        idle();
        // next() gives the activity that the tap started, and the instanceof check confirms it is
        // the details screen.
        Activity details = next();
        assertTrue(details instanceof DetailsActivity);
        return details;
    }

    /**
     * The details screen lists Boris among the friends, with his call and message buttons.
     */
    private void assertBorisOffers(Activity details) {
        ListView list = (ListView) details.findViewById(R.id.listview_friends);
        // Exactly two rows, a section header and Boris, so any other friend offering the tag would
        // fail this.
        assertEquals(2, list.getChildCount());
        assertEquals(mApp.getString(R.string.label_friends_section),
                ((TextView) list.getChildAt(0).findViewById(R.id.text_section_name)).getText().toString());
        View row = list.getChildAt(1);
        assertEquals("Boris Petrov", ((TextView) row.findViewById(R.id.text_contact_name)).getText().toString());
        assertTrue(shown(row.findViewById(R.id.btn_call)));
        assertTrue(shown(row.findViewById(R.id.btn_message)));
    }

    @Test
    public void skillsCloudShowsContactsSkillsAndSearchNarrowsIt() throws Exception {
        Activity main = openSearch();
        awaitTags(main, "Painting", "Plumbing");

        // "Pl" matches "Plumbing" but not "Painting", so the cloud narrows to one tag.
        search(main, "Pl");
        awaitTags(main, "Plumbing");

        search(main, "zzz");
        final TextView empty = (TextView) main.findViewById(R.id.option_container).findViewById(R.id.empty_view);
        waitUntil("empty text", () -> shown(empty));
        assertEquals(mApp.getString(R.string.empty_search_skill), empty.getText().toString());
        // With no match, the cloud must also have no children left, not just show the empty text.
        assertEquals(Collections.emptyList(), tags(main));
    }

    @Test
    public void skillDetailsListTheContactsWhoOfferIt() throws Exception {
        Activity main = openSearch();
        awaitTags(main, "Painting", "Plumbing");

        Activity details = openTag(main, "Plumbing");

        // The details toolbar is titled with the tapped tag.
        assertEquals("Plumbing", ((android.support.v7.widget.Toolbar) details
                .findViewById(R.id.toolbar_related_option)).getTitle().toString());
        assertBorisOffers(details);
    }

    @Test
    public void discountsSideShowsContactsDiscountsSearchAndDetails() throws Exception {
        Activity main = openSearch();
        awaitTags(main, "Painting", "Plumbing");

        // The radio button in search_container switches the cloud from skills to discounts.
        main.findViewById(R.id.search_container).findViewById(R.id.radioBtnDiscount).performClick();
        idle();
        awaitTags(main, "Bakery 10%");

        search(main, "zzz");
        final TextView empty = (TextView) main.findViewById(R.id.option_container).findViewById(R.id.empty_view);
        waitUntil("empty text", () -> shown(empty));
        assertEquals(mApp.getString(R.string.empty_search_discount), empty.getText().toString());

        // The lowercase "bak" must still find "Bakery 10%".
        search(main, "bak");
        awaitTags(main, "Bakery 10%");
        assertBorisOffers(openTag(main, "Bakery 10%"));
    }

    /**
     * The discounts opened while a search is typed load their next page through the same search.
     */
    @Test
    public void discountsOpenedDuringASearchPageOnWithIt() throws Exception {
        // Boris gets 41 discounts that all contain "Discount"; %02d makes them sort in creation
        // order, "Discount 01" to "Discount 41", so found is already in the sorted form that
        // awaitTags needs.
        List<String> found = new ArrayList<>();
        for (int i = 1; i <= 41; i++) {
            found.add(String.format("Discount %02d", i));
            sServer.giveOption(mBoris, sServer.addOption(found.get(i - 1), "DISCOUNT"), null);
        }
        // Neither this discount nor "Bakery 10%" contains "disc", so if either showed up after
        // paging, the next page would have ignored the search.
        sServer.giveOption(mBoris, sServer.addOption("Zoo 5%", "DISCOUNT"), null);
        final Activity main = openSearch();
        awaitTags(main, "Painting", "Plumbing");

        // The query is typed before switching to discounts, so the discount list is opened while a
        // search is active.
        search(main, "disc");
        main.findViewById(R.id.search_container).findViewById(R.id.radioBtnDiscount).performClick();
        // The first page holds 40 of the 41 matching discounts.
        waitUntil("the first page", () -> tags(main).size() == 40);
        // A y far beyond the content scrolls the cloudTag view to its end, which should bring in
        // the next page.
        main.findViewById(R.id.option_container).findViewById(R.id.cloudTag).scrollTo(0, 100000);
        awaitTags(main, found.toArray(new String[0]));
    }

    /**
     * Back on the search screen after another screen covered it, a search still narrows the cloud
     * and no subscriber of the search fails.
     */
    @Test
    public void searchAfterComingBackNarrowsTheCloud() throws Exception {
        Activity main = openSearch();
        awaitTags(main, "Painting", "Plumbing");
        // Pausing and stopping, then restarting and resuming, acts out another screen covering the
        // search screen and then leaving.
        mController.pause().stop();
        mController.restart().resume();

        search(main, "Pl");
        awaitTags(main, "Plumbing");
        // Every log entry tagged "Event" must be below Log.ERROR, which means VERBOSE through
        // WARN; the entry's message is used as the failure text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Event")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }

    /**
     * Irina, in Boris's and Vera's phone books but not in the user's, offers sailing lessons: its
     * details list both contacts under the friends of friends.
     */
    @Test
    public void friendsFriendsSkillListsEachContactWhoKnowsTheHolder() throws Exception {
        // Vera is added only to the device phone book, while the server records Irina as a contact
        // of both Boris and Vera.
        long vera = sServer.addUser(VERA, "device-3", "Vera", "Orlova");
        long irina = sServer.addUser(IRINA, "device-4", "Irina", "Volkova");
        mBook.add("Vera", "Orlova", VERA);
        sServer.addContact(mBoris, IRINA, "Irina", "Volkova");
        sServer.addContact(vera, IRINA, "Irina", "Volkova");
        sServer.giveOption(irina, sServer.addOption("Sailing lessons", "SKILL"), null);
        Activity main = openSearch();
        // Irina's skill shows up even though she is none of the user's contacts.
        awaitTags(main, "Painting", "Plumbing", "Sailing lessons");

        ListView list = (ListView) openTag(main, "Sailing lessons").findViewById(R.id.listview_friends);
        // Three rows: the friends-of-friends header plus Boris and Vera.
        assertEquals(3, list.getChildCount());
        assertEquals(mApp.getString(R.string.label_sub_friends_section),
                ((TextView) list.getChildAt(0).findViewById(R.id.text_section_name)).getText().toString());
        List<String> names = new ArrayList<>();
        for (int i = 1; i < 3; i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_contact_name)).getText().toString());
        }
        // The two names are sorted because the test does not fix the row order.
        Collections.sort(names);
        assertEquals(Arrays.asList("Boris Petrov", "Vera Orlova"), names);
    }
}
