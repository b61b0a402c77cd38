/*
 * Shows the main contact list and opens DetailsActivity for whatever profile is tapped, on top of
 * the list from ContactListBaseFragment. The add and conch callbacks open the skill options screen
 * ("set_options" with "SKILL"), while tapping the row opens "details_contact". Each callback loads
 * the profile's options from the database first and wraps the profile with Parcels for the intent.
 * Search text arrives as a SearchContactsEvent over EventBus and goes to searchContacts when the
 * event succeeds.
 */
package com.cynovel.videapp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.ui.activity.DetailsActivity;
import com.cynovel.videapp.ui.activity.MainActivity;
import com.cynovel.videapp.view.adapter.ContactSectionCursorAdapter;
import com.cynovel.videapp.view.adapter.viewholder.ContactViewHolder;

import org.parceler.Parcels;

public class MainContactListFragment extends ContactListBaseFragment {
    private static final String LOG_TAG = MainContactListFragment.class.getSimpleName();

    public static final String VIBER = "VIBER";
    public static final String WHATSAPP = "WHATSAPP";
    public static final String SMS = "sms";
    public static final String FACEBOOK = "facebook";
    public static final String WHATSAPP_INVITE = "WHATSAPP_INVITE";
    public static final String VIBER_INVITE = "VIBER_INVITE";
    public static final String EMAIL = "email";
    public static final String TWITTER = "twitter";
    public static final String SOCIAL_NETWORK_TAG = "SOCIAL_NETWORK_TAG";

    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    public static MainContactListFragment newInstance() {
        return new MainContactListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public ContactSectionCursorAdapter.onContactClickListener setItemListener() {
        // Every callback passes the isClick gate from the base class and clears it, so repeated
        // taps are dropped while it stays false. The search in MainActivity is cleared even when
        // the profile is null.
        return new ContactSectionCursorAdapter.onContactClickListener() {

            @Override
            public void onClickAdd(Profile profile) {
                if (isClick) {
                    isClick = false;

                    if (profile != null) {
                        // Hides the keyboard for this fragment's view before leaving for
                        // DetailsActivity.
                        hideKeyboard(getView());

                        Intent intentDetails = new Intent(getActivity(), DetailsActivity.class);
                        if (profile instanceof Contact) {
                            // Options are loaded only for a Contact; other profiles go out with
                            // the options they carry.
                            profile.setOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler()
                                    .getContactOptionList((Contact) profile));
                        }

                        // The options are set before wrapping, so they travel inside the parcel to
                        // DetailsActivity.
                        intentDetails.putExtra("user_sent", Parcels.wrap(profile));
                        intentDetails.putExtra("option_type", "SKILL");
                        intentDetails.putExtra("fragment_show", "set_options");
                        getActivity().startActivity(intentDetails);
                    }

                    MainActivity.clearSearch();
                }
            }

            @Override
            public void onClickConch(User profile) {
                if (isClick) {
                    isClick = false;

                    if (profile != null) {
                        hideKeyboard(getView());

                        Intent intentDetails = new Intent(getActivity(), DetailsActivity.class);
                        // A User always gets its options reloaded from the database before it is
                        // wrapped.
                        profile.setOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler()
                                .getUserOptionList(profile));

                        intentDetails.putExtra("user_sent", Parcels.wrap(profile));
                        intentDetails.putExtra("option_type", "SKILL");
                        intentDetails.putExtra("fragment_show", "set_options");
                        getActivity().startActivity(intentDetails);
                    }

                    MainActivity.clearSearch();
                }
            }

            @Override
            public void onClickItem(Profile profile, ContactViewHolder itemView, Integer position) {
                if (isClick) {
                    isClick = false;

                    if (profile != null) {
                        hideKeyboard(getView());
                        Intent intentDetails = new Intent(getActivity(), DetailsActivity.class);

                        // User is checked before Contact; a profile of neither type is sent with
                        // its current options.
                        if (profile instanceof User) {
                            profile.setOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler()
                                    .getUserOptionList((User) profile));
                        } else if (profile instanceof Contact) {
                            profile.setOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler()
                                    .getContactOptionList((Contact) profile));
                        }

                        intentDetails.putExtra("user_sent", Parcels.wrap(profile));
                        // Unlike the other two callbacks, no "option_type" extra is sent with
                        // "details_contact", and the activity is started through the fragment.
                        intentDetails.putExtra("fragment_show", "details_contact");
                        startActivity(intentDetails);
                    }

                    // Runs after the start call, and also when the profile was null.
                    MainActivity.clearSearch();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    public void onEventMainThread(Events.OnContactClickEvent event) {
        // todo если нам потребуется действие при клике из этого фрагмента
    }

    public void onEventMainThread(Events.SearchContactsEvent event) {
        // Failed events are ignored and leave the current list as it is; these handlers only fire
        // while the fragment is registered with EventBus.
        if (event.isSuccess()) {
            searchContacts(event.getResult());
        }
    }
}
