/*
 * Lets the user enter a phone number and a first and last name, writes them as a new contact in
 * the device phone book through a ContactsContract batch, and mirrors them on mEmptyContact, which
 * goes to ConnectionManager to create or edit the contact on the app side. Once mContactBookId
 * holds the new raw contact id, the done action edits that phone-book entry instead of adding
 * another, and toolbar back navigation deletes it again. Results come back as sticky EventBus
 * events while the fragment is started: a successful AddContact opens the skill selection screen,
 * and a successful EditContact closes this one. The done action saves only after validator passes,
 * and validator stops at the first failing check with a dialog.
 */
package com.cynovel.videapp.ui.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.view.TextDrawable;
import com.cynovel.videapp.view.adapter.AddContactListAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class AddContactFragment extends BaseFragment {

    /**
     * Drawn as a text prefix inside the phone field; its length also sets the padding between that
     * prefix and the typed number.
     */
    public static final String PHONE_PATTERN = "";
    public static final String EMPTY_SPACE = " ";
    public static final String LOG_TAG = AddContactFragment.class.getSimpleName();

    private EditText mInputPhone;
    private EditText mFirstNameEdit;
    private EditText mLastNameEdit;
    /**
     * Shows the options stored on mEmptyContact; it is filled only by the failed-AddContact branch
     * of the event handler.
     */
    AddContactListAdapter mAdapter;
    /**
     * Raw contact id of the entry this screen wrote to the device phone book. Null means nothing
     * has been written yet, which makes saving insert a new entry; non-null makes saving update
     * that entry and makes toolbar back delete it.
     */
    Integer mContactBookId;
    private ListView mSelectList;
    /**
     * App-side copy of the contact being built; its contact id is set only once the AddContact
     * event reports success.
     */
    Contact mEmptyContact = new Contact();

    public static AddContactFragment newInstance() {

        return new AddContactFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes keeps mContactBookId and
        // mEmptyContact, so a rotation does not lead to a second phone-book insert.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_contact, container, false);
        // Asks the window to show the soft keyboard as soon as it gets focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_add_contact);
        ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.label_add_contact_title));
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_compat);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the fragment's own onBackPressed, so the phone-book entry created
                // here is removed before leaving.
                onBackPressed();
            }
        });
        mInputPhone = (EditText) rootView.findViewById(R.id.add_phone);
        TextDrawable codeText = new TextDrawable(mInputPhone.getContext());
        codeText.setText(PHONE_PATTERN);
        codeText.setTextColor(Color.WHITE);
        mInputPhone.setCompoundDrawablesWithIntrinsicBounds(codeText, null, null, null);
        // Five pixels of padding per prefix character.
        mInputPhone.setCompoundDrawablePadding(PHONE_PATTERN.length() * 5);
        mInputPhone.requestFocus();
        mFirstNameEdit = (EditText) rootView.findViewById(R.id.first_name_edit);
        mLastNameEdit = (EditText) rootView.findViewById(R.id.last_name_edit);
        Button addSkillButton = (Button) rootView.findViewById(R.id.add_skill_button);
        addSkillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes straight to addContactToPhoneBook. Once the entry exists, that call sends
                // the app-side create again or opens the skill list instead of inserting a second
                // time.
                addContactToPhoneBook(getPhoneNumber(), mFirstNameEdit.getText().toString().trim(), mLastNameEdit.getText().toString().trim());
            }
        });
        mAdapter = new AddContactListAdapter(getActivity());
        mSelectList = (ListView) rootView.findViewById(R.id.skill_select);
        mSelectList.setAdapter(mAdapter);
        return rootView;
    }

    private boolean isCorrectPhone() {
        return true;
    }

    /**
     * Only the first name is required; the last name may stay empty.
     */
    public boolean isEmptyNames() {
        return TextUtils.isEmpty(mFirstNameEdit.getText().toString().trim());
    }

    private String getPhoneNumber() {
        String rawPhoneNumber = mInputPhone.getText().toString();
        // stripSeparators drops formatting characters, so an input such as "12 34-56" becomes
        // "123456". Every comparison and save here uses this stripped form.
        String phone = PhoneNumberUtils.stripSeparators(rawPhoneNumber);
        Log.d("LOG_TAG", "getPhoneNumber() phone = " + phone);
        return phone;
    }

    @Override
    public void onStart() {
        super.onStart();
        showKeyboard(mInputPhone);
        // Sticky registration delivers any AddContact or EditContact result posted while the
        // fragment was stopped; the handlers remove the event so it is not delivered again.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregisters before the fragment stops, so no event handler runs against a stopped view.
        EventBus.getDefault().unregister(this);
        hideKeyboard(getView());
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // Saves only after validator passes. Returning true after a failed phone-book
                // write consumes the click and keeps the screen open.
                if (validator()) {
                    if (mContactBookId != null) {
                        if (!editContact(mContactBookId, getPhoneNumber(), mFirstNameEdit.getText().toString().trim(), mLastNameEdit.getText().toString().trim())) {
                            return true;
                        }
                    } else if (!addContactToPhoneBook(getPhoneNumber(), mFirstNameEdit.getText().toString().trim(), mLastNameEdit.getText().toString().trim())) {
                        return true;
                    }
                    // If the inputs equal what mEmptyContact already holds, nothing is sent and
                    // the screen closes. Otherwise the new values are copied onto it and sent as
                    // an edit; a successful EditContact event then closes the screen.
                    if (mEmptyContact.getFirstName().equals(mFirstNameEdit.getText().toString().trim()) &&
                            mEmptyContact.getLastName().equals(mLastNameEdit.getText().toString().trim()) &&
                            mEmptyContact.getPhone().equals(getPhoneNumber())) {
                        getActivity().onBackPressed();
                    } else {
                        mEmptyContact.setFirstName(mFirstNameEdit.getText().toString().trim());
                        mEmptyContact.setLastName(mLastNameEdit.getText().toString().trim());
                        mEmptyContact.setPhone(getPhoneNumber());
                        ConnectionManager.getInstance().editContact(mEmptyContact);
                    }
                    // Runs after either branch, once the phone book has been written.
                    DbManager.getInstance().getContactFromPhone();
                } else {
                    // Returning false leaves the menu event unhandled, and the screen stays open
                    // with the validator dialog showing.
                    return false;
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onBackPressed() {
        // An entry that was written but never confirmed through the done action is removed from
        // the phone book on leaving.
        if (mContactBookId != null) {
            deleteContact(mContactBookId);
        }
        getActivity().onBackPressed();
    }

    public Boolean validator() {
        // The user's own phone number, as saved in preferences; it may not be added as a contact.
        String currentPhone = VideApplication.getInstance().getPreferenceHelper().restorePhone();
        // Checks run in a fixed order: phone format, own number, empty first name, number already
        // stored. Only the first failure is shown. Each dialog cannot be cancelled, and its OK
        // button moves focus back to a field.
        if (!isCorrectPhone()) {
            new MaterialDialog.Builder(getActivity())
                    .autoDismiss(true)
                    .contentColor(Color.BLACK)
                    .title(R.string.title_error)
                    .content(R.string.content_incorrect_phone)
                    .positiveText(R.string.btn_ok)
                    .positiveColorRes(R.color.button_dialog_color)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            mInputPhone.requestFocus();
                        }
                    }).show();
            return false;
        } else if (getPhoneNumber().equals(currentPhone)) {
            new MaterialDialog.Builder(getActivity())
                    .autoDismiss(true)
                    .contentColor(Color.BLACK)
                    .title(R.string.title_error)
                    .content(R.string.currentPhoneError)
                    .positiveText(R.string.btn_ok)
                    .positiveColorRes(R.color.button_dialog_color)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            mInputPhone.requestFocus();
                        }
                    }).show();
            return false;
        } else if (isEmptyNames()) {
            new MaterialDialog.Builder(getActivity())
                    .contentColor(Color.BLACK)
                    .autoDismiss(true)
                    .title(R.string.title_error)
                    .content(R.string.content_empty_name)
                    .positiveText(R.string.btn_ok)
                    .positiveColorRes(R.color.button_dialog_color)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            mFirstNameEdit.requestFocus();
                        }
                    }).show();
            return false;
        } else if (isSetPhone(getPhoneNumber())) {
            new MaterialDialog.Builder(getActivity())
                    .contentColor(Color.BLACK)
                    .autoDismiss(true)
                    .title(R.string.title_error)
                    .content(R.string.phone_exist)
                    .positiveText(R.string.btn_ok)
                    .positiveColorRes(R.color.button_dialog_color)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            mFirstNameEdit.requestFocus();
                        }
                    }).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Asks the local app database whether this stripped number is already stored.
     */
    private Boolean isSetPhone(String phone) {
        return VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(true).getDbHandler().isSetPhone(phone);
    }

    protected void deleteContact(int contactId) {
        if (mContactBookId != null) {
            String selected = ContactsContract.Data.RAW_CONTACT_ID + "=?";
            String[] phoneArgs = new String[]{String.valueOf(contactId)};
            ContentResolver contentResolver = getActivity().getContentResolver();
            Cursor cur;
            // Reads every Data row of the raw contact. Each row carries the lookup key of its
            // aggregate contact, and deleting through the lookup URI removes that whole aggregate
            // contact.
            cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, selected, phoneArgs, null);
            while (cur.moveToNext()) {
                String lookupKey = cur.getString(cur.getColumnIndex("lookup"));
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                contentResolver.delete(uri, null, null);
            }
            // The cursor is closed only after all deletes have been issued.
            cur.close();
        }
    }

    public boolean addContactToPhoneBook(String phoneNumber, String firstName, String lastName) {
        // The entry already exists. If the app-side create has not produced a contact id yet, it
        // is requested again; otherwise the skill list opens directly.
        if (mContactBookId != null) {
            if (mEmptyContact.getContactId() == null) {
                ConnectionManager.getInstance().createEmptyContact(mEmptyContact);
            } else {
                showFragment(SelectOptionListFragment.newInstance("SKILL", mEmptyContact,
                        getActivity().getResources().getString(R.string.label_skills_contact)));
            }
        } else {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // Index of the raw-contact insert within the batch. It is 0 because the list is still
            // empty, and the later inserts refer back to it.
            int rawContactID = ops.size();
            // A null account type and name create a local contact that is not tied to any sync
            // account.
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build());
            String displayName;
            if (TextUtils.isEmpty(lastName)) {
                displayName = firstName;
            } else {
                displayName = firstName + EMPTY_SPACE + lastName;
            }
            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.GIVEN_NAME, firstName)
                    .withValue(StructuredName.FAMILY_NAME, TextUtils.isEmpty(lastName) ? null : lastName)
                    .withValue(StructuredName.DISPLAY_NAME, displayName)
                    .build());

            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phoneNumber)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .build());
            try {
                // The first result is the inserted raw contact, and the last segment of its URI is
                // its id. For example, a URI ending in "/42" sets mContactBookId to 42.
                mContactBookId = Integer.parseInt(getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
                mEmptyContact.setPhone(phoneNumber);
                mEmptyContact.setFirstName(firstName);
                // The last name is copied only when present, so any earlier value is kept when the
                // field is empty.
                if (!TextUtils.isEmpty(lastName)) {
                    mEmptyContact.setLastName(lastName);
                }
                mEmptyContact.setContactBookId(mContactBookId.longValue());
                ConnectionManager.getInstance().createEmptyContact(mEmptyContact);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
                Utils.showToast(getString(R.string.unknownError));
            }
        }
        // True when an entry exists, whether it was written now or earlier.
        return mContactBookId != null;
    }

    private boolean editContact(int contactBookId, String phone, String firstName, String lastName) {
        String displayName;
        if (TextUtils.isEmpty(lastName)) {
            displayName = firstName;
        } else {
            displayName = firstName + " " + lastName;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Each update selects its Data row by raw contact id plus MIME type, so the phone number
        // and the name change only on their own rows of this entry.
        String selected = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=? ";
        String[] phoneArgs = new String[]{String.valueOf(contactBookId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(selected,
                phoneArgs).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone).build());
        selected = ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=? ";
        phoneArgs = new String[]{String.valueOf(contactBookId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        // Only DISPLAY_NAME is written on the name row; the given and family name columns keep the
        // values from the insert.
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(selected,
                phoneArgs).withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName).build());
        try {
            // Both updates go in one batch; any failure shows a toast and returns false, which
            // keeps the screen open.
            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            Utils.showToast(getString(R.string.unknownError));
            return false;
        }
    }

    public void onEventMainThread(Events.AddContact event) {
        // On success the server's contact id is stored, so later taps on the add button open the
        // skill list instead of creating the contact again.
        if (event.isSuccess() && event.getResult() != null) {
            hideGlobalProgress();
            mEmptyContact.setContactId(event.getResult().getContactId());
            showFragment(SelectOptionListFragment.newInstance("SKILL", mEmptyContact,
                    getActivity().getResources().getString(R.string.label_skills_contact), false, true));
        } else if (!event.isSuccess() && event.getResult() != null &&
                mEmptyContact != null && mEmptyContact.getContactId() != null) {
            mEmptyContact.setOptions(event.getResult().getOptions());
            mAdapter.clear();
            mAdapter.addAll(mEmptyContact.getOptions());
            mAdapter.notifyDataSetChanged();
        }
        // Removed in every case, so the next sticky registration does not deliver this result
        // again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEventMainThread(Events.EditContact event) {
        if (event.isSuccess() && event.getResult() != null) {
            // A successful edit closes the screen without deleting the phone-book entry, unlike
            // toolbar back.
            getActivity().onBackPressed();
        }
        EventBus.getDefault().removeStickyEvent(event);
    }
}
