/*
 * Reads the device phone book, builds one Profile per phone number, prunes the local database to
 * match, and uploads the result to the server. onRun queries contact data rows and looks up names
 * from a map built once by getContactsInfo. It then queries each contact's phones, normalizes them
 * and keys the results by phone, so a number seen twice is kept once. sendContactList uploads the
 * list and stores the reply much as SendContactListJob does. When the phone book yields nothing,
 * local contacts and options are cleared and an empty list is uploaded. Outcomes reach listeners
 * as sticky SaveProfileEvent and GetUsersCursorEvent posts.
 */
package com.cynovel.videapp.tool.job.network;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.ContactList;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

public class SendPhoneContactListJob extends Job {
    private static final String LOG_TAG = SendPhoneContactListJob.class.getSimpleName();
    private static final String MOBILE = "phone";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    /**
     * Matches an 8 or +7 followed by exactly ten digits, for example 89991234567 or +79991234567.
     */
    public static final String PHONE_PATTERN ="(8|\\+7)\\d{10}";
    /**
     * Replaces a leading 8 in onRun, so 89991234567 becomes +79991234567.
     */
    public static final String PREFIX = "+7";

    private RestClient mRestClient;

    public SendPhoneContactListJob(){
        // Unlike the other jobs in this package, no network requirement is set here, and the group
        // is the one for reading local contacts.
        super(new Params(Priority.UX).setGroupId(Constants.JOBQUEUE_ACTION_READ_LOCAL_CONTACTS));
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
    }

    @Override
    public void onAdded() {

    }

    /**
     * Strips spaces and hyphens only, so "+7 999 123-45-67" becomes "+79991234567"; brackets and
     * other characters stay, and null passes through as null.
     */
    private String validePhone(String phone) {
        if (phone == null){
            return null;
        } else {
            return phone.replace(" ", "").replace("-", "");
        }
    }

