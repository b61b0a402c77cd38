/*
 * Local SQLite storage for the app's people, tags and messages: a users table that holds both
 * server users and phone-book contacts, an options table of titled, typed items, link tables tying
 * options to users and contacts, search query results, related options with their friends, news
 * items and a feed. The schema is built by running the string arrays through execPatch. All reads
 * and writes go through the inner DatabaseHandler returned by getDbHandler, which works on the
 * inherited mDatabase. Profile writes go first to a users row, then to link rows, then to option
 * rows. The signed-in user, whose id comes from the preference helper, is read from preferences
 * rather than from the users table, and only its option links are written here.
 */
package com.cynovel.videapp.tool.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.Friend;
import com.cynovel.videapp.model.FriendOption;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds on DatabaseConnection, from which it takes mDatabase, ready(), execPatch and the query,
 * rawQuery, insert, insertOrReplace, insertOrIgnore, update, delete and execSQL helpers that the
 * handler calls.
 */
public class VideDatabaseConnection extends DatabaseConnection {
    /**
     * Log tag
     **/
    public static final String LOG_TAG = "DB";

    /**
     * Collection of parameter names
     */
    public interface Constants {
        /**
         * Default country iso code
         */
        public static final String COUNTRY_ISO = "RU";
        /**
         * Alias for the count subquery in getContactsOptionsCursorWithCount; getCountNewOption
         * writes the same name as a literal and reads it back by name.
         */
        public static final String COUNT_COLUMN = "count";
        /**
         * Alias of the GROUP_CONCAT column in the profile list queries, which holds a person's
         * option titles joined with ", ".
         */
        public static final String OPTIONS_COLUMN = "options_text";
        /**
         * Alias of the per-option count of friends_options rows with is_sub_friend = 0 in
         * getRelatedOptions; SUBFRIENDS_COUNT_COLUMN counts the rows with 1.
         */
        public static final String FRIENDS_COUNT_COLUMN = "friends_count";
        public static final String SUBFRIENDS_COUNT_COLUMN = "sub_friends_count";
        /**
         * Compared with the restored user id to decide whether an option count can be built for
         * the current user.
         */
        public static final long INCORRECT_ID = -1L;
        /**
         * Projection used for single-profile reads. It leaves out _id and the search column, so
         * cursors built from it carry neither.
         */
        public static final String[] ALL_USER_COLUMNS = {
                Tables.Users.USER_ID,
                Tables.Users.PHONE,
                Tables.Users.FIRST_NAME,
                Tables.Users.LAST_NAME,
                Tables.Users.CONTACTBOOK_ID,
                Tables.Users.CONTACT_ID,
                Tables.Users.IMAGE_BOOK_ID
        };
    }

    /**
     * Collection of tables
     */
    public static class Tables {
        /**
         * Table names. They are concatenated straight into SQL text, so each must stay a plain
         * identifier.
         */
        public static final String USERS = "users";
        public static final String OPTIONS = "options";
        public static final String QUERIES = "queries";
        public static final String USERS_OPTIONS = "users_options";
        public static final String CONTACTS_OPTIONS = "contacts_options";
        public static final String RELATED_OPTIONS = "related_options";
        public static final String FRIENDS_OPTIONS = "friends_options";
        public static final String NEWS = "news";
        /**
         * One row per feed item, pointing at an option, a user and a friend by id; the option's
         * text is kept beside it in FEED_OPTIONS.
         */
        public static final String FEED="feed";
        public static final String FEED_OPTIONS="feed_options";

        /**
         * Same columns as Options, but identifier has no UNIQUE constraint, so each stored feed
         * item adds its own copy of the option.
         */
        public interface OptionsFeed{
            public static final String ID="_id";
            public static final String OPTION_ID="identifier";
            public static final String TITLE="title";
            public static final String TYPE="type";
            /**
             * Колонка для поиска - lowercase поля TITLE
             */
            public static final String SEARCH="search";
        }

        public interface Feed{
            public static final String ID="_id";
            public static final String OPTION_ID="option_id";
            public static final String CREATED_DATE="created_date";
            public static final String USER_ID="user_id";
            public static final String FRIEND_ID="friend_id";
        }

        public interface News{
            public static final String ID="_id";
            public static final String TITLE="title";
            public static final String DESCR="descr";
            public static final String TEXT="text";
            public static final String IS_READ="is_read";
            public static final String CREATED_DATE="created_date";
        }
        /**
         * A row stands for either a server user (user_id set, contact_id null) or a phone-book
         * contact (contact_id set, user_id null). The write paths pick which one by the profile's
         * class. In the list path _id is taken from the contact-book id.
         */
        public interface Users {
            public static final String ID = "_id";
            public static final String CONTACT_ID = "contact_id";
            public static final String USER_ID = "user_id";
            public static final String CONTACTBOOK_ID = "contactbook_id";
            public static final String IMAGE_BOOK_ID = "image_book_id";
            public static final String FIRST_NAME = "first_name";
            public static final String LAST_NAME = "last_name";
            public static final String PHONE = "phone";
            public static final String SEARCH_STRING = "search";
        }

        /**
         * identifier is UNIQUE, and every write here also sets _id to the option id, so both keys
         * name the same option.
         */
        public interface Options {
            public static final String ID = "_id";
            public static final String OPTION_ID = "identifier";
            public static final String TITLE = "title";
            public static final String TYPE = "type";
            /**
             * Колонка для поиска - lowercase поля TITLE
             */
            public static final String SEARCH = "search";
        }

        /**
         * Options returned for a search text, with their position in that result.
         */
        public interface Queries {
            public static final String ID = "_id";
            public static final String OPTION_ID = "identifier";
            public static final String QUERY = "query";
            public static final String POS = "pos";
        }

        public interface UsersOptions {
            public static final String ID = "_id";
            public static final String USER_ID = "user_id";
            public static final String OPTION_ID = "option_id";
            public static final String SENDER_ID = "sender_id";
        }

        /**
         * The contact id column is named "user_id", the same name as in users_options.
         * insertOrReplaceLink relies on this to serve both tables with one set of column names.
         */
        public interface ContactsOptions {
            public static final String ID = "_id";
            public static final String CONTACT_ID = "user_id";
            public static final String OPTION_ID = "option_id";
            public static final String SENDER_ID = "sender_id";
        }

        /**
         * identifier is UNIQUE, so for each option id only the first row written is kept until the
         * type is cleared.
         */
        public interface RelatedOptions {
            public static final String ID = "_id";
            public static final String OPTION_ID = "identifier";
            public static final String TITLE = "title";
            public static final String TYPE = "type";
            public static final String QUERY = "query";
        }

        /**
         * is_sub_friend holds 0 for a direct friend and 1 for a friend of a friend;
         * getRelatedOptions counts the two values apart. type is copied from the option so that
         * rows can be cleared together with related_options.
         */
        public interface FriendsOptions {
            public static final String ID = "_id";
            public static final String OPTION_ID = "option_id";
            public static final String USER_ID = "user_id";
            public static final String RELATION = "is_sub_friend";
            public static final String TYPE = "type";
        }
    }


    private static final String TEMP_DB = "tempdb";

    /**
     * Table name is filled in with String.format, not bound as an argument, so only names from
     * Tables should be passed.
     */
    private static final String SQL_CLEAR_TABLE = "DELETE FROM %s";

    /**
     * IF EXISTS lets this run on a database that lacks any of these tables.
     */
    public static final String[] PATCH_DROP_ALL = {
            "DROP TABLE IF EXISTS " + Tables.USERS,
            "DROP TABLE IF EXISTS " + Tables.OPTIONS,
            "DROP TABLE IF EXISTS " + Tables.QUERIES,
            "DROP TABLE IF EXISTS " + Tables.USERS_OPTIONS,
            "DROP TABLE IF EXISTS " + Tables.CONTACTS_OPTIONS,
            "DROP TABLE IF EXISTS " + Tables.RELATED_OPTIONS,
            "DROP TABLE IF EXISTS " + Tables.FRIENDS_OPTIONS,
            "DROP TABLE IF EXISTS " + Tables.NEWS,
            "DROP TABLE IF EXISTS " + Tables.FEED,
            "DROP TABLE IF EXISTS " + Tables.FEED_OPTIONS
    };

