/*
 * Starts ConnectionManager and DbManager jobs directly, as the screens start them, against the
 * server replacement sServer. It then checks the events the jobs post on the default EventBus and
 * what they leave in preferences, the local database and on the server. A Recorder is registered
 * before each test and unregistered after it, and it collects every posted event. await polls that
 * record until enough events of one type have arrived, and all filters the record by type. Results
 * are polled with await or waitUntil, never asserted right after the call, because the jobs answer
 * on their own schedule.
 */
package com.cynovel.videapp;

import android.database.Cursor;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.Feed;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import stubs.host.PhoneBook;

import static com.cynovel.videapp.DatabaseTest.db;
import static com.cynovel.videapp.DatabaseTest.option;
import static com.cynovel.videapp.DatabaseTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The network jobs, queued as the screens queue them, against the server replacement.
 */
public class NetworkJobsTest extends AppTestCase {

    /**
     * PHONE is the number each test signs in or registers with; ANNA and BORIS are other people's
     * numbers, added to the server only where a test needs them.
     */
    private static final String PHONE = "+79001112233";
    private static final String ANNA = "+79001110001";
    private static final String BORIS = "+79001110002";

    /** Every event posted while the test runs, on whatever thread it was posted. */
    public static class Recorder {
        /**
         * A copy-on-write list lets events be added from posting threads while the test thread
         * iterates it in all(), without a ConcurrentModificationException.
         */
        final List<Object> mEvents = new CopyOnWriteArrayList<>();

        /**
         * The parameter is typed Object, so EventBus's lookup over event type hierarchies matches
         * every posted event to this one handler.
         */
        public void onEvent(Object event) {
            mEvents.add(event);
        }
    }

    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty record.
     */
    private final Recorder mRecorder = new Recorder();

    @Before
    public void listen() {
        EventBus.getDefault().register(mRecorder);
    }

    @After
    public void stopListening() {
        // The default bus is shared by all tests, so without this a finished test's recorder would
        // keep collecting later tests' events.
        EventBus.getDefault().unregister(mRecorder);
    }

    /**
     * Three lookups run: this device's own phone, a phone on another device, and an unknown one.
     * The answers may arrive in any order, so they are keyed by getResult, which is expected to
     * carry the phone. For example, the BORIS answer must read "false 0".
     */
    @Test
    public void checkTellsUnknownPhoneThisDeviceAndAnotherDevice() throws Exception {
        prefs().storeDeviceId("device-1");
        sServer.addUser(PHONE, "device-1", "Ivan", "Sidorov");
        sServer.addUser(ANNA, "device-2", "Anna", "Ivanova");
        for (String phone : new String[]{BORIS, PHONE, ANNA}) {
            ConnectionManager.getInstance().checkUserExists(phone);
        }
        // Only the count is awaited, so the three events may come in any order.
        List<Events.CheckUserExistsEvent> events = await(Events.CheckUserExistsEvent.class, 3);
        Map<String, String> answers = new HashMap<>();
        for (Events.CheckUserExistsEvent event : events) {
            answers.put(event.getResult(), event.isSuccess() + " " + event.getContent());
        }
        assertEquals("false 0", answers.get(BORIS));
        assertEquals("true 200", answers.get(PHONE));
        assertEquals("true 204", answers.get(ANNA));
    }

    /**
     * Registration posts a ResendSmsEvent with the code the server sent; a resend posts a second
     * one with a new code. Confirming with the latest code must store the user id, phone and token
     * the server holds.
     */
    @Test
    public void signInResendAndConfirmStoreTheSession() throws Exception {
        ConnectionManager.getInstance().registerNewUser(PHONE);
        String sent = await(Events.ResendSmsEvent.class, 1).get(0).getResult();
        assertEquals(sServer.lastCode(PHONE), sent);
        ConnectionManager.getInstance().resendSms(PHONE);
        // The record still holds the first event, so the count to wait for is 2 and the new code
        // sits at index 1.
        String code = await(Events.ResendSmsEvent.class, 2).get(1).getResult();
        assertEquals(sServer.lastCode(PHONE), code);

        ConnectionManager.getInstance().confirmRegisterNewUser(PHONE, code);
        Events.ConfirmRegisterNewUserEvent confirmed = await(Events.ConfirmRegisterNewUserEvent.class, 1).get(0);
        assertTrue(confirmed.isSuccess());
        long id = sServer.userId(PHONE);
        assertEquals(Long.valueOf(id), confirmed.getResult().getUserId());
        assertEquals(Long.valueOf(id), prefs().restoreUserId());
        assertEquals(PHONE, prefs().restorePhone());
        assertEquals(sServer.token(id), prefs().restoreToken());
    }

