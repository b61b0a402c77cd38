/*
 * Intro screens of the first login, one each for "SKILL", "DISCOUNT" and the "contact" type. The
 * type from the arguments picks the title, the description, the image and which breadcrumb stub is
 * inflated. The button opens the login contact list for the contact type and the option selection
 * for the others, passing the profile along. A key listener on the root view turns Back into moves
 * between these screens.
 */
package com.cynovel.videapp.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.model.Profile;

import org.parceler.Parcels;

public class DummyScreenLoginFragment extends BaseFragment {

    private static final String LOG_TAG = DummyScreenLoginFragment.class.getSimpleName();
    /**
     * Compared with "SKILL", "DISCOUNT" and CONTACT in onCreateView and in the Back handler; any
     * other value keeps the layout's default title and image.
     */
    private String mOptionType;
    private Profile mProfile;

    public static final String CONTACT = "contact";

    /**
     * Stores no "user" entry, so there is no profile to pass on.
     */
    public static DummyScreenLoginFragment newInstance(String type) {

        Bundle args = new Bundle();
        args.putString("type", type);

        DummyScreenLoginFragment fragment = new DummyScreenLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static DummyScreenLoginFragment newInstance(String type, Profile profile) {

        Bundle args = new Bundle();
        args.putString("type", type);
        args.putParcelable("user", Parcels.wrap(profile));

        DummyScreenLoginFragment fragment = new DummyScreenLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the type and profile across configuration changes; the view is still rebuilt.
        setRetainInstance(true);

        mOptionType = getArguments().getString("type");
        mProfile = Parcels.unwrap(getArguments().getParcelable("user"));

        if (mOptionType == null) {
            Log.i(LOG_TAG, "Option's type isn't correct. Type = null");

        } else if (mOptionType.equals("SKILL") || mOptionType.equals("DISCOUNT")) {

        } else {
            Log.i(LOG_TAG, "Option's type isn't correct. Type = null");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (getView() != null) {
            // The root view must be focusable and focused to receive key events, otherwise the
            // Back listener below never fires.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            // Back steps through the intro screens: DISCOUNT -> SKILL -> finish, anything else -> DISCOUNT
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;
                    // Only ACTION_DOWN is handled so one press acts once; returning true consumes
                    // Back so the default back behaviour does not also run.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mOptionType.equals("SKILL")) {
                            getActivity().finish();
                            Log.i(LOG_TAG, "Back pressed");
                        } else if(mOptionType.equals("DISCOUNT")) {
                            showFragment(DummyScreenLoginFragment.newInstance("SKILL", mProfile));
                            Log.i(LOG_TAG, "Back pressed2");
                        } else {
                            showFragment(DummyScreenLoginFragment.newInstance("DISCOUNT", mProfile));
                            Log.i(LOG_TAG, "Back pressed3");
                        }
                        result = true;
                    }
                    return result;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_dummy_screen, container, false);

        View btn = rootView.findViewById(R.id.tellImageButton);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The contact screen opens the contact list and does not pass mProfile.
                if(mOptionType.equals(CONTACT))
                    showFragment(LoginContactListFragment.newInstance());
                else
                    showFragment(SelectOptionListFragment.newInstance(mOptionType, mProfile, true, true));
            }
        });

        TextView titleTextView = (TextView) rootView.findViewById(R.id.title);
        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.description);

        ImageView image = (ImageView) rootView.findViewById(R.id.image);

        SpannableString likeStr = new SpannableString(getActivity().getString(R.string.label_first_login_fragment_like));
        StyleSpan regularSpan = new StyleSpan(Typeface.NORMAL);
        new StyleSpan(Typeface.ITALIC);
        // The span runs from 0 to the string's length, covering all of it in normal style.
        likeStr.setSpan(regularSpan, 0, likeStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Each type inflates its own breadcrumb stub; a ViewStub can be inflated once, which holds
        // here because the root view is freshly inflated on every call.
        if (mOptionType.equals("SKILL")) {
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.stub_bread1);
            stub.inflate();
            titleTextView.setText(R.string.label_first_login_fragment_skills);
            descriptionTextView.setText(R.string.label_first_login_fragment_skills_descr);
            image.setImageResource(R.drawable.vide_about);
        } else if(mOptionType.equals("DISCOUNT")) {
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.stub_bread2);
            stub.inflate();
            titleTextView.setText(R.string.label_first_login_fragment_discounts);
            descriptionTextView.setText(R.string.label_first_login_fragment_discounts_descr);
            image.setImageResource(R.drawable.lifebuoy);
            
        } else if (mOptionType.equals(CONTACT)) {
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.stub_bread3);
            stub.inflate();
            titleTextView.setText(R.string.label_welcome_contact_title);
            descriptionTextView.setText(R.string.label_welcome_contact_descr);
            image.setImageResource(R.drawable.icon_steps_search);
        }
        return rootView;
    }

}
