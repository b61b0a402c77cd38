/*
 * Tests exercise the app's local database handler, reached by db() through the application's
 * DatabaseManager, by writing profiles, options, news and search results and reading them back
 * through the same handler. The helpers user, option and news build model objects, and titles and
 * names flatten option lists and cursors into string lists so that whole orders can be compared at
 * once. Other tests check that Users read by Gson compare equal, that a User and a News survive a
 * real Parcel, and that the open helper's onUpgrade leaves empty tables that still accept rows.
 */
package com.cynovel.videapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.db.VideDatabaseConnection;
import com.google.gson.Gson;

import org.junit.Test;
import org.parceler.Parcels;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The local database as the db jobs reach it, through VideApplication's DatabaseManager.
 */
public class DatabaseTest extends AppTestCase {

    /**
     * Walks the whole chain on every call instead of caching the handler, so each test uses
     * whatever handler the current application instance holds.
     */
    static VideDatabaseConnection.DatabaseHandler db() {
        return VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler();
    }

    @Test
    public void profilesAreSavedWithTheirOptionsAndFoundByNameOrOption() {
        // Anna's options are given as Guitar then Cafe, both with no sender; Boris's one option
        // has sender 1, and both profiles are saved in a single call.
        User anna = user(5L, 11L, "Anna", "Ivanova", "+79001110001",
                option(40L, "Guitar", "SKILL", null), option(41L, "Cafe", "DISCOUNT", null));
        Contact boris = new Contact();
        boris.setContactId(7L);
        boris.setContactBookId(12L);
        boris.setFirstName("Boris");
        boris.setLastName("Petrov");
        boris.setPhone("+79001110002");
        boris.setOptions(Arrays.asList(option(42L, "Plumbing", "SKILL", 1L)));
        db().insertOrUpdateProfile(Arrays.<Profile>asList(anna, boris));

        // The options come back as Cafe, Guitar, so the expected lists follow the query's order,
        // not the order of insertion.
        assertEquals(Arrays.asList("Cafe", "Guitar"), titles(db().getUserOptionList(anna)));
        assertEquals(Arrays.asList("Plumbing"), titles(db().getContactOptionList(boris)));
        // A null filter lists every profile. "IVA" matches Ivanova regardless of case, "guit"
        // matches only through an option title, and "plumb" through a contact's option.
        assertEquals(Arrays.asList("Anna", "Boris"), names(db().getProfileList(null)));
        assertEquals(Arrays.asList("Anna"), names(db().getProfileList("IVA")));
        assertEquals(Arrays.asList("Anna"), names(db().getProfileList("guit")));
        assertEquals(Arrays.asList("Boris"), names(db().getProfileList("plumb")));

        // the next sync holds every link to keep: an option left out is dropped
        anna.setOptions(Arrays.asList(option(40L, "Guitar", "SKILL", null)));
        // Boris is sent again unchanged, and his Plumbing link must survive the dropping of Anna's
        // Cafe link.
        db().insertOrUpdateProfile(Arrays.<Profile>asList(anna, boris));
        assertEquals(Arrays.asList("Guitar"), titles(db().getUserOptionList(anna)));
        assertEquals(Arrays.asList("Plumbing"), titles(db().getContactOptionList(boris)));
    }

    @Test
    public void newsAreShownOldestUnreadFirstAndStayReadOnceRead() {
        // Dates are in seconds, and the older item comes first in the list.
        News older = news(1, "Welcome", 1450000000L);
        News newer = news(2, "Suggest a skill", 1450600000L);
        // GetNewsJob hands the server's newest-first list over reversed
        assertEquals(Integer.valueOf(2), db().saveNews(Arrays.asList(older, newer)).getIdentifier());
        // saveNews returned item 2, the last one saved, yet the first unread item offered is the
        // older item 1.
        assertEquals(Integer.valueOf(1), db().getFirstNews().getIdentifier());
        assertEquals("Suggest a skill", db().getNews(2).getTitle());

        // readNews returns true when it marks an existing item; for id 99, which was never saved,
        // it returns false.
        assertTrue(db().readNews(1));
        assertEquals(Integer.valueOf(2), db().getFirstNews().getIdentifier());
        // fetched again, a read item stays read and is not offered
        assertNull(db().saveNews(Arrays.asList(older)));
        // Re-saving item 1 after it was read returned null, and item 2 stays the first unread.
        assertEquals(Integer.valueOf(2), db().getFirstNews().getIdentifier());

        assertTrue(db().readNews(2));
        // With both items read, there is nothing to offer and the result is null.
        assertNull(db().getFirstNews());
        assertFalse(db().readNews(99));
    }

