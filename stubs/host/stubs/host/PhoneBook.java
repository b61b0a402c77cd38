package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * A stand-in for the device's contacts provider (ContactsContract, authority
 * "com.android.contacts"), for runs and tests on this machine: Robolectric has none. Raw contacts
 * and their data rows live in an in-memory SQLite database, and every raw contact is its own
 * contact (contact id = raw contact id). It serves what the app's phone-book code uses: queries on
 * Data, Phone and Contacts (the caller's selection goes to SQLite as written), inserts of
 * RawContacts and Data rows (also through applyBatch), updates of Data rows and deletes through
 * Contacts.CONTENT_LOOKUP_URI. Like the device's provider, it numbers the mimetypes (Phone = 5,
 * StructuredName = 7) and fills in the display name from the name parts of a StructuredName row,
 * or the parts from the display name.
 */
public class PhoneBook extends ContentProvider {
    /** The mimetypes in the order the device's provider gives them ids 1, 2, 3... */
    private static final String[] MIMETYPES = {Email.CONTENT_ITEM_TYPE, Im.CONTENT_ITEM_TYPE,
            Nickname.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
            SipAddress.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE,
            StructuredPostal.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE,
            GroupMembership.CONTENT_ITEM_TYPE};

    /** Data rows with their contact's columns; takes the Phone mimetype as its parameter. */
    private static final String DATA_VIEW = "(SELECT d.*, d.raw_contact_id AS contact_id, r.lookup,"
            + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = d.raw_contact_id AND p.mimetype = ?)"
            + " AS has_phone_number FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id)";
    /** Contacts; takes the Phone mimetype as its parameter. */
    private static final String CONTACTS_VIEW = "(SELECT r._id, r.lookup,"
            + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = ?)"
            + " AS has_phone_number FROM raw_contacts r)";

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;
    private static final int CONTACTS = 4;
    private static final int CONTACT_LOOKUP = 5;

    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDb;

    /** Registers a new, empty phone book as the contacts provider of a Robolectric run. */
    public static PhoneBook install() {
        return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mUriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        mUriMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        mUriMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        mUriMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        mUriMatcher.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_type TEXT, account_name TEXT, lookup TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        mDb.execSQL(data.append(")").toString());
        return true;
    }

    /** Adds a contact with a name and a mobile number, as the Contacts app would; returns its id. */
    public long add(String firstName, String lastName, String phone) {
        long id = ContentUris.parseId(insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(StructuredName.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, firstName);
        name.put(StructuredName.FAMILY_NAME, lastName);
        insert(Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put(Phone.RAW_CONTACT_ID, id);
        number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, phone);
        number.put(Phone.TYPE, Phone.TYPE_MOBILE);
        insert(Data.CONTENT_URI, number);
        return id;
    }

    /** The display name of the newest name row of the contact with this number, or null. */
    public String nameOf(String phone) {
        Cursor cursor = mDb.rawQuery("SELECT n.data1 FROM data n JOIN data p ON p.raw_contact_id = n.raw_contact_id"
                        + " WHERE n.mimetype = ? AND p.mimetype = ? AND p.data1 = ? ORDER BY n._id DESC LIMIT 1",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, phone});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] viewArgs = {Phone.CONTENT_ITEM_TYPE};
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (mUriMatcher.match(uri)) {
            case PHONES:
                selection = DatabaseUtils.concatenateWhere(Data.MIMETYPE + " = ?", selection);
                selectionArgs = append(new String[]{Phone.CONTENT_ITEM_TYPE}, selectionArgs);
                // fall through
            case DATA:
                builder.setTables(DATA_VIEW);
                break;
            case CONTACTS:
                builder.setTables(CONTACTS_VIEW);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return builder.query(mDb, projection, selection, append(viewArgs, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (mUriMatcher.match(uri)) {
            case RAW_CONTACTS:
                long id = mDb.insertOrThrow("raw_contacts", RawContacts.ACCOUNT_TYPE, values);
                ContentValues lookup = new ContentValues();
                lookup.put(Contacts.LOOKUP_KEY, "0r" + id);
                mDb.update("raw_contacts", lookup, RawContacts._ID + " = ?", new String[]{String.valueOf(id)});
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
            case DATA:
                values = new ContentValues(values);
                String mimetype = values.getAsString(Data.MIMETYPE);
                values.put("mimetype_id", Arrays.asList(MIMETYPES).indexOf(mimetype) + 1);
                fixName(mimetype, values);
                return ContentUris.withAppendedId(Data.CONTENT_URI, mDb.insertOrThrow("data", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (mUriMatcher.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = 0;
        Cursor cursor = mDb.query("data", new String[]{Data._ID, Data.MIMETYPE}, selection, selectionArgs,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues(values);
                fixName(cursor.getString(1), row);
                count += mDb.update("data", row, Data._ID + " = ?", new String[]{cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (mUriMatcher.match(uri) != CONTACT_LOOKUP) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] lookup = {uri.getPathSegments().get(2)};
        mDb.delete("data", Data.RAW_CONTACT_ID + " IN (SELECT _id FROM raw_contacts WHERE lookup = ?)", lookup);
        return mDb.delete("raw_contacts", Contacts.LOOKUP_KEY + " = ?", lookup);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String[] append(String[] args, String[] more) {
        return more == null ? args : DatabaseUtils.appendSelectionArgs(args, more);
    }

    /**
     * As the device's provider does for a StructuredName row: a display name alone is split into
     * given name (its first word) and family name (the rest); name parts alone make the display name.
     */
    private static void fixName(String mimetype, ContentValues values) {
        if (!StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            return;
        }
        String displayName = values.getAsString(StructuredName.DISPLAY_NAME);
        String givenName = values.getAsString(StructuredName.GIVEN_NAME);
        String familyName = values.getAsString(StructuredName.FAMILY_NAME);
        if (displayName != null && givenName == null && familyName == null) {
            String[] parts = displayName.trim().split("\\s+", 2);
            values.put(StructuredName.GIVEN_NAME, parts[0]);
            values.put(StructuredName.FAMILY_NAME, parts.length > 1 ? parts[1] : null);
        } else if (displayName == null && (givenName != null || familyName != null)) {
            values.put(StructuredName.DISPLAY_NAME, givenName == null ? familyName
                    : familyName == null ? givenName : givenName + " " + familyName);
        }
    }
}