    /**
     * Plain CREATE TABLE statements: run them on a database that still has these tables and SQLite
     * stops with an error, so PATCH_DROP_ALL has to come first. No table has a foreign key, so the
     * order of the statements makes no difference.
     */
    public static final String[] PATCH_CREATE_ALL = {
            "CREATE TABLE " + Tables.FEED + " ("
                    + Tables.Feed.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + Tables.Feed.USER_ID + " INTEGER NOT NULL, "
                    + Tables.Feed.OPTION_ID + " INTEGER NOT NULL, "
                    + Tables.Feed.FRIEND_ID + " INTEGER NOT NULL, "
                    + Tables.Feed.CREATED_DATE + " INTEGER NOT NULL) ",

            "CREATE TABLE " + Tables.FEED_OPTIONS + " ("
                    + Tables.OptionsFeed.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + Tables.OptionsFeed.OPTION_ID + " INTEGER NOT NULL, "
                    + Tables.OptionsFeed.TITLE + " TEXT NULL, "
                    + Tables.OptionsFeed.TYPE + " TEXT NULL, "
                    + Tables.OptionsFeed.SEARCH + " TEXT NULL) ",

            "CREATE TABLE " + Tables.USERS + " ("
                    + Tables.Users.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + Tables.Users.USER_ID + " INTEGER NULL, "
                    + Tables.Users.FIRST_NAME + " TEXT NULL, "
                    + Tables.Users.LAST_NAME + " TEXT NULL, "
                    + Tables.Users.PHONE + " TEXT NULL, "
                    + Tables.Users.CONTACTBOOK_ID + " INTEGER NULL, "
                    + Tables.Users.CONTACT_ID + " INTEGER NULL, "
                    + Tables.Users.IMAGE_BOOK_ID + " INTEGER NULL, "
                    + Tables.Users.SEARCH_STRING + " TEXT NULL)",

            "CREATE TABLE " + Tables.OPTIONS + " ("
                    + Tables.Options.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + Tables.Options.OPTION_ID + " INTEGER NOT NULL, "
                    + Tables.Options.TITLE + " TEXT NULL, "
                    + Tables.Options.TYPE + " TEXT NULL, "
                    + Tables.Options.SEARCH + " TEXT NULL, UNIQUE(" + Tables.Options.OPTION_ID + "))",
            "CREATE TABLE " + Tables.QUERIES + " ("
                    + Tables.Queries.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + Tables.Queries.OPTION_ID + " INTEGER NOT NULL, "
                    + Tables.Queries.QUERY + " TEXT NULL, "
                    + Tables.Queries.POS + " INTEGER NOT NULL)",
            "CREATE TABLE " + Tables.USERS_OPTIONS + " ("
                    + Tables.UsersOptions.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + Tables.UsersOptions.USER_ID + " INTEGER NOT NULL, "
                    + Tables.UsersOptions.OPTION_ID + " INTEGER NOT NULL, "
                    + Tables.UsersOptions.SENDER_ID + " INTEGER NULL)",

            "CREATE TABLE " + Tables.CONTACTS_OPTIONS + " ("
                    + Tables.ContactsOptions.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + Tables.ContactsOptions.CONTACT_ID + " INTEGER NOT NULL, "
                    + Tables.ContactsOptions.OPTION_ID + " INTEGER NOT NULL, "
                    + Tables.ContactsOptions.SENDER_ID + " INTEGER NOT NULL)",

            "CREATE TABLE " + Tables.RELATED_OPTIONS + " ("
                    + Tables.RelatedOptions.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + Tables.RelatedOptions.OPTION_ID + " INTEGER NOT NULL, "
                    + Tables.RelatedOptions.TITLE + " TEXT NOT NULL, "
                    + Tables.RelatedOptions.TYPE + " TEXT NOT NULL, "
                    + Tables.RelatedOptions.QUERY + " TEXT NOT NULL, "
                    + "UNIQUE(" + Tables.RelatedOptions.OPTION_ID + "))",
            "CREATE TABLE " + Tables.FRIENDS_OPTIONS + " ("
                    + Tables.FriendsOptions.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + Tables.FriendsOptions.USER_ID + " INTEGER NOT NULL, "
                    + Tables.FriendsOptions.OPTION_ID + " INTEGER NOT NULL, "
                    + Tables.FriendsOptions.RELATION + " INTEGER NOT NULL, "
                    + Tables.FriendsOptions.TYPE + " TEXT NOT NULL)",
            "CREATE TABLE " + Tables.NEWS + " ("
                    + Tables.News.ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + Tables.News.TITLE + " VARCHAR(255) NOT NULL, "
                    + Tables.News.TEXT + " TEXT NOT NULL, "
                    + Tables.News.DESCR + "  VARCHAR(180) NOT NULL, "
                    + Tables.News.IS_READ + " BOOLEAN NOT NULL DEFAULT FALSE,"
                    + Tables.News.CREATED_DATE + " INTEGER NOT NULL)"
    };

    /**
     * Holds no statements yet. Its init only asserts that mDatabase is set, and that check runs
     * only when Java assertions are enabled.
     */
    private class Statements {
        void init() {
            assert mDatabase != null;
        }
    }

    /**
     * Keyed by user id; insertRelatedOptions stores true for each direct friend it sees. volatile
     * covers the reference, not the contents of the array.
     */
    private volatile LongSparseArray<Boolean> mSyncSparseArray;
    /**
     * Stays null until init() runs on a connection that reports ready().
     */
    private Statements mStatements;

    /**
     * Create database connection
     */
    public VideDatabaseConnection(SQLiteOpenHelper openHelper, boolean readOnly) {
        // The superclass is built first. The handler is created here because getDbHandler returns
        // this field, and that field has no initializer of its own.
        super(openHelper, readOnly);

        mStatements = null;
        mDatabaseHandler = new DatabaseHandler();
        mSyncSparseArray = new LongSparseArray<>();
    }

