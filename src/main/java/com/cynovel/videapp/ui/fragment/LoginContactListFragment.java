/*
 * Shows the contact list during sign-in, adding a search toolbar and a done item to the list built
 * by ContactListBaseFragment. Search is debounced. Every edit cancels the pending search, and once
 * the text is empty or long enough a new one is posted half a second later, which reads the field
 * when it runs. Each of the three click callbacks passes the shared isClick gate, loads the
 * profile's options from the database and opens SelectOptionListFragment for skills. The done item
 * marks the user as logged in and closes the activity.
 */
package com.cynovel.videapp.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;

import com.cynovel.videapp.CommonDeff;
import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.view.adapter.ContactSectionCursorAdapter;
import com.cynovel.videapp.view.adapter.viewholder.ContactViewHolder;

public class LoginContactListFragment extends ContactListBaseFragment {

    private static final String LOG_TAG = LoginContactListFragment.class.getSimpleName();

    protected Toolbar mToolbar;
    protected EditText mSearchEdit;
    /**
     * Holds the pending search; posting and removing the same Runnable instance is what lets a
     * newer edit cancel an older search.
     */
    private Handler mSearchHandler;
    private Runnable mSearchQuery;

    public static LoginContactListFragment newInstance() {
        return new LoginContactListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Created in onCreate, so the search runs on the main thread and may touch mSearchEdit.
        mSearchHandler = new Handler();
        mSearchQuery = new Runnable() {
            @Override
            public void run() {
                // The text is read when the delay ends, not when it was scheduled, so the search
                // uses the latest input, passed through Utils.deleteSpace.
                searchContacts(Utils.deleteSpace(mSearchEdit.getText().toString()));
            }
        };
    }

    /**
     * All three callbacks clear isClick before acting, so further taps are ignored while it stays
     * false; a null profile still uses up the tap but opens nothing.
     */
    @Override
    public ContactSectionCursorAdapter.onContactClickListener setItemListener() {
        return new ContactSectionCursorAdapter.onContactClickListener() {

            @Override
            public void onClickAdd(Profile profile) {
                if (isClick) {
                    isClick = false;

                    if (profile != null) {
                        // Only a Contact gets options loaded here; any other Profile keeps the
                        // options it already holds.
                        if (profile instanceof Contact) {
                            profile.setOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler()
                                    .getContactOptionList((Contact) profile));
                        }

                        showFragment(SelectOptionListFragment.newInstance("SKILL", profile, getString(R.string.label_skills_contact)));
                    }
                }
            }

            @Override
            public void onClickConch(User profile) {
                if (isClick) {
                    isClick = false;

                    if (profile != null) {
                        profile.setOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler()
                                .getUserOptionList(profile));
                        showFragment(SelectOptionListFragment.newInstance("SKILL", profile, getString(R.string.label_skills_contact)));
                    }
                }
            }

            @Override
            public void onClickItem(Profile profile, ContactViewHolder itemView, Integer position) {
                if (isClick) {
                    isClick = false;

                    if (profile != null) {
                        // User is tested before Contact, and a profile that is neither is opened
                        // with its current options.
                        if (profile instanceof User) {
                            profile.setOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler()
                                    .getUserOptionList((User) profile));
                        } else if (profile instanceof Contact) {
                            profile.setOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler()
                                    .getContactOptionList((Contact) profile));
                        }

                        showFragment(SelectOptionListFragment.newInstance("SKILL", profile, getString(R.string.label_skills_contact)));
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The base view holds a toolbar stub. Inflating it replaces the stub, and a ViewStub can
        // be inflated only once, so this must run once per view.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.stub_toolbar);
        View toolbarLayout = stub.inflate();

        mToolbar = (Toolbar) toolbarLayout.findViewById(R.id.toolbar_contacts);

        if (mToolbar != null) {
            mToolbar.setTitle(R.string.label_contacts);

            ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);

            // Removes the up arrow and its listener, so this screen shows no back arrow in its
            // toolbar.
            setToolBarIcon(false);
        }

        mSearchEdit = (EditText) toolbarLayout.findViewById(R.id.searchOptionsEdit);
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cancelling in every watcher step keeps at most one search pending.
                mSearchHandler.removeCallbacks(mSearchQuery);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSearchHandler.removeCallbacks(mSearchQuery);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // search on empty text or once the minimal length is reached
                if ((s.length() <= 0 || s.length() >= CommonDeff.SEARCH_LEN.intValue()) &&
                        ((s.length() == 0 || s.length() >= CommonDeff.SEARCH_LEN.intValue()))) {
                    // Lengths from one up to SEARCH_LEN minus one schedule nothing, so a search
                    // pending from an earlier length is simply dropped. A search runs only after
                    // 500 ms without further edits, and clearing the field schedules one with an
                    // empty string.
                    mSearchHandler.postDelayed(mSearchQuery, 500);
                }
            }
        });
        mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Losing focus also closes the keyboard.
                    hideKeyboard(v);
                }
            }
        });

        // Starts with the keyboard hidden and focus taken off the search field so it does not open
        // on its own; the toolbar layout requests focus last.
        hideKeyboard(mSearchEdit);
        mSearchEdit.clearFocus();
        mContactsListView.requestFocus();
        toolbarLayout.requestFocus();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contacts, menu);
    }

    /**
     * With true it only sets the up arrow and attaches no click listener; with false it removes
     * both.
     */
    protected void setToolBarIcon(boolean visible) {
        if (mToolbar != null) {
            if (visible) {
                mToolbar.setNavigationIcon(R.drawable.ic_ab_up_compat);
            } else {
                mToolbar.setNavigationIcon(null);
                mToolbar.setNavigationOnClickListener(null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_done:
                // The logged-in flag is saved before finish, so it is stored as the activity
                // closes.
                VideApplication.getInstance().getPreferenceHelper().setUserLoggedIn();
                getActivity().finish();

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