    /** The contact sync keys a users row by its contact-book id and a link row by its pair. */
    @Test
    public void usersWithNoContactBookIdAndLinksWithLookAlikeKeysAreAllKept() {
        // Anna's pair (user 1, option 23) and Boris's pair (user 12, option 3) both read 123 when
        // their digits are run together; both links must still be kept.
        User anna = user(1L, 11L, "Anna", "Ivanova", "+79001110001", option(23L, "Guitar", "SKILL", null));
        User boris = user(12L, 12L, "Boris", "Petrov", "+79001110002", option(3L, "Cafe", "DISCOUNT", null));
        // Vera and Gleb share a null contact-book id, yet getUser must still find each of them by
        // their own user id.
        User vera = user(7L, null, "Vera", "Orlova", "+79001110003");
        User gleb = user(8L, null, "Gleb", "Sokolov", "+79001110004");
        db().insertOrUpdateProfile(Arrays.<Profile>asList(anna, boris, vera, gleb));

        assertEquals(Arrays.asList("Guitar"), titles(db().getUserOptionList(anna)));
        assertEquals(Arrays.asList("Cafe"), titles(db().getUserOptionList(boris)));
        assertEquals("Vera", db().getUser(7L).getFirstName());
        assertEquals("Gleb", db().getUser(8L).getFirstName());
    }

    /** Saving one's own profile keeps the contacts' options. */
    @Test
    public void savingTheCurrentProfileKeepsOtherUsersOptions() {
        // signIn gives the id of the signed-in user, which is then used as the user id of the
        // current profile.
        long me = signIn("+79161234567");
        db().insertOrUpdateProfile(Arrays.<Profile>asList(
                user(5L, 11L, "Anna", "Ivanova", "+79001110001", option(40L, "Guitar", "SKILL", null))));

        // The current profile has no contact-book id and a different option. Afterwards Anna, user
        // 5, must still have Guitar, and the current user must have only Cafe.
        db().insertOrUpdateCurrentProfile(user(me, null, "Anna", "Smirnova", "+79161234567",
                option(41L, "Cafe", "DISCOUNT", null)));
        assertEquals(Arrays.asList("Guitar"), titles(db().getUserOptionList(db().getUser(5L))));
        // Here the User returned by getUser carries its options itself, unlike the separate
        // getUserOptionList query on the line above.
        assertEquals(Arrays.asList("Cafe"), titles(db().getUser(me).getOptions()));
    }

    /** A search's options are listed by their place in the reply, those with none by title. */
    @Test
    public void searchOptionsWithAndWithoutAPlaceAreListed() {
        Option cafe = option(41L, "Cafe", "DISCOUNT", null);
        // Only Cafe gets a place in the reply (position 0); Guitar has none.
        cafe.setPosition(0L);
        List<Option> found = Arrays.asList(cafe, option(40L, "Guitar", "SKILL", null));
        // The options are stored first, then the query rows for the search text "a" that refer to
        // them.
        db().insertOptionList(found);
        db().insertQueryList(found, "a");

        Cursor cursor = db().getQueryCursor();
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        cursor.close();
        // Cafe, which has a position, is listed before Guitar, which has none.
        assertEquals(Arrays.asList("Cafe", "Guitar"), titles);
    }

    /** A new app version's database runs the helper's upgrade: every table is made anew. */
    @Test
    public void anUpgradeMakesEveryTableAnew() throws Exception {
        db().insertOrUpdateProfile(Arrays.<Profile>asList(
                user(5L, 11L, "Anna", "Ivanova", "+79001110001", option(40L, "Guitar", "SKILL", null))));
        // The helper is read from DatabaseManager's private field mOpenHelper by reflection, and
        // setAccessible lifts the private check.
        Field field = DatabaseManager.class.getDeclaredField("mOpenHelper");
        field.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(VideApplication.getInstance().getDatabaseManager());
        // onUpgrade is called directly from version 1 to 2 on the writable database, standing in
        // for the upgrade that runs when a new app version opens it.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);

        // Anna's row saved before the upgrade is gone, and the re-created tables still accept
        // Boris.
        assertEquals(Arrays.<String>asList(), names(db().getProfileList(null)));
        db().insertOrUpdateProfile(Arrays.<Profile>asList(user(6L, 12L, "Boris", "Petrov", "+79001110002")));
        assertEquals(Arrays.asList("Boris"), names(db().getProfileList(null)));
    }