    @Test
    public void aWrongCodeIsRefusedAndNoSessionIsStored() throws Exception {
        ConnectionManager.getInstance().registerNewUser(PHONE);
        String code = await(Events.ResendSmsEvent.class, 1).get(0).getResult();
        // Adds one modulo 10000 and pads to four digits, so the result always differs from the
        // real code: "0412" becomes "0413" and "9999" becomes "0000". This step assumes the code
        // is all digits.
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        ConnectionManager.getInstance().confirmRegisterNewUser(PHONE, wrong);

        Events.ConfirmRegisterNewUserEvent refused = await(Events.ConfirmRegisterNewUserEvent.class, 1).get(0);
        assertFalse(refused.isSuccess());
        assertNull(refused.getResult());
        assertNull(prefs().restoreToken());
        // Besides the failed event, the server must not have created the user either.
        assertNull(sServer.userId(PHONE));
    }

    /**
     * The first request and two resends use up three codes, and the fourth request must be
     * answered with TooMuchAttemptsEvent instead of a fourth ResendSmsEvent.
     */
    @Test
    public void aFourthCodeIsRefusedWithTooMuchAttempts() throws Exception {
        ConnectionManager.getInstance().registerNewUser(PHONE);
        ConnectionManager.getInstance().resendSms(PHONE);
        ConnectionManager.getInstance().resendSms(PHONE);
        // Waiting here makes sure the fourth request reaches the server only after the first three
        // have been answered.
        await(Events.ResendSmsEvent.class, 3);
        ConnectionManager.getInstance().resendSms(PHONE);
        await(Events.TooMuchAttemptsEvent.class, 1);
        // All three earlier events stay in the record, so exactly three means the fourth request
        // posted none.
        assertEquals(3, all(Events.ResendSmsEvent.class).size());
    }

    /**
     * The option is created through addOption, sent as the user's list, then deleted. Both the
     * local user options and the server list must follow each step.
     */
    @Test
    public void optionsAreAddedToAndRemovedFromTheCurrentUser() throws Exception {
        long me = signIn(PHONE);
        final User user = prefs().restoreUser();
        // SelectOptionListFragment: a typed title becomes a catalogue option, then is sent selected
        ConnectionManager.getInstance().addOption("Guitar", "SKILL");
        Events.AddOption added = await(Events.AddOption.class, 1).get(0);
        assertTrue(added.isSuccess());
        Option guitar = added.getResult();
        ConnectionManager.getInstance().sendProfileOptionList(user, Arrays.asList(guitar), "SKILL", false);
        // The local store is written after the job ends, so it is polled instead of asserted at
        // once.
        waitUntil("the option stored", () -> titles(db().getUserOptionList(user)).equals(Arrays.asList("Guitar")));
        assertEquals(Arrays.asList("Guitar"), sServer.options(me, false));

        // CurrentUserDetailFragment: declining a tag
        ConnectionManager.getInstance().deleteProfileOption(user, guitar);
        waitUntil("the option removed", () -> db().getUserOptionList(user).isEmpty());
        assertEquals(Collections.emptyList(), sServer.options(me, false));
    }

    /**
     * The contact has a server contact id and a phone-book id. The option is a catalogue option
     * flagged isNew, as the adapter flags a chosen one. Sending it in the add-contact flow must
     * post AddContact carrying the option and store it on both sides.
     */
    @Test
    public void optionsAreAddedToAndRemovedFromAContact() throws Exception {
        long me = signIn(PHONE);
        final Contact boris = new Contact();
        boris.setContactId(sServer.addContact(me, BORIS, "Boris", "Petrov"));
        boris.setContactBookId(12L);
        boris.setPhone(BORIS);
        // OptionsCursorAdapter marks a chosen catalogue option new
        Option plumbing = option(sServer.addOption("Plumbing", "SKILL"), "Plumbing", "SKILL", null);
        plumbing.isNew = true;

        // the add-contact flow of SelectOptionListFragment
        ConnectionManager.getInstance().sendProfileOptionList(boris, Arrays.asList(plumbing), "SKILL", true, true);
        Events.AddContact added = await(Events.AddContact.class, 1).get(0);
        assertEquals(Arrays.asList("Plumbing"), titles(added.getResult().getOptions()));
        assertEquals(Arrays.asList("Plumbing"), sServer.contactOptions(me, BORIS));
        waitUntil("the option stored", () -> titles(db().getContactOptionList(boris)).equals(Arrays.asList("Plumbing")));

        // ContactDetailFragment: declining a tag
        ConnectionManager.getInstance().deleteProfileOption(boris, plumbing);
        waitUntil("the option removed", () -> db().getContactOptionList(boris).isEmpty());
        assertEquals(Collections.emptyList(), sServer.contactOptions(me, BORIS));
    }