    @Override
    public void onRun() throws Throwable {
        Log.d("LOG_TAG", "SendPhoneContactListJob onRun");
        long time = System.currentTimeMillis();
        Log.i("CONTACTS_SCAN", "GET CONTACTS PHONE BOOK START");
        // The user's own number, used below to leave it out of the list; it is compared before the
        // leading-8 rewrite, so only an exact match of the cleaned raw number is excluded.
        String current_phone = VideApplication.getInstance().getPreferenceHelper().restorePhone();

        // Both maps are keyed by normalized phone, so two entries with the same number collapse
        // into the last one read.
        HashMap<String, Profile> contactsList = new HashMap<String, Profile>();
        HashMap<String, Profile> russianContacts = new HashMap<String, Profile>();
        String selected = "mimetype_id =?";
        String[] selectedArgs = {"5"};
        // If a contact has several matching rows, its phones are queried again for each, and the
        // phone-keyed maps absorb the repeats.
        Cursor cursor = VideApplication.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selected, selectedArgs, null);
        if (cursor!=null&&cursor.getCount()>0){
            // Names are read once up front into a map keyed by contact id, rather than being
            // queried for each row.
            HashMap<Long, Contact> dataContact = getContactsInfo();
            Profile contact;
            while (cursor.moveToNext()){
                long contactBookId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // HAS_PHONE_NUMBER is accepted either as a boolean string or as "1".
                if (Boolean.parseBoolean(hasPhone) || hasPhone.equals("1")) {
                    Cursor phoneCur = VideApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactBookId, null, null);
                    if (phoneCur!=null){
                        while (phoneCur.moveToNext()) {
                            String phoneNumber = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            Long phone_id = phoneCur.getLong(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                            contact = new Profile();
                            contact.setFirstName(dataContact.get(contactBookId).getFirstName());
                            contact.setLastName(dataContact.get(contactBookId).getLastName());
                            contact.setContactBookId(phone_id);
                            // The internal id joins the phone row id and the contact id; for
                            // example, phone row 12 of contact 5 gives "12:5".
                            contact.setInternalId(phone_id + ":" + contactBookId);
                            contact.setPhone(validePhone(phoneNumber));
                            // Numbers starting with * and the user's own number are skipped.
                            if (contact.getPhone() != null && !contact.getPhone().startsWith("*") && !contact.getPhone().equals(current_phone)) {
                                if (contact.getPhone() != null) {
                                    String phone;
                                    phone = contact.getPhone();
                                    // A leading 8 becomes +7, so 89991234567 and +79991234567 from
                                    // different contacts map to the same key, +79991234567.
                                    if(phone.startsWith("8")){
                                        phone = PREFIX + phone.substring(1);
                                        contact.setPhone(phone);
                                    }
                                    contactsList.put(contact.getPhone(), contact);
                                    russianContacts.put(contact.getPhone(), contact);
                                } else {
                                    contactsList.put(contact.getPhone(), contact);
                                }

                            }
                            Log.d(LOG_TAG,  phoneNumber);
                        }
                        phoneCur.close();
                    }
                }
            }
            // A non-empty result deletes local contacts missing from the list, uploads, and then
            // posts SaveProfileEvent(true) whatever the upload outcome; sendContactList reports
            // that outcome with its own events.
            if (!contactsList.isEmpty()) {
                List<Profile> contacts = new ArrayList<Profile>(contactsList.values());
                VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(false).getDbHandler().deleteNotExistContact(contacts);
                if (!russianContacts.isEmpty()) {
                    List<Profile> rContacts = new ArrayList<Profile>(russianContacts.values());
                    sendContactList(rContacts);
                }
                EventBus.getDefault().postSticky(new Events.SaveProfileEvent(true));
            } else {
                // Empty result: every local contact and the user's and contacts' options are
                // removed, and an empty list is still uploaded before a failed save is reported.
                long current_id = VideApplication.getInstance().getPreferenceHelper().restoreUserId();
                VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(false).getDbHandler().deleteNotExistContact(null);
                VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(false).getDbHandler().deleteUsersOptions(current_id);
                VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(false).getDbHandler().deleteContactOptions();
                sendContactList(new ArrayList<Profile>());
                EventBus.getDefault().postSticky(new Events.SaveProfileEvent(false));
            }
        }else{
            // The same clearing as the empty case, taken when the query returns no cursor or no
            // rows.
            long current_id = VideApplication.getInstance().getPreferenceHelper().restoreUserId();
            VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(false).getDbHandler().deleteNotExistContact(null);
            VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(false).getDbHandler().deleteUsersOptions(current_id);
            VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(false).getDbHandler().deleteContactOptions();
            sendContactList(new ArrayList<Profile>());
            EventBus.getDefault().postSticky(new Events.SaveProfileEvent(false));
        }
        // The data cursor is closed once here, after both branches.
        if (cursor!=null&& !cursor.isClosed()){
            cursor.close();
        }
        // Closes the connection opened by the deletes and by sendContactList.
        VideApplication.getInstance().getDatabaseManager().closeDatabaseConnection();
        long time2 = System.currentTimeMillis() - time;
        Log.i("CONTACTS_SCAN", "GET CONTACTS PHONE BOOK FINISH => "+String.valueOf(time2)+"ms");
    }

    /**
     * Uploads a list and stores the reply. The hash goes to preferences, and the restored user
     * with its database options is appended to the returned profiles. All of them are written to
     * the database, and a sticky GetUsersCursorEvent carries a fresh cursor. Unlike
     * SendContactListJob, any Retrofit failure, 304 or not, still posts a cursor over the current
     * local profiles.
     */
    public void sendContactList(List<? extends Profile> mContactList) {
        try{
            ContactList sentContactList = mRestClient.setCurrentUserContacts(mContactList);

            VideApplication.getInstance().getPreferenceHelper().storeHashContacts(sentContactList.getHash());
            List<Profile> profiles = sentContactList.getProfiles();
            User user = VideApplication.getInstance().getPreferenceHelper().restoreUser();
            user.addOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler().getUserOptionList(user));
            profiles.add(user);
            if(profiles.size()!=0) {
                VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(false).getDbHandler().insertOrUpdateProfile(profiles);
                Cursor usersCursor = VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(true).getDbHandler().getProfileList(null);
                EventBus.getDefault().postSticky(new Events.GetUsersCursorEvent(usersCursor, null, true));
            }else {
                EventBus.getDefault().postSticky(new Events.SaveProfileEvent(false));
            }
            VideApplication.getInstance().getDatabaseManager().closeDatabaseConnection();
        } catch (RetrofitError error) {
            if((error.getResponse()!=null)&&(error.getResponse().getStatus()==304)){
                Log.i(LOG_TAG, "Contacts not modified");
            }
            Cursor usersCursor = VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(true).getDbHandler().getProfileList(null);
            EventBus.getDefault().postSticky(new Events.GetUsersCursorEvent(usersCursor, null, true));
        }
    }


    /**
     * Builds a map from contact id to Contact by reading name rows and phone rows in one query.
     * All rows of a contact merge into one entry, and when a contact has several phones, the last
     * phone row read sets its phone.
     */
    private HashMap<Long, Contact> getContactsInfo() {
        HashMap<Long, Contact> mHash = new HashMap<Long, Contact>();

        String selected = ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?";
        String[] selectedArgs = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        Cursor cursor = VideApplication.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selected, selectedArgs, null);

        if (cursor != null){
            while (cursor.moveToNext()){
                Contact contact = mHash.get(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                if (contact==null){
                    contact = new Contact();
                }
                // Set on every row, so a Contact created just above always carries its id.
                contact.setContactBookId(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                String mime = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                switch (mime){
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        contact.setFirstName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                        contact.setLastName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                        mHash.put(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)), contact);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // stripSeparators drops characters that are not dialable, such as spaces,
                        // dashes and brackets.
                        contact.setPhone(PhoneNumberUtils.stripSeparators(phoneNumber));
                        // Phone.CONTACT_ID names the same column as Data.CONTACT_ID, so both
                        // branches key the map by contact id.
                        mHash.put(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)), contact);
                        break;
                }
            }
            cursor.close();
        }
        return mHash;
    }


    @Override
    protected void onCancel() {
        // With rerun refused, any exception from onRun leads here, and listeners receive
        // SaveProfileEvent(false).
        EventBus.getDefault().postSticky(new Events.SaveProfileEvent(false));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