    /** GetCurrentProfileJob stores the server's profile only when it differs from the stored one. */
    @Test
    public void profilesAreEqualOnlyWhenReadFromTheSameReply() {
        // The JSON has no last_name, so equality must hold while that field is null on both sides.
        String noLastName = "{\"identifier\":5,\"first_name\":\"Anna\",\"phone\":\"+79001110001\"}";
        assertEquals(new Gson().fromJson(noLastName, User.class), new Gson().fromJson(noLastName, User.class));
        String phoneBookEntry = "{\"identifier\":6,\"first_name\":\"Boris\",\"last_name\":\"Petrov\","
                + "\"phone\":\"+79001110002\",\"internal_id\":\"12:3\"}";
        assertEquals(new Gson().fromJson(phoneBookEntry, User.class), new Gson().fromJson(phoneBookEntry, User.class));
        String guitar = "{\"identifier\":5,\"first_name\":\"Anna\",\"options\":[{\"identifier\":40,\"title\":\"Guitar\",\"type\":\"SKILL\"}]}";
        // Replacing "40" with "41" and "Guitar" with "Piano" changes only the option, because "40"
        // occurs nowhere else in the string; the two users must then differ.
        String piano = guitar.replace("40", "41").replace("Guitar", "Piano");
        assertNotEquals(new Gson().fromJson(guitar, User.class), new Gson().fromJson(piano, User.class));
    }

    /** DetailsActivity and NewsDialog pass a User and a News as Parcels.wrap extras. */
    @Test
    public void userAndNewsSurviveAParcel() {
        // One option has sender 3 and isNew set, and the other has a null sender, so that both
        // values are checked after the round trip.
        Option proposed = option(40L, "Guitar", "SKILL", 3L);
        proposed.isNew = true;
        User user = user(5L, 11L, "Anna", "Ivanova", "+79001110001", proposed, option(41L, "Cafe", "DISCOUNT", null));
        user.setImageBookId(12L);

        // The user is wrapped, written into a real Parcel, read back and unwrapped.
        User back = Parcels.unwrap(throughParcel(Parcels.wrap(user)));
        assertEquals(Long.valueOf(5L), back.getUserId());
        assertEquals(Long.valueOf(11L), back.getContactBookId());
        assertEquals(Long.valueOf(12L), back.getImageBookId());
        assertEquals("Anna Ivanova +79001110001", back.getFirstName() + " " + back.getLastName() + " " + back.getPhone());
        assertEquals(Arrays.asList("Guitar", "Cafe"), titles(back.getOptions()));
        Option option = back.getOptions().get(0);
        assertEquals("40 SKILL 3 true", option.getOptionId() + " " + option.getType() + " "
                + option.getSenderId() + " " + option.isNew);
        // A null sender comes back as null, not as 0.
        assertNull(back.getOptions().get(1).getSenderId());

        News news = Parcels.unwrap(throughParcel(Parcels.wrap(news(2, "Suggest a skill", 1450600000L))));
        assertEquals(Integer.valueOf(2), news.getIdentifier());
        // The news helper always fills descr and text with the fixed strings "descr" and "text".
        assertEquals("Suggest a skill|descr|text", news.getTitle() + "|" + news.getDescr() + "|" + news.getText());
        assertEquals(Long.valueOf(1450600000L), news.getDate());
    }

    /**
     * Writes with flags 0 and rewinds to position 0 before reading; without the rewind, the read
     * would start after the written data. recycle sits in finally so the Parcel goes back to its
     * pool even when the read throws.
     */
    private static Parcelable throughParcel(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(parcelable, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(DatabaseTest.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    /** As the server sends it. */
    private static News news(int id, String title, long date) {
        // Builds the News through Gson from JSON with the server's field names, such as
        // created_date. The title is pasted in unescaped, so it must not contain a quote or a
        // backslash.
        return new Gson().fromJson("{\"identifier\":" + id + ",\"title\":\"" + title
                + "\",\"descr\":\"descr\",\"text\":\"text\",\"created_date\":" + date + "}", News.class);
    }

    /**
     * The varargs are copied into a new ArrayList, so the User gets a list it can grow, unlike the
     * fixed-size one Arrays.asList returns.
     */
    static User user(Long id, Long contactBookId, String first, String last, String phone, Option... options) {
        User user = new User();
        user.setUserId(id);
        user.setContactBookId(contactBookId);
        user.setFirstName(first);
        user.setLastName(last);
        user.setPhone(phone);
        user.setOptions(new ArrayList<>(Arrays.asList(options)));
        return user;
    }

    /**
     * senderId stays null for an option that is the user's own.
     */
    static Option option(Long id, String title, String type, Long senderId) {
        Option option = new Option();
        option.setOptionId(id);
        option.setTitle(title);
        option.setType(type);
        option.setSenderId(senderId);
        return option;
    }

    /**
     * Keeps the list's order, so the assertions also check the order in which options are
     * returned.
     */
    static List<String> titles(List<Option> options) {
        List<String> titles = new ArrayList<>();
        for (Option option : options) {
            titles.add(option.getTitle());
        }
        return titles;
    }

    /**
     * Drains the cursor from its current position and then closes it, so a cursor passed here
     * cannot be read again.
     */
    static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("first_name")));
        }
        cursor.close();
        return names;
    }
}