    /**
     * Both the server and the local user start with Cooking. Sending a list that holds only Guitar
     * must leave Guitar alone on the server and in the local database, so the list replaces what
     * was there rather than being added to it.
     */
    @Test
    public void anOptionUntickedAndAnotherTickedLeaveOnlyTheTickedOneStored() throws Exception {
        long me = signIn(PHONE);
        long cooking = sServer.addOption("Cooking", "SKILL");
        sServer.giveOption(me, cooking, null);
        final User user = prefs().restoreUser();
        user.addOptions(Arrays.asList(option(cooking, "Cooking", "SKILL", null)));
        Option guitar = option(sServer.addOption("Guitar", "SKILL"), "Guitar", "SKILL", null);
        guitar.isNew = true;

        // SelectOptionListFragment: Cooking unticked, Guitar ticked
        ConnectionManager.getInstance().sendProfileOptionList(user, Arrays.asList(guitar), "SKILL", false);
        waitUntil("the options sent", () -> sServer.options(me, false).equals(Arrays.asList("Guitar")));
        waitUntil("the options stored", () -> titles(db().getUserOptionList(user)).equals(Arrays.asList("Guitar")));
    }

    @Test
    public void optionJobsRefusedForAnExpiredSessionReportTheFailure() throws Exception {
        long me = signIn(PHONE);
        long anna = sServer.addUser(ANNA, "device-2", "Anna", "Ivanova");
        long guitar = sServer.addOption("Guitar", "SKILL");
        sServer.giveOption(me, guitar, anna);
        // Replaces the stored session with a token the server never issued.
        prefs().storeToken("expired");

        // SelectOptionListFragment's new option, FeedFragment's add-tag button, a proposed tag confirmed
        ConnectionManager.getInstance().addOption("Piano", "SKILL");
        ConnectionManager.getInstance().addCurrentFeed("Piano", "SKILL");
        // Confirms an option that Anna proposed, which should go through the same session check as
        // the other two jobs.
        ConnectionManager.getInstance().confirmCurrentUserOption(option(guitar, "Guitar", "SKILL", anna), true);
        // Each of the three jobs must still post its event, with isSuccess false, rather than post
        // nothing.
        assertFalse(await(Events.AddOption.class, 1).get(0).isSuccess());
        assertFalse(await(Events.AddCurrentFeed.class, 1).get(0).isSuccess());
        assertFalse(await(Events.SaveProfileEvent.class, 1).get(0).isSuccess());
    }

    @Test
    public void theAgreementAnswersNullWhenTheServerIsDown() throws Exception {
        // Binding port 0 gets a free port from the system, and closing the socket right away
        // leaves nothing listening there. The base URL then points at a port that refuses
        // connections.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("vide.base_url", "http://127.0.0.1:" + closed.getLocalPort() + "/vide/v1.0");
        final List<String> answers = new ArrayList<>();
        ConnectionManager.getInstance().agreement(answers::add);
        // The answer comes through the callback, so the test waits for the list to fill.
        waitUntil("the agreement's answer", () -> !answers.isEmpty());
        assertNull(answers.get(0));
    }

    @Test
    public void theContactsSyncSendsThePhoneBookAndStoresWhoIsAUser() throws Exception {
        long me = signIn(PHONE);
        long anna = sServer.addUser(ANNA, "device-2", "Anna", "Ivanova");
        // Anna's number is given in a local written form, and the server is still expected to
        // receive it as ANNA. This shows the sync brings numbers to one format before sending
        // them.
        syncPhoneBook("8 900 111-00-01", BORIS);

        assertEquals(new HashSet<>(Arrays.asList(ANNA, BORIS)), new HashSet<>(sServer.contacts(me)));
        assertNotNull(prefs().restoreHashContacts());
        Map<String, String> rows = new HashMap<>();
        // Each row is keyed by phone, with the value "user_id contact_id". getString yields null
        // for an empty column, and string concatenation writes it as "null". So Anna, a user,
        // reads "<id> null", while Boris, only a contact, reads "null <contact id>".
        Cursor cursor = db().getProfileList(null);
        while (cursor.moveToNext()) {
            rows.put(cursor.getString(cursor.getColumnIndex("phone")),
                    cursor.getString(cursor.getColumnIndex("user_id")) + " " + cursor.getString(cursor.getColumnIndex("contact_id")));
        }
        cursor.close();
        assertEquals(2, rows.size());
        assertEquals(anna + " null", rows.get(ANNA));
        assertTrue(rows.get(BORIS).startsWith("null "));
        assertFalse(rows.get(BORIS).endsWith(" null"));
    }