    /**
     * Create new database tables
     *
     * @param db             Database
     */
    public static void createDatabase(SQLiteDatabase db) {
        // Only creates tables; on a database that has them already it must follow PATCH_DROP_ALL.
        execPatch(db, PATCH_CREATE_ALL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearTable(String table) {
        // DELETE without a WHERE clause empties the table but keeps it. AUTOINCREMENT counters are
        // not reset, so new rows go on from the old highest _id.
        mDatabase.execSQL(String.format(SQL_CLEAR_TABLE, table));
    }

    /**
     * Database handler, which provide SQL routine
     */
    public class DatabaseHandler {

        /**
         * For each feed item, writes a feed row and a feed_options row that copies the item's
         * option. Nothing here wraps the writes in a transaction. Because feed_options has no
         * unique key, the same option is stored once per feed item that uses it, and getFeeds has
         * to collapse the duplicates that this causes in its join. The option's title must be
         * non-null because it is lowercased for the search column.
         */
        public void insertFeeds(List<com.cynovel.videapp.model.Feed> feedList){
            for (com.cynovel.videapp.model.Feed item : feedList){
                ContentValues values = new ContentValues();
                values.put(Tables.Feed.USER_ID, item.user.getUserId());
                values.put(Tables.Feed.OPTION_ID, item.option.getOptionId());
                values.put(Tables.Feed.CREATED_DATE, item.created_date);
                values.put(Tables.Feed.FRIEND_ID, item.friend_id);

                insert(Tables.FEED, values);

                values = new ContentValues();
                values.put(Tables.OptionsFeed.OPTION_ID, item.option.getOptionId());
                values.put(Tables.OptionsFeed.TITLE, item.option.getTitle());
                values.put(Tables.OptionsFeed.TYPE, item.option.getType());
                values.put(Tables.OptionsFeed.SEARCH, item.option.getTitle().toLowerCase());

                insert(Tables.FEED_OPTIONS, values);
            }
        }

        /**
         * True when any users row, user or contact, has exactly this phone string. The projection
         * is null, so all columns are fetched just to test whether a row exists.
         */
        public Boolean isSetPhone(String phone){
            Cursor cursor = query(Tables.USERS, null, Tables.Users.PHONE + "=?", new String[] {
                    phone
            }, null);
            Boolean isSet = cursor.moveToFirst();
            closeCursor(cursor);
            return isSet;
        }

        /**
         * Matches on server user_id, not on _id. The caller owns the cursor and must close it.
         */
        public Cursor getCurrentProfile(long id){
            return  query(Tables.USERS, Constants.ALL_USER_COLUMNS,  Tables.Users.USER_ID + " =? ", new String[] {
                    String.valueOf(id)}, null);
        }

        public void insertOrUpdateCurrentProfile(User profile){

            // The single-user path refreshes only this profile's option links. The list path would
            // take them for the links of every user and remove all the others.
            insertOrUpdateUser(profile);
        }

        /**
         * Raw feed rows only, with no join. The caller closes the cursor.
         */
        public Cursor _getFeeds(){
            String query = "SELECT * " +
                    "FROM " + Tables.FEED;

            return rawQuery(query, new String[]{});
        }

        /**
         * Joins every feed row to the feed_options copies of its option and to the users row of
         * its user. A feed row whose user has no users row is left out. The same option id can
         * appear several times in feed_options, so the join gives one row per copy. GROUP BY
         * feed._id brings that back to one row per feed item. limit and offset are ints
         * concatenated into the text; limit 20 with offset 40 gives items 41 to 60 of the grouped
         * result.
         */
        public Cursor getFeeds(int limit, int offset){
            String query = "SELECT * " +
                    "FROM " + Tables.FEED +
                    " INNER JOIN " + Tables.FEED_OPTIONS + " ON " + Tables.FEED + "." + Tables.Feed.OPTION_ID + " = " + Tables.FEED_OPTIONS + "." + Tables.OptionsFeed.OPTION_ID +
                    " INNER JOIN " + Tables.USERS + " ON " + Tables.USERS + "." + Tables.Users.USER_ID + " = " + Tables.FEED + "." + Tables.Feed.USER_ID +
                    " WHERE 1 GROUP BY feed._id LIMIT " + limit + " OFFSET " + offset;

            Log.i("QUERY", query);
            return rawQuery(query, new String[]{});
        }

        /**
         * Looks up the _id of the first row with this contact-book id. It stays -1 when there is
         * no row, and only a positive _id counts as existing.
         */
        public boolean isContactExist(long idcontact) {
            long res = -1L;
            Cursor cursor = query(Tables.USERS, new String[]{Tables.Users.ID},
                    Tables.Users.CONTACTBOOK_ID + "=?", new String[]{String.valueOf(idcontact)}, null);
            if (cursor.moveToFirst()) {
                res = cursor.getLong(cursor.getColumnIndex(Tables.Users.ID));
            }
            closeCursor(cursor);
            return (res > 0);
        }

        /**
         * Same test keyed on an exact phone match, so numbers stored in different formats do not
         * match each other.
         */
        public boolean isContactExist(String phone) {
            long res = -1L;
            Cursor cursor = query(Tables.USERS, new String[]{Tables.Users.ID},
                    Tables.Users.PHONE+"=?", new String[]{phone}, null);
            if (cursor.moveToFirst()) {
                res = cursor.getLong(cursor.getColumnIndex(Tables.Users.ID));
            }
            closeCursor(cursor);
            return (res > 0);
        }

        /**
         * Finds the row for a contact-book id and builds the profile from it. If contact_id is set
         * the result is the full Contact from getContact. Otherwise, if user_id is set, it is the
         * User from getUser. If neither is set it is a bare Profile with phone, names and the
         * contact-book id. Returns null when no row has this id. Each branch closes the first
         * cursor itself, which is why the closes are spread out instead of coming once at the end.
         */
        public Profile getsProfile(long idcontact) {
            Profile profile = null;
            Cursor cursor = query(Tables.USERS, Constants.ALL_USER_COLUMNS,
                    Tables.Users.CONTACTBOOK_ID + "=?", new String[]{String.valueOf(idcontact)}, null);
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(cursor.getColumnIndex(Tables.Users.CONTACT_ID))) {
                    profile = getContact(cursor.getLong(cursor.getColumnIndex(Tables.Users.CONTACT_ID)));
                    closeCursor(cursor);
                } else if (!cursor.isNull(cursor.getColumnIndex(Tables.Users.USER_ID))) {
                    profile = getUser(cursor.getLong(cursor.getColumnIndex(Tables.Users.USER_ID)));
                    closeCursor(cursor);
                } else {
                    // The fallback runs the same query again and reads phone and names from the
                    // first matching row; both cursors share ALL_USER_COLUMNS, so column indexes
                    // from one apply to the other.
                    profile = new Profile();
                    Cursor profileCursor = query(Tables.USERS, Constants.ALL_USER_COLUMNS,
                            Tables.Users.CONTACTBOOK_ID + "=?", new String[]{String.valueOf(idcontact)}, null);
                    if (profileCursor.moveToFirst()) {
                        profile.setPhone(profileCursor.getString(profileCursor.getColumnIndex(Tables.Users.PHONE)));
                        profile.setFirstName(cursor.getString(profileCursor.getColumnIndex(Tables.Users.FIRST_NAME)));
                        profile.setLastName(cursor.getString(profileCursor.getColumnIndex(Tables.Users.LAST_NAME)));
                    }
                    closeCursor(profileCursor);
                    closeCursor(cursor);
                    profile.setContactBookId(idcontact);
                }
            } else {
                closeCursor(cursor);
            }
            return profile;
        }

        /**
         * The true flag is stored as 1, the value that getFirstNews leaves out when it filters on
         * is_read = "0". Returns true when a row with this _id was updated.
         */
        public Boolean readNews(Integer newsId){
            final ContentValues cv = new ContentValues();
            cv.put(Tables.News.IS_READ, true);

            return update(Tables.NEWS, cv, Tables.News.ID + "=?", new String[]{
                    String.valueOf(newsId)}) != 0;
        }

        /**
         * The id is concatenated into the WHERE text. A null id gives "_id= null", which matches
         * no row, so the result is null.
         */
        public News getNews(Integer newsId){
            Cursor c = query(Tables.NEWS, null, Tables.News.ID + "= " + newsId, null, null);
            News news = null;

            if (c.moveToFirst()){
                news = new News(c);
            }

            closeCursor(c);
            return news;
        }

        /**
         * Passes "1" as the row limit to get one unread item. With no ORDER BY, SQLite decides
         * which unread row comes back. Returns null when every item is read.
         */
        public News getFirstNews(){
            Cursor c = query(Tables.NEWS, null, Tables.News.IS_READ + "=?", new String[]{
                    String.valueOf(0)}, null, String.valueOf(1));
            News news = null;

            if (c.moveToFirst()){
                news = new News(c);
            }

            closeCursor(c);
            return news;
        }

        /**
         * The assert only runs when assertions are enabled. Otherwise a null list goes on to
         * insertOrUpdateNews, which returns null for it.
         */
        public News saveNews(@Nullable List<News> news){
            assert news != null;
            return insertOrUpdateNews(news);
        }

        /**
         * Builds the WHERE clause from whichever filters are non-null and binds them in the same
         * order. With newsId 5 and created 100 it gives "_id=? and created_date=?" with ["5",
         * "100"]. With both null, where stays null and the cursor holds every news row.
         */
        private Cursor getNews(Integer newsId, Integer created) {
            String where = null;
            List<String> args = new ArrayList<>();

            if (newsId != null){
                where = Tables.News.ID + "=?";
                args.add(newsId.toString());
            }

            if (created != null){
                if (where == null){
                    where = Tables.News.CREATED_DATE + "=?";
                } else {
                    where += " and " + Tables.News.CREATED_DATE + "=?";
                }

                args.add(created.toString());
            }

            String[] _args = new String[args.size()];
            _args = args.toArray(_args);

            Cursor c = query(Tables.NEWS, new String[] {"*"}, where, _args, null);

            return c;
        }

        /**
         * Stores incoming news and returns the one to show. An item not yet stored is inserted as
         * unread and becomes the result if the insert succeeds. A stored item that is still unread
         * loads its stored values into the result object. A stored item already read leaves the
         * result alone. Since later items overwrite the result, it is decided by the last
         * qualifying item in list order. A result without an identifier is returned as null.
         */
        private News insertOrUpdateNews(List<News> news){
            News _n = null;

            if (news == null || news.size() == 0) {
                return null;
            }

            // One result object is created up front. Both init(c) and the assignment n write into
            // it, so init(c) can overwrite an incoming item that was assigned earlier in the loop.
            _n = new News();

            for (News n : news){
                Cursor c = getNews(n.getIdentifier(), null);

                if (c != null && c.moveToNext()) {

                    int is_read = c.getInt(c.getColumnIndex(Tables.News.IS_READ));
                    if (is_read==0){
                        _n.init(c);
                    }
                } else {
                    final ContentValues cv = new ContentValues();
                    cv.put(Tables.News.ID, n.getIdentifier());
                    cv.put(Tables.News.TITLE, n.getTitle());
                    cv.put(Tables.News.TEXT, n.getText());
                    cv.put(Tables.News.DESCR, n.getDescr());
                    cv.put(Tables.News.CREATED_DATE, n.getDate());
                    cv.put(Tables.News.IS_READ, 0);

                    // The server identifier becomes the row's _id, so insertOrReplace can only
                    // overwrite a row with the same id. The row test uses the -1 that
                    // insertOrReplace returns on failure.
                    Long id = insertOrReplace(Tables.NEWS, cv);
                    if (id!=-1){
                        _n = n;
                    }
                }
                closeCursor(c);
            }

            if (_n.getIdentifier()==null){
                return null;
            }

            return _n;
        }

        /**
         * For any id other than the signed-in user's, the User is read from the users row with
         * that user_id. When no row matches, an empty User is returned instead of null. The
         * signed-in user is always read from preferences, because insertOrUpdateUser never writes
         * its row here. Either way, option links are attached only when there is at least one. The
         * stored id is unboxed, so it must be non-null.
         */
        public User getUser(long id) {
            User user = null;
            if (id != VideApplication.getInstance().getPreferenceHelper().restoreUserId().longValue()) {
                user = new User();
                Cursor cursor = query(Tables.USERS, Constants.ALL_USER_COLUMNS,
                        Tables.Users.USER_ID + "=?", new String[]{String.valueOf(id)}, null);
                if (cursor.moveToFirst()) {
                    user.setUserId(cursor.getLong(cursor.getColumnIndex(Tables.Users.USER_ID)));
                    user.setPhone(cursor.getString(cursor.getColumnIndex(Tables.Users.PHONE)));
                    user.setFirstName(cursor.getString(cursor.getColumnIndex(Tables.Users.FIRST_NAME)));
                    user.setLastName(cursor.getString(cursor.getColumnIndex(Tables.Users.LAST_NAME)));
                    user.setContactBookId(cursor.getLong(cursor.getColumnIndex(Tables.Users.CONTACTBOOK_ID)));
                    user.setImageBookId(cursor.getLong(cursor.getColumnIndex(Tables.Users.IMAGE_BOOK_ID)));
                    List<Option> options = getUserOptionList(user);
                    if (options != null && !options.isEmpty()) {
                        user.setOptions(options);
                    }
                }
                closeCursor(cursor);
            } else {
                user = VideApplication.getInstance().getPreferenceHelper().restoreUser();
                List<Option> options = getUserOptionList(user);
                if (options != null && !options.isEmpty()) {
                    user.setOptions(options);
                }

            }
            return user;
        }


        /**
         * Always returns a Contact object; when no row has this contact_id it stays empty and
         * carries no options.
         */
        public Contact getContact(long id) {
            Contact contact = new Contact();
            Cursor cursor = query(Tables.USERS, Constants.ALL_USER_COLUMNS,
                    Tables.Users.CONTACT_ID + "=?", new String[]{String.valueOf(id)}, null);
            if (cursor.moveToFirst()) {
                contact.setContactId(cursor.getLong(cursor.getColumnIndex(Tables.Users.CONTACT_ID)));
                contact.setPhone(cursor.getString(cursor.getColumnIndex(Tables.Users.PHONE)));
                contact.setFirstName(cursor.getString(cursor.getColumnIndex(Tables.Users.FIRST_NAME)));
                contact.setLastName(cursor.getString(cursor.getColumnIndex(Tables.Users.LAST_NAME)));
                contact.setContactBookId(cursor.getLong(cursor.getColumnIndex(Tables.Users.CONTACTBOOK_ID)));
                contact.setImageBookId(cursor.getLong(cursor.getColumnIndex(Tables.Users.IMAGE_BOOK_ID)));
                List<Option> options = getContactOptionList(contact);
                if (options != null && !options.isEmpty()) {
                    contact.setOptions(options);
                }
            }
            closeCursor(cursor);
            return contact;
        }

        /**
         * Returns only the contactbook_id column for rows that have one. The caller closes the
         * cursor.
         */
        public Cursor getContacts() {
            Cursor cursor = query(Tables.USERS, new String[]{Tables.Users.CONTACTBOOK_ID},
                    Tables.Users.CONTACTBOOK_ID + " IS NOT NULL", null, null);
            return cursor;
        }

        /**
         * Overwrites every row with the user's phone using the user's values. putUserToValues
         * nulls contact_id, so former contact rows become user rows. For example, rows 3 and 7
         * sharing the number are each updated to carry the user_id. The updates are separate
         * statements, with no transaction around them.
         */
        public void convertContactToUser(User user) {
            ArrayList<Integer> ids = getInternalIdList(user.getPhone());
            ContentValues values = putUserToValues(user);
            if (!ids.isEmpty()) {
                for (Integer id : ids) {
                    update(Tables.USERS, values, Tables.Users.ID + "=?",
                            new String[]{String.valueOf(id)});
                }
            }
        }

        /**
         * Sends the profile to the writer for its class, and option links are refreshed. A profile
         * that is neither User nor Contact gets only the common columns written.
         */
        public void insertOrUpdate(Profile profile) {
            if (profile instanceof User) {
                insertOrUpdateUser((User) profile);
            } else if (profile instanceof Contact) {
                insertOrUpdateContact((Contact) profile);
            } else {
                insertOrUpdateProfile(profile);
            }
        }

        /**
         * Same dispatch, but with link refresh off. For a plain Profile the result is the same as
         * insertOrUpdate, because that path never touches links.
         */
        public void insertOrUpdateNotWithOption(Profile profile) {
            if (profile instanceof User) {
                insertOrUpdateUser((User) profile, false);
            } else if (profile instanceof Contact) {
                insertOrUpdateContact((Contact) profile, false);
            } else {
                insertOrUpdateProfile(profile);
            }
        }

        /**
         * Matches a row by contact-book id. With a null contact-book id the bound argument becomes
         * the text "null", which matches no row, so a new row is inserted.
         */
        public void insertOrUpdateProfile(Profile profile) {
            ContentValues values = new ContentValues();
            putProfileToValues(profile, values);
            long id = getProfileInternalId(profile);
            if (id >= 0) {
                update(Tables.USERS, values, Tables.Users.ID + "=?", new String[]{String.valueOf(id)});
            } else {
                insert(Tables.USERS, values);
            }
        }

        /**
         * The signed-in user's own row is never written here, and its links are always replaced,
         * whatever refreshOption says. Any other user is matched by contact-book id if it has one,
         * otherwise by user_id. A matched row is updated and its links replaced. With no match a
         * row is inserted and the links are added. With refreshOption false the stored links stay
         * as they are.
         */
        public void insertOrUpdateUser(User user, Boolean refreshOption) {
            if (user.getUserId() == null || !user.getUserId().equals(VideApplication.getInstance().getPreferenceHelper().restoreUserId())) {
                ContentValues values = putUserToValues(user);
                long id = getUserInternalId(user);
                if (id >= 0) {
                    update(Tables.USERS, values, Tables.Users.ID + "=?", new String[]{String.valueOf(id)});
                    if (refreshOption) {
                        updateUserOptions(user);
                    }
                } else {
                    insert(Tables.USERS, values);
                    if (refreshOption) {
                        insertUserOptions(user);
                    }
                }
            } else {
                updateUserOptions(user);
            }
        }

        /**
         * Default write that also refreshes the user's option links.
         */
        public void insertOrUpdateUser(User user) {
            insertOrUpdateUser(user, true);
        }

        /**
         * Contacts have no signed-in-user case. The row is matched by contact-book id, or by
         * contact_id when there is none, then updated or inserted. Links are written only when
         * refreshOption is true.
         */
        public void insertOrUpdateContact(Contact contact, Boolean refreshOption) {
            ContentValues values = putContactToValues(contact);
            long id = getContactInternalId(contact);
            if (id >= 0) {
                update(Tables.USERS, values, Tables.Users.ID + "=?", new String[]{String.valueOf(id)});
                if (refreshOption) {
                    updateContactOptions(contact);
                }
            } else {
                insert(Tables.USERS, values);
                if (refreshOption) {
                    insertContactOptions(contact);
                }
            }
        }

        public void insertOrUpdateContact(Contact contact) {
            insertOrUpdateContact(contact, true);
        }

        /**
         * Removes every link of this user and writes the current list. A user with a null or empty
         * option list ends up with no links.
         */
        private void updateUserOptions(User user) {
            delete(Tables.USERS_OPTIONS, Tables.UsersOptions.USER_ID + "=?",
                    new String[]{String.valueOf(user.getUserId())});
            insertUserOptions(user);
        }

        /**
         * Same replacement for contacts, keyed on the contact id held in the column named user_id.
         */
        private void updateContactOptions(Contact contact) {
            delete(Tables.CONTACTS_OPTIONS, Tables.ContactsOptions.CONTACT_ID + "=?",
                    new String[]{String.valueOf(contact.getContactId())});
            insertContactOptions(contact);
        }

        /**
         * Добавить список пользователей
         */
        public void insertOrUpdateProfile(List<? extends Profile> profiles) {
            // Writes all users rows in one transaction, then hands the collected option lists to
            // insertOrUpdateProfileOptions, which uses transactions of its own. Lists are keyed by
            // server user id or by contact id. Only non-empty lists are kept. When two profiles
            // share a key, the later one's list wins.
            HashMap<Long, List<Option>> usersoptions = new HashMap<>();
            HashMap<Long, List<Option>> contactsoptions = new HashMap<>();
            ContentValues dataProfile = null;

            ///////////Начинаем транзакцыю
            mDatabase.beginTransaction();
            for (Profile profile : profiles) {

                dataProfile = new ContentValues();
                // Lowercased first and last names joined without a space; the phone is added after
                // a space below.
                String angle_search_str = createSearchUser(profile);

                if (profile instanceof User) {

                    User user = (User) profile;

                    // The users row key follows the contact-book id, so insertOrReplace overwrites
                    // the row of the same contact. Without a contact-book id the row of the same
                    // user_id is overwritten, and a user with no row gets a new row id.
                    long _id = user.getContactBookId() == null ? getUserInternalId(user) : user.getContactBookId();
                    dataProfile.put(Tables.Users.ID, _id < 0 ? null : _id);
                    dataProfile.put(Tables.Users.IMAGE_BOOK_ID, user.getImageBookId());
                    dataProfile.put(Tables.Users.USER_ID, user.getUserId());
                    dataProfile.put(Tables.Users.CONTACTBOOK_ID, user.getContactBookId());
                    dataProfile.put(Tables.Users.FIRST_NAME, user.getFirstName());
                    dataProfile.put(Tables.Users.LAST_NAME, user.getLastName());
                    dataProfile.put(Tables.Users.PHONE, user.getPhone());
                    // For "Anna", "Lee" and "+7900" this stores "annalee +7900", which the LIKE
                    // patterns in getProfileList search.
                    dataProfile.put(Tables.Users.SEARCH_STRING, angle_search_str + " " + user.getPhone());

                    List<Option> optionList = user.getOptions();

                    if (optionList != null && optionList.size() > 0) {
                        usersoptions.put(user.getUserId(), optionList);
                    }

                } else if (profile instanceof Contact) {
                    Contact contact = (Contact) profile;

                    // The contact-book id is the contact's row key. When it is null the row gets
                    // an autoincrement _id, so a later write of the same contact adds a new row.
                    dataProfile.put(Tables.Users.ID, contact.getContactBookId());
                    dataProfile.put(Tables.Users.IMAGE_BOOK_ID, contact.getImageBookId());
                    dataProfile.put(Tables.Users.CONTACT_ID, contact.getContactId());
                    dataProfile.put(Tables.Users.CONTACTBOOK_ID, contact.getContactBookId());
                    dataProfile.put(Tables.Users.FIRST_NAME, contact.getFirstName());
                    dataProfile.put(Tables.Users.LAST_NAME, contact.getLastName());
                    dataProfile.put(Tables.Users.PHONE, contact.getPhone());
                    dataProfile.put(Tables.Users.SEARCH_STRING, angle_search_str + " " + contact.getPhone());

                    List<Option> optionList = contact.getOptions();

                    if (optionList != null && optionList.size() > 0) {
                        contactsoptions.put(contact.getContactId(), optionList);
                    }

                }
                // REPLACE deletes the old row with the same _id before inserting. Columns not put
                // here, such as contact_id for a user or user_id for a contact, end up null in the
                // new row.
                insertOrReplace(Tables.USERS, dataProfile);

            }
            ///////Выполняем транзакцыю
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();

            // Links and option rows are written after the users transaction has been committed, so
            // a failure there does not undo the users rows.
            insertOrUpdateProfileOptions(usersoptions, contactsoptions);

        }

        /**
         * Writes link rows for each user and each contact in the maps and keeps the new row ids.
         * Then, per table, it deletes every link whose _id is not among them, so links of anyone
         * missing from the map are removed too. Every option seen is gathered by option id, the
         * last one winning, and written to options at the end. For example, user 5 with options a
         * and b gets new link ids 12 and 13, and every other users_options row is deleted.
         */
        public void insertOrUpdateProfileOptions(HashMap<Long, List<Option>> userOptions, HashMap<Long, List<Option>> contactoptions) {

            HashMap<Long, Option> allOptionList = new HashMap<>();

            if (userOptions != null && userOptions.size() > 0) {

                StringBuilder not_delete = new StringBuilder();

                //////////Начинаем транзакцию
                mDatabase.beginTransaction();

                Set<Map.Entry<Long, List<Option>>> data = userOptions.entrySet();

                for (Map.Entry<Long, List<Option>> entry : data) {
                    for (Option option : entry.getValue()) {
                        ContentValues cv = new ContentValues();
                        // Writing the same pair again replaces its row instead of adding another.
                        cv.put(Tables.UsersOptions.USER_ID, entry.getKey());
                        cv.put(Tables.UsersOptions.OPTION_ID, option.getOptionId());
                        cv.put(Tables.UsersOptions.SENDER_ID, option.getSenderId());

                        allOptionList.put(option.getOptionId(), option);

                        ///делаем итоговую выборку по этим значениями
                        not_delete.append(insertOrReplaceLink(Tables.USERS_OPTIONS, cv)).append(", ");
                    }
                }

                // When no link was written, the delete is skipped. An empty "NOT IN ()" would
                // leave nothing to keep, and every row of the table would go.
                if (not_delete.length() > 0) {

                    // Drops the final ", ", as for the contact links below.
                    not_delete.delete(not_delete.length() - ", ".length(), not_delete.length());

                    // The ids are numbers this method got back from inserts, and they are joined
                    // into the SQL text; the delete runs over the whole table, not per user.
                    delete(Tables.USERS_OPTIONS, Tables.UsersOptions.ID + " NOT IN (" + not_delete.toString() + ")", null);
                }


                ///Выполняем транзакцыю
                mDatabase.setTransactionSuccessful();
                mDatabase.endTransaction();
            }

            // A separate transaction for contact links, so a failure here does not roll back the
            // user links committed above.
            if (contactoptions != null && contactoptions.size() > 0) {

                //////////Начинаем транзакцию
                mDatabase.beginTransaction();

                StringBuilder not_delete = new StringBuilder();

                Set<Map.Entry<Long, List<Option>>> contactOptionEntryList = contactoptions.entrySet();

                for (Map.Entry<Long, List<Option>> entry : contactOptionEntryList) {
                    for (Option option : entry.getValue()) {
                        ContentValues cv = new ContentValues();
                        // Contact link rows are replaced by their pair as well.
                        cv.put(Tables.ContactsOptions.CONTACT_ID, entry.getKey());
                        cv.put(Tables.ContactsOptions.OPTION_ID, option.getOptionId());
                        cv.put(Tables.ContactsOptions.SENDER_ID, option.getSenderId());

                        allOptionList.put(option.getOptionId(), option);

                        ///делаем итоговую выборку по этим значениями
                        not_delete.append(insertOrReplaceLink(Tables.CONTACTS_OPTIONS, cv)).append(", ");
                    }
                }

                // Same guard and trim as for user links: a trailing ", " is cut off and an empty
                // list means no delete.
                if (not_delete.length() > 0) {

                    not_delete.delete(not_delete.length() - ", ".length(), not_delete.length());
                    delete(Tables.CONTACTS_OPTIONS, Tables.ContactsOptions.ID + " NOT IN (" + not_delete.toString() + ")", null);
                }

                ///Выполняем транзакцыю
                mDatabase.setTransactionSuccessful();
                mDatabase.endTransaction();
            }


            // Runs after both link transactions, and in a transaction of its own.
            insertOrUpdateOptions(allOptionList);
        }


        /**
         * Writes each option in one transaction. Setting _id to the option id makes REPLACE
         * overwrite the stored option, both by _id and by the unique identifier. A later write
         * replaces the title and type, unlike insertOption, which keeps the first. The title must
         * be non-null because it is lowercased.
         */
        public void insertOrUpdateOptions(HashMap<Long, Option> optionList) {
            if (optionList == null || optionList.size() == 0) {
                return;
            }
            ContentValues cv;

            mDatabase.beginTransaction();

            Set<Map.Entry<Long, Option>> data = optionList.entrySet();

            for (Map.Entry<Long, Option> entry  : data) {
                Option option = entry.getValue();
                cv = new ContentValues();

                cv.put(Tables.Options.ID, option.getOptionId());
                cv.put(Tables.Options.OPTION_ID, option.getOptionId());
                cv.put(Tables.Options.TITLE, option.getTitle());
                cv.put(Tables.Options.SEARCH, option.getTitle().toLowerCase());
                cv.put(Tables.Options.TYPE, option.getType());

                insertOrReplace(Tables.OPTIONS, cv);
            }
            ///Выполняем транзакцыю
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();

        }

        /**
         * Writes profiles one at a time through insertOrUpdate. Each write refreshes links and
         * runs on its own, with no shared transaction.
         */
        public void insertOrUpdateProfileList(List<? extends Profile> contacts) {
            if (contacts != null && !contacts.isEmpty()) {
                for (int i = 0; i < contacts.size(); i++) {
                    insertOrUpdate(contacts.get(i));
                }
            }
        }

        /**
         * Same loop without link refresh.
         */
        public void insertOrUpdateProfileListNotWithOptions(List<? extends Profile> contacts) {
            if (contacts != null && !contacts.isEmpty()) {
                for (int i = 0; i < contacts.size(); i++) {
                    insertOrUpdateNotWithOption(contacts.get(i));
                }
            }
        }


        public void deleteNotExistContact(List<? extends Profile> contacts) {

            synchronizedContact(contacts);
        }

        /////////****** Work with Users Options **********/////////
        public void deleteUsersOptions(Long user_id) {

            // Deletes the links of every other user and keeps those of user_id. The id is
            // concatenated, so a null id gives "user_id <> null", which is never true, and nothing
            // is deleted.
            String querySql = "DELETE FROM users_options WHERE user_id <> " + user_id;
            execSQL(querySql);

        }

        public void deleteContactOptions() {

            // Empties contacts_options, whoever the contact is.
            String querySql = "DELETE FROM " + Tables.CONTACTS_OPTIONS;
            execSQL(querySql);

        }

        /////////****** END Work with Users Options **********/////////


        /************ Work with Users Options *************/

        public int getCountNewOption(long userId) {

            // Counts links of this user that were sent by someone else. Links whose sender_id is
            // NULL are left out, because "<> userId" is not true for NULL. COUNT always returns
            // one row, so the moveToFirst below always finds it.
            String query = "  SELECT count(*) as count FROM users_options   " +
                    "WHERE user_id = " + userId + " AND users_options.sender_id <> " + userId;

            Cursor cursor = rawQuery(query, new String[]{});
            cursor.moveToFirst();

            int count = cursor.getInt(cursor.getColumnIndex("count"));
            closeCursor(cursor);
            return count;
        }


        /**
         * Removes users rows whose contact-book id is missing from the list. For ids 4 and 9 the
         * statement is "DELETE FROM users WHERE contactbook_id NOT IN (4, 9)". Rows with a NULL
         * contactbook_id survive, because NOT IN is not true for NULL. When the list is non-empty
         * but no profile has a contact-book id, nothing is deleted. A null or empty list clears
         * the whole users table.
         */
        public void synchronizedContact(List<? extends Profile> contacts) {
            if (contacts != null && !contacts.isEmpty()) {

                StringBuilder contactList = new StringBuilder();

                for (int i = 0; i < contacts.size(); i++) {
                    if (contacts.get(i).getContactBookId() != null) {
                        contactList.append(contacts.get(i).getContactBookId() + ", ");
                    }
                }

                if (contactList.length() != 0) {
                    contactList.delete(contactList.length() - ", ".length(), contactList.length());
                    String querySql = "DELETE FROM users WHERE contactbook_id NOT IN (" + contactList.toString() + ")";
                    Log.i("QUERY", querySql);

                    execSQL(querySql);
                }
            } else {

                String querySql = "DELETE FROM users";
                execSQL(querySql);

            }

        }

        /**
         * Insert the option list
         *
         * @param options Option list
         */
        public void insertOptionList(List<Option> options) {
            // One ContentValues serves every option; insertOption clears it before each use. A
            // null list is only logged.
            ContentValues values = new ContentValues();
            if (options != null) {
                for (Option option : options) {
                    insertOption(values, option);
                }
            } else {
                Log.i(LOG_TAG, "Options = null");
            }
        }


        /**
         * Insert option
         *
         * @param values content values
         * @param option option
         */
        private void insertOption(ContentValues values, Option option) {
            // insertOrIgnore leaves an option that already exists untouched, so its stored title
            // and type win over the ones passed in.
            values.clear();
            values.put(Tables.Options.ID, option.getOptionId());
            values.put(Tables.Options.OPTION_ID, option.getOptionId());
            values.put(Tables.Options.TITLE, option.getTitle());
            values.put(Tables.Options.TYPE, option.getType());
            values.put(Tables.Options.SEARCH, option.getTitle().toLowerCase());
            insertOrIgnore(Tables.OPTIONS, values);
        }

        /**
         * Insert query option list
         *
         * @param options     query option list
         * @param searchQuery search query
         */
        public void insertQueryList(List<Option> options, String searchQuery) {
            // queries has no unique column except _id, which is not supplied here. Each call
            // therefore adds a fresh row for every option, even for a search text already stored.
            // The list must be non-null.
            ContentValues values = new ContentValues();
            for (Option option : options) {
                values.clear();
                values.put(Tables.Queries.OPTION_ID, option.getOptionId());
                values.put(Tables.Queries.QUERY, searchQuery);
                // pos is NOT NULL: an option with no position is listed with 0.
                values.put(Tables.Queries.POS, option.getPosition() != null ? option.getPosition() : 0L);
                insertOrIgnore(Tables.QUERIES, values);
            }
        }

        /**
         * For each option, a related_options row is written first (kept only when the identifier
         * is new), then one friends_options row per friend. friends_options rows are plain
         * inserts, so they pile up until deleteRalatedOptions clears that type. A direct friend
         * (is_sub_friend 0) is also marked in mSyncSparseArray, the option is added to options if
         * it is missing, and the friend is linked to it in users_options.
         */
        public void insertRelatedOptions(List<FriendOption> optionList, String query) {
            ContentValues values = new ContentValues();
            for (FriendOption option : optionList) {
                values.clear();
                values.put(Tables.RelatedOptions.OPTION_ID, option.getOptionId());
                values.put(Tables.RelatedOptions.TITLE, option.getTitle());
                values.put(Tables.RelatedOptions.TYPE, option.getType());
                values.put(Tables.RelatedOptions.QUERY, query);
                insertOrIgnore(Tables.RELATED_OPTIONS, values);
                List<Friend> friendList = option.getFriendList();

                if (friendList != null && !friendList.isEmpty()) {
                    for (Friend friend : friendList) {
                        values.clear();
                        values.put(Tables.FriendsOptions.OPTION_ID, option.getOptionId());
                        values.put(Tables.FriendsOptions.USER_ID, friend.getUserId());
                        values.put(Tables.FriendsOptions.RELATION, friend.getIsSubFriend());
                        values.put(Tables.FriendsOptions.TYPE, option.getType());
                        insert(Tables.FRIENDS_OPTIONS, values);
                        if (friend.getIsSubFriend() == 0) {
                            // Whether the entry was missing or false, it ends up true; an entry
                            // that is already true is left as it is.
                            if (mSyncSparseArray.get(friend.getUserId()) == null
                                    || !mSyncSparseArray.get(friend.getUserId())) {
                                mSyncSparseArray.put(friend.getUserId(), true);
                            }
                            insertOption(values, option);
                            // insertOption left option columns in the shared values, so they are
                            // cleared before the link row is built. The link is written without a
                            // sender_id, so a link replaced here loses its sender.
                            values.clear();
                            // As in the other users_options writes, repeated calls replace the link.
                            values.put(Tables.UsersOptions.OPTION_ID, option.getOptionId());
                            values.put(Tables.UsersOptions.USER_ID, friend.getUserId());
                            insertOrReplaceLink(Tables.USERS_OPTIONS, values);
                        }
                    }
                }
            }
        }

        /**
         * Both tables store the same type string, so one call clears an option type's related
         * options together with its friend rows.
         */
        public void deleteRalatedOptions(String type) {
            delete(Tables.RELATED_OPTIONS, Tables.RelatedOptions.TYPE + "=?", new String[]{type});
            delete(Tables.FRIENDS_OPTIONS, Tables.FriendsOptions.TYPE + "=?", new String[]{type});
        }

        /**
         * Each related option of the type comes with two correlated counts of friends_options rows
         * for its identifier: direct friends under FRIENDS_COUNT_COLUMN and friends of friends
         * under SUBFRIENDS_COUNT_COLUMN. For example, three rows with is_sub_friend 0 and two with
         * 1 give 3 and 2.
         */
        public Cursor getRelatedOptions(String type) {
            String sql = "SELECT " +
                    Tables.RELATED_OPTIONS + ".*, " +
                    "(SELECT COUNT(" + Tables.FRIENDS_OPTIONS + "." + Tables.FriendsOptions.ID + ") " +
                    "FROM " + Tables.FRIENDS_OPTIONS + " " +
                    "WHERE " + Tables.FRIENDS_OPTIONS + "." + Tables.FriendsOptions.OPTION_ID + "=" +
                    Tables.RELATED_OPTIONS + "." + Tables.RelatedOptions.OPTION_ID + " AND " +
                    Tables.FRIENDS_OPTIONS + "." + Tables.FriendsOptions.RELATION + "=0) AS " + Constants.FRIENDS_COUNT_COLUMN + ", " +
                    "(SELECT COUNT(" + Tables.FRIENDS_OPTIONS + "." + Tables.FriendsOptions.ID + ") " +
                    "FROM " + Tables.FRIENDS_OPTIONS + " " +
                    "WHERE " + Tables.FRIENDS_OPTIONS + "." + Tables.FriendsOptions.OPTION_ID + "=" +
                    Tables.RELATED_OPTIONS + "." + Tables.RelatedOptions.OPTION_ID + " AND " +
                    Tables.FRIENDS_OPTIONS + "." + Tables.FriendsOptions.RELATION + "=1) AS " + Constants.SUBFRIENDS_COUNT_COLUMN + " " +
                    "FROM " + Tables.RELATED_OPTIONS + " " +
                    "WHERE " + Tables.RELATED_OPTIONS + "." + Tables.RelatedOptions.TYPE + "=?";
            return rawQuery(sql, new String[]{type});
        }

        /**
         * One query is run twice, with is_sub_friend bound to 0 and then to 1, and the results are
         * chained by MergeCursor. Direct friends therefore come before friends of friends. Friends
         * without a users row are dropped by the inner join. Closing the merged cursor closes both
         * parts.
         */
        public Cursor getRelatedOptionUsers(long optionId) {
            String sql = "SELECT " +
                    "b.*, " +
                    "a." + Tables.FriendsOptions.RELATION + " " +
                    "FROM " + Tables.FRIENDS_OPTIONS + " AS a " +
                    "INNER JOIN " + Tables.USERS + " AS b " +
                    "ON a." + Tables.FriendsOptions.USER_ID + "=" +
                    "b." + Tables.Users.USER_ID + " " +
                    "WHERE a." + Tables.FriendsOptions.OPTION_ID + "=? AND " +
                    "a." + Tables.FriendsOptions.RELATION + "=?";
            Cursor first = rawQuery(sql, new String[]{String.valueOf(optionId), "0"});
            Cursor second = rawQuery(sql, new String[]{String.valueOf(optionId), "1"});
            return new MergeCursor(new Cursor[]{first, second});
        }

        /**
         * Lists options in the order of their stored search position, with title breaking ties. No
         * search text filters the rows, so every stored query row is joined, and an option appears
         * once for each queries row that names it.
         */
        public Cursor getQueryCursor() {
            String sql = "SELECT " +
                    "a." + Tables.Options.ID + ", " +
                    "a." + Tables.Options.OPTION_ID + ", " +
                    "a." + Tables.Options.TITLE + ", " +
                    "a." + Tables.Options.TYPE + ", " +
                    "b." + Tables.Queries.POS + " " +
                    "FROM " + Tables.OPTIONS + " AS a " +
                    "INNER JOIN " + Tables.QUERIES + " AS b " +
                    "ON a." + Tables.Options.OPTION_ID + "=b." + Tables.Queries.OPTION_ID + " " +
                    "ORDER BY b." + Tables.Queries.POS + " ASC," +
                    " a." + Tables.Options.TITLE + " ASC";
            return rawQuery(sql, null);
        }

        public Cursor getProfileList_old(String query) {
            String lowerPattern = "%" + (query == null ? "" : query.toLowerCase()) + "%";
            String sql = "SELECT " +
                    "u.*, GROUP_CONCAT(o.title, ', ') AS " + Constants.OPTIONS_COLUMN + " " +
                    "FROM " + Tables.USERS + " AS u" + Tables.OPTIONS + " AS OO " +
                    "LEFT JOIN " + Tables.USERS_OPTIONS + " AS uo " +
                    "ON uo." + Tables.UsersOptions.USER_ID + "=u." + Tables.Users.USER_ID + " " +
                    "LEFT JOIN " + Tables.OPTIONS + " AS o " +
                    "ON o." + Tables.Options.OPTION_ID + "=uo." + Tables.UsersOptions.OPTION_ID + " " +
                    "WHERE (u." + Tables.Users.SEARCH_STRING + " LIKE ? OR u." + Tables.Users.PHONE + " LIKE ?)" +
                    " OR (OO.title LIKE ? AND " +
                    " GROUP BY u." + Tables.Users.ID + " ORDER BY u." + Tables.Users.FIRST_NAME + " ASC;";
            Log.i("QUERY", sql);
            return rawQuery(sql, new String[]{lowerPattern, "%" + query + "%", lowerPattern});
        }

        /**
         * Get profile list
         *
         * @return Cursor
         */
        public Cursor getProfileList(String query) {
            VideApplication.getInstance().getPreferenceHelper().restoreUserId().longValue();
            // The search column is stored lowercase, so the input is lowercased too. For example
            // "Ann" becomes "%ann%", and a null query becomes "%%", which matches any non-null
            // value. The same pattern is bound to all three placeholders.
            String pattern = "%" + (query == null ? "" : query.toLowerCase()) + "%";
            // The first two OR branches require a contact-book id: either the search string
            // matches, or the user has an option whose lowercased title matches. Since AND binds
            // tighter than OR, the third branch, a contact with a matching option, has no such
            // check. The joins to both link tables only feed the GROUP_CONCAT of titles. SQLite
            // compares identifiers without regard to case, so the lowercase "u." in GROUP BY and
            // ORDER BY refers to the alias U.
            String sql = "SELECT " +
                    "U.*, GROUP_CONCAT(o.title, ', ') AS " + Constants.OPTIONS_COLUMN + " " +
                    "FROM " + Tables.USERS + " AS " + "U " +

                    " LEFT JOIN " + Tables.USERS_OPTIONS + " AS uo ON uo." + Tables.UsersOptions.USER_ID + "=U." + Tables.Users.USER_ID + " " +

                    "LEFT JOIN " + Tables.CONTACTS_OPTIONS + " ON contacts_options." + Tables.ContactsOptions.CONTACT_ID + " = U." + Tables.Users.CONTACT_ID + " " +

                    " LEFT JOIN " + Tables.OPTIONS + " AS o ON o." + Tables.Options.OPTION_ID + "=uo." + Tables.UsersOptions.OPTION_ID +
                    " OR o." + Tables.Options.OPTION_ID + " = " + Tables.CONTACTS_OPTIONS + "." + Tables.ContactsOptions.OPTION_ID + " " +

                    " WHERE U." + Tables.Users.CONTACTBOOK_ID + " IS NOT NULL and U." + Tables.Users.SEARCH_STRING + " LIKE ? " +
                    "OR  "+
                    "U." + Tables.Users.CONTACTBOOK_ID + " IS NOT NULL and  "+
                    "U." + Tables.Users.USER_ID + " in (SELECT " + Tables.UsersOptions.USER_ID + " FROM " + Tables.USERS_OPTIONS +
                    " WHERE " + Tables.USERS_OPTIONS + "." + Tables.UsersOptions.OPTION_ID + " IN (SELECT " + Tables.Options.OPTION_ID + " FROM " + Tables.OPTIONS +
                    " WHERE " + Tables.Options.SEARCH + " LIKE ? " +
                    ")) " +
                    "OR U." + Tables.Users.CONTACT_ID + " in (SELECT " + Tables.ContactsOptions.CONTACT_ID + " FROM " + Tables.CONTACTS_OPTIONS +
                    " WHERE " + Tables.ContactsOptions.OPTION_ID + " IN (SELECT " + Tables.Options.OPTION_ID + " FROM " + Tables.OPTIONS +
                    " WHERE " + Tables.Options.SEARCH + " LIKE ? " +
                    ")) " +
                    "GROUP BY u." + Tables.Users.ID + " ORDER BY u." + Tables.Users.SEARCH_STRING + " ASC";

            Log.i("QUERY", sql);

            return rawQuery(sql, new String[]{pattern, pattern, pattern});
        }

        /**
         * Get option list with count
         *
         * @return {@link Cursor}
         */
        @Deprecated
        public Cursor getContactsOptionsCursorWithCount(String type) {
            // Returns null when the restored user id equals INCORRECT_ID. Inside the subquery,
            // users_options has no identifier column, so that name refers to the outer options
            // row. Each option of the type is thus counted against links held by users other than
            // the current one.
            long userId = VideApplication.getInstance().getPreferenceHelper().restoreUserId();
            Cursor cursor = null;
            if (userId != Constants.INCORRECT_ID) {
                String sql = "SELECT " + Tables.OPTIONS + ".*, " +
                        "(SELECT COUNT(*) FROM " + Tables.USERS_OPTIONS + " WHERE " + Tables.UsersOptions.OPTION_ID + "=" + Tables.Options.OPTION_ID + " AND " + Tables.UsersOptions.USER_ID + "<>?) AS " + Constants.COUNT_COLUMN + " " +
                        "FROM " + Tables.OPTIONS + " " +
                        "WHERE type=? " +
                        "ORDER BY title ASC";
                cursor = rawQuery(sql, new String[]{String.valueOf(userId), type});
            } else {
                Log.i(LOG_TAG, "cursor is null!!!");
            }
            return cursor;
        }

        public List<Option> getUsersOptionList() {
            List<Option> usersOptions = new ArrayList<>();

            Option option = new Option();
            Cursor cursor = null;
            String sql = "";

            long userId = VideApplication.getInstance().getPreferenceHelper().restoreUserId();
            // Gives each option once, however many users it is linked to, and leaves out options
            // linked only to the current user. Options are ordered by type, descending, then by
            // title.
            sql = "SELECT a.* FROM " + Tables.OPTIONS + " AS a "
                    + " INNER JOIN " + Tables.USERS_OPTIONS + " AS b "
                    + " ON b." + Tables.UsersOptions.OPTION_ID + "=a." + Tables.Options.OPTION_ID + " "
                    + "WHERE b." + Tables.UsersOptions.USER_ID + "<>?  GROUP BY a." + Tables.Options.OPTION_ID + " ORDER BY a." + Tables.Options.TYPE + " DESC, "
                    + "a." + Tables.Options.TITLE + " ASC";

            Log.i("QUERY", sql);

            cursor = rawQuery(sql, new String[]{String.valueOf(userId)});

            while (cursor.moveToNext()) {
                option = new Option(cursor);
                usersOptions.add(option);
            }

            closeCursor(cursor);
            return usersOptions;
        }


        /**
         * Returns null rather than an empty list when the user or its id is null or the id is 0.
         * Only "DISCOUNT" and "SKILL" narrow the result to one type; any other value returns all
         * types. Each option is marked selected and carries the sender of its link.
         */
        public List<Option> getUserOptionList(User user, String type) {
            List<Option> options = null;
            if (user != null && user.getUserId() != null && user.getUserId() != 0) {
                options = new ArrayList<>();
                Cursor cursor = null;
                if (type != null && (type.equals("DISCOUNT") || type.equals("SKILL"))) {
                    cursor = getUserOptionCursor(user.getUserId(), type);
                } else {
                    cursor = getUserOptionCursor(user.getUserId());
                }
                while (cursor.moveToNext()) {
                    Option option = new Option();
                    option.setOptionId(cursor.getLong(cursor.getColumnIndex(Tables.Options.OPTION_ID)));
                    option.setTitle(cursor.getString(cursor.getColumnIndex(Tables.Options.TITLE)));
                    option.setType(cursor.getString(cursor.getColumnIndex(Tables.Options.TYPE)));

                    option.setSenderId(cursor.getLong(cursor.getColumnIndex(Tables.UsersOptions.SENDER_ID)));
                    option.setSelected(true);
                    options.add(option);
                }
                closeCursor(cursor);
            }

            return options;
        }

        /**
         * Same as the user version, keyed by contact id on contacts_options; the contact itself
         * must be non-null.
         */
        public List<Option> getContactOptionList(Contact contact, String type) {
            List<Option> options = null;
            if (contact.getContactId() != null && contact.getContactId() != 0) {
                options = new ArrayList<>();
                Cursor cursor = null;
                if (type != null && (type.equals("DISCOUNT") || type.equals("SKILL"))) {
                    cursor = getContactOptionCursor(contact.getContactId(), type);
                } else {
                    cursor = getContactOptionCursor(contact.getContactId());
                }
                while (cursor.moveToNext()) {
                    Option option = new Option();
                    option.setOptionId(cursor.getLong(cursor.getColumnIndex(Tables.Options.OPTION_ID)));
                    option.setTitle(cursor.getString(cursor.getColumnIndex(Tables.Options.TITLE)));
                    option.setType(cursor.getString(cursor.getColumnIndex(Tables.Options.TYPE)));

                    option.setSenderId(cursor.getLong(cursor.getColumnIndex(Tables.ContactsOptions.SENDER_ID)));
                    option.setSelected(true);
                    options.add(option);
                }
                closeCursor(cursor);
            }
            return options;

        }

        public List<Option> getUserOptionList(User user) {
            return getUserOptionList(user, null);
        }

        public List<Option> getContactOptionList(Contact contact) {
            return getContactOptionList(contact, null);
        }

        /**
         * Implicit join of options and users_options on option id. Sorting by the lowercased
         * search column makes the order ignore case.
         */
        private Cursor getUserOptionCursor(long userId) {
            String sql = "SELECT a." + Tables.Options.ID + ", "
                    + "a." + Tables.Options.OPTION_ID + ", "
                    + "a." + Tables.Options.TITLE + ", "
                    + "a." + Tables.Options.TYPE + ", "
                    + "c." + Tables.UsersOptions.SENDER_ID + " "
                    + "FROM " + Tables.OPTIONS +  " AS a, "
                    + Tables.USERS_OPTIONS +  " AS c "
                    + "WHERE c." + Tables.UsersOptions.USER_ID + "=? "
                    + "AND a." + Tables.Options.OPTION_ID + "=c." + Tables.UsersOptions.OPTION_ID + " "
                    + "ORDER BY a." + Tables.Options.SEARCH + " ASC";
            return rawQuery(sql, new String[]{String.valueOf(userId)});
        }

        /**
         * As above, with the option type bound as a second argument.
         */
        private Cursor getUserOptionCursor(long userId, String type) {
            String sql = "SELECT a." + Tables.Options.ID + ", "
                    + "a." + Tables.Options.OPTION_ID + ", "
                    + "a." + Tables.Options.TITLE + ", "
                    + "a." + Tables.Options.TYPE + ", "
                    + "c." + Tables.UsersOptions.SENDER_ID + " "
                    + "FROM " + Tables.OPTIONS +  " AS a, "
                    + Tables.USERS_OPTIONS +  " AS c "
                    + "WHERE c." + Tables.UsersOptions.USER_ID + "=? "
                    + "AND a." + Tables.Options.OPTION_ID + "=c." + Tables.UsersOptions.OPTION_ID + " "
                    + "AND a." + Tables.Options.TYPE + "=?  "
                    + "ORDER BY a." + Tables.Options.SEARCH + " ASC";
            return rawQuery(sql, new String[]{String.valueOf(userId), type});
        }

        /**
         * Contact links are sorted by raw title, so upper and lower case sort apart, unlike the
         * user lists.
         */
        private Cursor getContactOptionCursor(long contactId) {
            String sql = "SELECT a." + Tables.Options.ID + ", "
                    + "a." + Tables.Options.OPTION_ID + ", "
                    + "a." + Tables.Options.TITLE + ", "
                    + "a." + Tables.Options.TYPE + ", "
                    + "c." + Tables.ContactsOptions.SENDER_ID + " "
                    + "FROM " + Tables.OPTIONS +  " AS a, "
                    + Tables.CONTACTS_OPTIONS +  " AS c "
                    + "WHERE c." + Tables.ContactsOptions.CONTACT_ID + "=? "
                    + "AND a." + Tables.Options.OPTION_ID + "=c." + Tables.ContactsOptions.OPTION_ID + " "
                    + "ORDER BY a." + Tables.Options.TITLE + " ASC";
            return rawQuery(sql, new String[]{String.valueOf(contactId)});
        }

        private Cursor getContactOptionCursor(long contactId, String type) {
            String sql = "SELECT a." + Tables.Options.ID + ", "
                    + "a." + Tables.Options.OPTION_ID + ", "
                    + "a." + Tables.Options.TITLE + ", "
                    + "a." + Tables.Options.TYPE + ", "
                    + "c." + Tables.ContactsOptions.SENDER_ID + " "
                    + "FROM " + Tables.OPTIONS +  " AS a, "
                    + Tables.CONTACTS_OPTIONS +  " AS c "
                    + "WHERE c." + Tables.ContactsOptions.CONTACT_ID + "=? "
                    + "AND a." + Tables.Options.OPTION_ID + "=c." + Tables.ContactsOptions.OPTION_ID + " "
                    + "AND a." + Tables.Options.TYPE + "=?  "
                    + "ORDER BY a." + Tables.Options.TITLE + " ASC";
            return rawQuery(sql, new String[]{String.valueOf(contactId), type});
        }

        /**
         * _id of the first users_options row with this user and option pair, or -1 when none
         * exists.
         */
        private long getInternalUserOptionId(User user, Option option) {
            long res = -1L;
            Cursor cursor = query(Tables.USERS_OPTIONS, new String[]{Tables.UsersOptions.ID},
                    Tables.UsersOptions.USER_ID + "=? AND " + Tables.UsersOptions.OPTION_ID + "=?",
                    new String[]{String.valueOf(user.getUserId()), String.valueOf(option.getOptionId())}, null);
            if (cursor.moveToFirst()) {
                res = cursor.getLong(cursor.getColumnIndex(Tables.UsersOptions.ID));
            }
            closeCursor(cursor);
            return res;
        }

        /**
         * Same lookup for contacts_options; insertContactOptions uses the -1 result to choose an
         * insert.
         */
        private long getInternalContactOptionId(Contact contact, Option option) {
            long res = -1L;
            Cursor cursor = query(Tables.CONTACTS_OPTIONS, new String[]{Tables.ContactsOptions.ID},
                    Tables.ContactsOptions.CONTACT_ID + "=? AND " + Tables.ContactsOptions.OPTION_ID + "=?",
                    new String[]{String.valueOf(contact.getContactId()), String.valueOf(option.getOptionId())}, null);
            if (cursor.moveToFirst()) {
                res = cursor.getLong(cursor.getColumnIndex(Tables.ContactsOptions.ID));
            }
            closeCursor(cursor);
            return res;
        }

        /**
         * Writes a users_options or contacts_options row in place of the stored row of the same
         * pair, and returns its row id. Both tables name the pair user_id and option_id.
         */
        private long insertOrReplaceLink(String table, ContentValues values) {
            // The pair is deleted and a new row inserted, so the returned id is new on every call.
            // insertOrUpdateProfileOptions depends on this when it builds its list of links to
            // keep.
            delete(table, Tables.UsersOptions.USER_ID + "=? AND " + Tables.UsersOptions.OPTION_ID + "=?", new String[]{
                    values.getAsString(Tables.UsersOptions.USER_ID), values.getAsString(Tables.UsersOptions.OPTION_ID)});
            return insert(table, values);
        }

        /**
         * Every users row with this exact phone. _id is read as an int.
         */
        public ArrayList<Integer> getInternalIdList(String phoneNumber) {
            ArrayList<Integer> list = new ArrayList<>();
            Cursor cursor = query(Tables.USERS, new String[]{Tables.Users.ID}, Tables.Users.PHONE + "=?",
                    new String[]{phoneNumber}, null, null);
            while (cursor.moveToNext()) {
                list.add(cursor.getInt(cursor.getColumnIndex(Tables.Users.ID)));
            }
            closeCursor(cursor);
            return list;
        }

        /**
         * The contact-book id is tried first; without one the row is found by user_id. Returns -1
         * when nothing matches. A null user id is bound as the text "null" and finds no row.
         */
        private long getUserInternalId(User user) {
            long res = -1L;
            Cursor cursor = null;
            if (user.getContactBookId() != null) {
                res = getProfileInternalId(user);
            } else {
                cursor = query(Tables.USERS, new String[]{Tables.Users.ID},
                        Tables.Users.USER_ID + "=?", new String[]{String.valueOf(user.getUserId())}, null);
                if (cursor.moveToFirst()) {
                    res = cursor.getLong(cursor.getColumnIndex(Tables.Users.ID));
                }
                closeCursor(cursor);
            }
            return res;
        }

        /**
         * Same choice for contacts, falling back to contact_id.
         */
        private long getContactInternalId(Contact contact) {
            long res = -1L;
            Cursor cursor = null;
            if (contact.getContactBookId() != null) {
                res = getProfileInternalId(contact);
            } else {
                cursor = query(Tables.USERS, new String[]{Tables.Users.ID},
                        Tables.Users.CONTACT_ID + "=?", new String[]{String.valueOf(contact.getContactId())}, null);
                if (cursor.moveToFirst()) {
                    res = cursor.getLong(cursor.getColumnIndex(Tables.Users.ID));
                }
                closeCursor(cursor);
            }
            return res;
        }

        /**
         * First row sharing the profile's contact-book id. A null id is bound as "null" and
         * returns -1.
         */
        private long getProfileInternalId(Profile profile) {
            long res = -1L;
            Cursor cursor = query(Tables.USERS, new String[]{Tables.Users.ID},
                    Tables.Users.CONTACTBOOK_ID + "=?", new String[]{String.valueOf(profile.getContactBookId())}, null);
            if (cursor.moveToFirst()) {
                res = cursor.getLong(cursor.getColumnIndex(Tables.Users.ID));
            }
            closeCursor(cursor);
            return res;
        }

        /**
         * Option rows are stored first, without replacing existing ones, so the links refer to
         * options that are present. Each link is then written by replacing its pair.
         */
        private void insertUserOptions(User user) {
            if (user.getOptions() != null && !user.getOptions().isEmpty()) {
                insertOptionList(user.getOptions());
                ContentValues cv = new ContentValues();
                for (Option option : user.getOptions()) {
                    cv.clear();
                    // The same pair always replaces the existing link row.
                    cv.put(Tables.UsersOptions.USER_ID, user.getUserId());
                    cv.put(Tables.UsersOptions.OPTION_ID, option.getOptionId());
                    cv.put(Tables.UsersOptions.SENDER_ID, option.getSenderId());
                    insertOrReplaceLink(Tables.USERS_OPTIONS, cv);
                }
            }
        }

        /**
         * Each contact link pair is looked up, updated when found, and inserted when the lookup
         * returns -1.
         */
        private void insertContactOptions(Contact contact) {
            if (contact.getOptions() != null && !contact.getOptions().isEmpty()) {
                insertOptionList(contact.getOptions());
                ContentValues cv = new ContentValues();
                for (Option option : contact.getOptions()) {
                    cv.clear();
                    cv.put(Tables.ContactsOptions.CONTACT_ID, contact.getContactId());
                    cv.put(Tables.ContactsOptions.OPTION_ID, option.getOptionId());
                    cv.put(Tables.ContactsOptions.SENDER_ID, option.getSenderId());
                    // Unlike the user path, a found contact link is updated where it is, so it
                    // keeps its _id.
                    long id = getInternalContactOptionId(contact, option);
                    if (id == -1) {
                        insert(Tables.CONTACTS_OPTIONS, cv);
                    } else {
                        update(Tables.CONTACTS_OPTIONS, cv, Tables.ContactsOptions.ID + "=?",
                                new String[]{String.valueOf(id)});
                    }
                }
            }

        }

        /**
         * Phone is always written, an explicit NULL when missing, so an update clears a stored
         * phone. The contact-book id and names are written only when non-null, so an update keeps
         * the stored values. This search string has no phone added, unlike the list path.
         */
        private void putProfileToValues(Profile profile, ContentValues values) {
            String phone = profile.getPhone();
            if (phone == null) {
                values.putNull(Tables.Users.PHONE);
            } else {
                values.put(Tables.Users.PHONE, profile.getPhone());
            }
            if (profile.getContactBookId() != null) {
                values.put(Tables.Users.CONTACTBOOK_ID, profile.getContactBookId());
            }
            if (profile.getFirstName() != null) {
                values.put(Tables.Users.FIRST_NAME, profile.getFirstName());
            }
            if (profile.getLastName() != null) {
                values.put(Tables.Users.LAST_NAME, profile.getLastName());
            }

            String angle_search_str = createSearchUser(profile);
            if (!TextUtils.isEmpty(angle_search_str)) {
                values.put(Tables.Users.SEARCH_STRING, angle_search_str);
            }
        }

        /**
         * "Anna" and "Lee" give "annalee". A missing name adds nothing, and both missing give an
         * empty string, which putProfileToValues does not store.
         */
        private String createSearchUser(Profile profile) {
            StringBuilder profileStr = new StringBuilder();

            if (profile.getFirstName() != null) {
                profileStr.append(profile.getFirstName());
            }

            if (profile.getLastName() != null) {
                profileStr.append(profile.getLastName());
            }
            return profileStr.toString().toLowerCase();
        }

        private ContentValues putUserToValues(User user) {
            ContentValues values = new ContentValues();
            // contact_id is set to NULL so the row counts as a user row, whether or not the user
            // has an id.
            values.putNull(Tables.Users.CONTACT_ID);
            if (user.getUserId() != null) {
                values.put(Tables.Users.USER_ID, user.getUserId());
                values.putNull(Tables.Users.CONTACT_ID);
            }

            putProfileToValues(user, values);
            return values;
        }

        private ContentValues putContactToValues(Contact contact) {
            ContentValues values = new ContentValues();
            // user_id is set to NULL so that an update turns the row into a contact row.
            values.putNull(Tables.Users.USER_ID);
            if (contact.getContactId() != null) {
                values.put(Tables.Users.CONTACT_ID, contact.getContactId());
            }
            putProfileToValues(contact, values);
            return values;
        }

        /**
         * Null cursors and cursors already closed are both accepted, so callers can close on every
         * path without checking first.
         */
        private void closeCursor(Cursor cursor) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }



    /**
     * Get the database handler
     *
     * @return Database handler
     */
    @Override
    public DatabaseHandler getDbHandler() {
        // The field is already a DatabaseHandler; the cast only narrows the declared type.
        return (DatabaseHandler) mDatabaseHandler;
    }

    private DatabaseHandler mDatabaseHandler;

    @Override
    public void init() {
        // Until the connection is ready, mStatements stays null; on each later call it is replaced
        // with a new instance.
        if (ready()) {
            mStatements = new Statements();
            mStatements.init();
        }
    }
}
