package com.cynovel.videapp;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.videapp.model.Feed;
import com.cynovel.videapp.tool.AvatarGenerator;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.textdrawable.TextDrawable;
import com.cynovel.videapp.ui.activity.DetailsActivity;
import com.cynovel.videapp.ui.fragment.FeedFragment;
import com.cynovel.videapp.view.adapter.FeedCursorAdapter;
import com.wefika.flowlayout.FlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import stubs.host.PhoneBook;
import stubs.host.VideServer;

import static com.cynovel.videapp.DatabaseTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The feed tab against the server replacement, driven as a user.
 */
public class FeedTest extends AppTestCase {

    private static final String BORIS = "+79002223344";
    private static final String VERA = "+79003334455";
    private static final String GLEB = "+79004445566";
    private static final String IRINA = "+79005556677";

    private PhoneBook mBook;
    private long mMe;
    private long mBoris;
    private long mVera;

    /**
     * Two contacts who are users: Boris, whose phone-book name is "Borya P" and who looks for a
     * cafe discount, and Vera.
     */
    @Before
    public void contactsWhoAreUsers() throws Exception {
        mBook = PhoneBook.install();
        mMe = signIn("+79001112233");
        mBoris = sServer.addUser(BORIS, "device-2", "Boris", "Petrov");
        mVera = sServer.addUser(VERA, "device-3", "Vera", "Orlova");
        mBook.add("Borya", "P", BORIS);
        mBook.add("Vera", "Orlova", VERA);
        sServer.giveOption(mBoris, sServer.addOption("Cafe discount", "DISCOUNT"), null);
    }