    /**
     * Anna's option is given first and the signed-in user's second, so newest first puts Cafe
     * discount ahead of Piano lessons. For each item, friend_id is expected to equal the owner's
     * own id.
     */
    @Test
    public void theFeedShowsOwnAndFriendsOptionsNewestFirst() throws Exception {
        long me = signIn(PHONE);
        long anna = sServer.addUser(ANNA, "device-2", "Anna", "Ivanova");
        sServer.giveOption(anna, sServer.addOption("Piano lessons", "SKILL"), null);
        sServer.giveOption(me, sServer.addOption("Cafe discount", "DISCOUNT"), null);
        syncPhoneBook(ANNA);

        // FeedFragment's first page, all types
        DbManager.getInstance().getFeed(CommonDeff.FEED_LIMIT, 0, null, "all_options", true);
        Events.GetFeedResponse response = await(Events.GetFeedResponse.class, 1).get(0);
        assertTrue(response.isSuccess());
        List<String> items = new ArrayList<>();
        for (Feed feed : response.getResult().getFeeds()) {
            items.add(feed.user.getUserId() + " " + feed.option.getTitle() + " " + feed.friend_id);
        }
        // Each entry is "owner id, title, friend_id".
        assertEquals(Arrays.asList(me + " Cafe discount " + me, anna + " Piano lessons " + anna), items);
    }

    /**
     * Reading an item stores its time as the last news time: 1450000000 after item 1 and
     * 1450600000 after item 2. A later getNews must then return only the item added after that, as
     * the third GetNewsEvent.
     */
    @Test
    public void newsAreFetchedShownOldestFirstAndReadOnce() throws Exception {
        signIn(PHONE);
        // MainActivity asks for news; the fetch ends with the first unread one, which NewsDialog
        // marks read
        ConnectionManager.getInstance().getNews();
        assertEquals(Integer.valueOf(1), news(1).getIdentifier());
        DbManager.getInstance().readNews(1);
        waitUntil("the news read", () -> prefs().restoreLastNewsTime() == 1450000000L);
        ConnectionManager.getInstance().getFirstNews();
        assertEquals(Integer.valueOf(2), news(2).getIdentifier());
        DbManager.getInstance().readNews(2);
        waitUntil("the news read", () -> prefs().restoreLastNewsTime() == 1450600000L);

        // only news newer than the last one read are fetched
        int fresh = sServer.addNews("Invite friends", "descr", "text", 1451000000L);
        ConnectionManager.getInstance().getNews();
        assertEquals(Integer.valueOf(fresh), news(3).getIdentifier());
    }

    /**
     * The record keeps every earlier event, so the nth item is found by waiting for n events and
     * taking index n-1. For example, news(2) waits for two events and returns the second.
     */
    private com.cynovel.videapp.model.News news(int nth) throws Exception {
        Events.GetNewsEvent event = await(Events.GetNewsEvent.class, nth).get(nth - 1);
        assertTrue(event.isSuccess());
        return event.getResult();
    }

    /** The phone book holds the phones; BaseActivity starts the sync. */
    private void syncPhoneBook(String... phones) throws Exception {
        // Installs a fresh phone-book stub and names entry i "First<i> Last<i>", so only the
        // phones matter to the sync.
        PhoneBook book = PhoneBook.install();
        for (int i = 0; i < phones.length; i++) {
            book.add("First" + i, "Last" + i, phones[i]);
        }
        DbManager.getInstance().getContactFromPhone();
        // Only the first SaveProfileEvent in the record is checked, so this helper is called
        // before any other job that posts one.
        assertTrue(await(Events.SaveProfileEvent.class, 1).get(0).isSuccess());
    }

    private static PreferenceHelper prefs() {
        return VideApplication.getInstance().getPreferenceHelper();
    }

    /**
     * Keeps posting order, and isInstance lets subclasses of the type count as matches.
     */
    private <T> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : mRecorder.mEvents) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    /**
     * Returns every matching event seen so far, which can be more than count. The label, for
     * example "3 ResendSmsEvent", names what was awaited when waitUntil gives up.
     */
    private <T> List<T> await(final Class<T> type, final int count) throws Exception {
        waitUntil(count + " " + type.getSimpleName(), () -> all(type).size() >= count);
        return all(type);
    }
}