    /**
     * Each cell as drawn: the name, then the titles of its option tags (each group of tags starts
     * with its caption, which is left out).
     */
    private static List<String> cells(ListView list) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View cell = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) cell.findViewById(R.id.name);
            if (name != null) {
                List<String> tags = new ArrayList<>();
                tags(cell.findViewById(R.id.place_event), tags);
                Collections.sort(tags);
                cells.add(name.getText() + ": " + tags);
            }
        }
        return cells;
    }

    /**
     * The titles of all cells' tags.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View cell = list.getAdapter().getView(i, null, list);
            if (cell.findViewById(R.id.name) != null) {
                tags(cell.findViewById(R.id.place_event), titles);
            }
        }
        return titles;
    }

    private static void tags(View view, List<String> tags) {
        if (view instanceof FlowLayout) {
            for (int i = 1; i < ((FlowLayout) view).getChildCount(); i++) {
                tags.add(((TextView) ((FlowLayout) view).getChildAt(i)).getText().toString().trim());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tags(((ViewGroup) view).getChildAt(i), tags);
            }
        }
    }

    /**
     * The cell of that name as the list shows it, or null.
     */
    private static View cell(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The caption of each group of the cell's tags.
     */
    private static List<String> captions(View cell) {
        List<String> captions = new ArrayList<>();
        ViewGroup groups = (ViewGroup) ((ViewGroup) cell.findViewById(R.id.place_event)).getChildAt(0);
        for (int i = 0; i < groups.getChildCount(); i++) {
            captions.add(((TextView) ((ViewGroup) groups.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return captions;
    }

    private static Drawable image(View cell, int id) {
        return cell == null ? null : ((ImageView) cell.findViewById(id)).getDrawable();
    }

    private static boolean pictureShown(Drawable image, int size) {
        return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == size;
    }

    /**
     * A feed row of that second and user, as the server sends one.
     */
    private static Feed feed(int date, long userId) {
        Feed feed = new Feed();
        feed.created_date = date;
        feed.user = user(userId, null, null, null, null);
        return feed;
    }

    /**
     * The cells in any order: items given in the same second are ordered by user.
     */
    private void awaitCells(final ListView list, String... expected) throws Exception {
        final List<String> cells = Arrays.asList(expected);
        Collections.sort(cells);
        waitUntil("the cells " + cells, () -> {
            List<String> shown = cells(list);
            Collections.sort(shown);
            return shown.equals(cells);
        });
    }

    @Test
    public void feedListsTheContactsItemsAndTypeAndSearchNarrowIt() throws Exception {
        sServer.giveOption(mVera, sServer.addOption("Piano lessons", "SKILL"), null);
        final Activity main = follow(launch());
        final ListView list = (ListView) main.findViewById(R.id.feed_list);
        awaitCells(list, "Vera Orlova: [Piano lessons]", "Borya P: [Cafe discount]");

        main.findViewById(R.id.radioBtnDiscount).performClick();
        awaitCells(list, "Borya P: [Cafe discount]");

        main.findViewById(R.id.radioBtnFeed).performClick();
        ((EditText) main.findViewById(R.id.main_search_edit)).setText("piano");
        awaitCells(list, "Vera Orlova: [Piano lessons]");
    }

    @Test
    public void secondPageLoadsOnScroll() throws Exception {
        for (int i = 0; i < CommonDeff.FEED_LIMIT + 5; i++) {
            sServer.giveOption(mVera, sServer.addOption("Skill " + i, "SKILL"), null);
        }
        Activity main = follow(launch());
        final ListView list = (ListView) main.findViewById(R.id.feed_list);
        waitUntil("the first page", () -> titles(list).size() == CommonDeff.FEED_LIMIT);
        // The newest items fill the first page: Vera's, none of Boris's.
        assertFalse(titles(list).contains("Cafe discount"));

        for (int i = 0; i < 5; i++) {
            list.scrollListBy(list.getHeight());
        }
        waitUntil("the second page", () -> cells(list).contains("Borya P: [Cafe discount]"));
        assertEquals(CommonDeff.FEED_LIMIT + 6, titles(list).size());

        // A new search pages from its own start: its second page follows its first.
        ((EditText) main.findViewById(R.id.main_search_edit)).setText("skill");
        waitUntil("the search's first page", () -> titles(list).size() == CommonDeff.FEED_LIMIT);
        for (int i = 0; i < 5; i++) {
            list.scrollListBy(list.getHeight());
        }
        waitUntil("the search's second page", () -> titles(list).size() == CommonDeff.FEED_LIMIT + 5);
    }

    /** Counts the failed feed answers that reach the main thread. */
    public static class FeedFailures {
        int mCount;

        public void onEventMainThread(Events.GetFeedResponse event) {
            if (!event.isSuccess()) {
                mCount++;
            }
        }
    }

    @Test
    public void unreachableServerIsAskedOnceAndTheWaitEnds() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("vide.base_url", "http://127.0.0.1:" + closed.getLocalPort() + VideServer.PREFIX);
        final FeedFailures failures = new FeedFailures();
        EventBus.getDefault().register(failures);
        final Activity main = follow(launch());
        waitUntil("the failure", () -> failures.mCount > 0);
        final long later = System.currentTimeMillis() + 1000;
        waitUntil("a second more", () -> System.currentTimeMillis() > later);

        assertEquals(1, failures.mCount);
        assertFalse(shown(main.findViewById(R.id.progressWheel)));
    }

    @Test
    public void emptyResultOffersToAddTheWish() throws Exception {
        final Activity main = follow(launch());
        final ListView list = (ListView) main.findViewById(R.id.feed_list);
        awaitCells(list, "Borya P: [Cafe discount]");
        EditText search = (EditText) main.findViewById(R.id.main_search_edit);
        search.setText("Violin");
        waitUntil("the empty view", () -> shown(main.findViewById(R.id.not_found_feed)));
        assertFalse(shown(list));

        main.findViewById(R.id.add_tag).performClick();
        idle();
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contentListView);
        assertEquals(mApp.getString(R.string.label_skills), ((TextView) types.getChildAt(1)
                .findViewById(R.id.title)).getText().toString());
        types.performItemClick(types.getChildAt(1), 1, 1);
        waitUntil("the wish on the server", () -> sServer.options(mMe, false).equals(
                Collections.singletonList("Violin")));

        // The search is cleared and the feed shows the user's own item, without a name.
        waitUntil("the own item", () -> cells(list).contains(": [Violin]"));
        assertEquals("", search.getText().toString());
    }

    /**
     * Vera and Gleb both have Irina, who is not in the phone book, in theirs: her offer shows in
     * one group cell for the two, and the group's menu opens a contact's details.
     */
    @Test
    public void friendsFriendsItemShowsInOneGroupCellWhoseMenuOpensAContact() throws Exception {
        long gleb = sServer.addUser(GLEB, "device-4", "Gleb", "Sokolov");
        long irina = sServer.addUser(IRINA, "device-5", "Irina", "Volkova");
        mBook.add("Gleb", "Sokolov", GLEB);
        sServer.addContact(mVera, IRINA, "Irina", "Volkova");
        sServer.addContact(gleb, IRINA, "Irina", "Volkova");
        sServer.giveOption(irina, sServer.addOption("Sailing lessons", "SKILL"), null);
        Activity main = follow(launch());
        final ListView list = (ListView) main.findViewById(R.id.feed_list);
        awaitCells(list, "Borya P: [Cafe discount]", "Vera Orlova: [Sailing lessons]");

        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View cell = list.getAdapter().getView(i, null, list);
            if (cell.findViewById(R.id.name) != null
                    && ((TextView) cell.findViewById(R.id.name)).getText().toString().equals("Vera Orlova")) {
                assertEquals(View.VISIBLE, cell.findViewById(R.id.sub_friend).getVisibility());
                cell.performClick();
            }
        }
        idle();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contentListView);
        assertEquals(2, menu.getCount());
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        idle();
        Activity details = next();
        assertTrue(details instanceof DetailsActivity);
        assertEquals("Gleb", ((TextView) details.findViewById(R.id.text_full_name)).getText().toString());
    }

    /**
     * Only Vera has Irina in her phone book: Irina's offer shows in Vera's own cell as her
     * friend's, with Irina's picture as the friend's icon.
     */
    @Test
    public void friendsOfferInOneContactsCellIsHerFriendsWithTheFriendsPicture() throws Exception {
        long irina = sServer.addUser(IRINA, "device-5", "Irina", "Volkova");
        sServer.setPicture(irina, picture(0xFF336699));
        sServer.addContact(mVera, IRINA, "Irina", "Volkova");
        sServer.giveOption(irina, sServer.addOption("Sailing lessons", "SKILL"), null);
        Activity main = follow(launch());
        final ListView list = (ListView) main.findViewById(R.id.feed_list);
        waitUntil("Vera's cell", () -> cell(list, "Vera Orlova") != null);

        assertEquals(Collections.singletonList(mApp.getString(R.string.myfriend_is_offers)),
                captions(cell(list, "Vera Orlova")));
        waitWithClock("Irina's picture", () -> pictureShown(
                image(cell(list, "Vera Orlova"), R.id.sub_fiend_icon), CommonDeff.AVA_IMAGE_SMALL_SIZE));
    }

    /**
     * Two users as the server sends them, without phone-book ids: once Boris's picture has been
     * shown, Vera, who has none, gets her initials, not his picture.
     */
    @Test
    public void userWithoutPictureGetsInitialsAfterAnothersPictureWasShown() throws Exception {
        sServer.setPicture(mBoris, picture(0xFF336699));
        final ImageView boris = new ImageView(mApp);
        AvatarGenerator.genAvatar(mApp, boris, user(mBoris, null, "Boris", "Petrov", null), CommonDeff.AVA_IMAGE_MEDIUM_SIZE);
        waitWithClock("Boris's picture", () -> pictureShown(boris.getDrawable(), CommonDeff.AVA_IMAGE_MEDIUM_SIZE));

        ImageView vera = new ImageView(mApp);
        AvatarGenerator.genAvatar(mApp, vera, user(mVera, null, "Vera", "Orlova", null), CommonDeff.AVA_IMAGE_MEDIUM_SIZE);
        assertTrue(String.valueOf(vera.getDrawable()), vera.getDrawable() instanceof TextDrawable);
    }

    /**
     * A page's rows are sorted newest first, those of the same second by user, whatever order
     * they come in.
     */
    @Test
    public void feedRowsAreSortedNewestFirstThenByUser() {
        Feed older = feed(100, mBoris), newer = feed(200, mVera), newerOfBoris = feed(200, mBoris);
        assertEquals(Arrays.asList(newerOfBoris, newer, older),
                new FeedFragment().sortCreateDate(new ArrayList<>(Arrays.asList(older, newer, newerOfBoris))));
    }

    /**
     * Besides a cursor of the same items, the feed cursor adapter equals only itself.
     */
    @Test
    public void feedCursorAdapterEqualsOnlyCursorsOfItsItems() {
        MatrixCursor items = new MatrixCursor(new String[]{"_id", "identifier"});
        items.addRow(new Object[]{1, 7});
        FeedCursorAdapter adapter = new FeedCursorAdapter(mApp, items, 0);
        assertTrue(adapter.equals(adapter));
        assertFalse(adapter.equals(null));
        assertFalse(adapter.equals(new FeedCursorAdapter(mApp, items, 0)));
    }
}
