/*
 * Asks for a phone number, checks with the server whether it is already registered and then moves
 * on to SecondAuthFragment. The Enter key and the next button both go through inputPhoneEnter,
 * which saves the raw text in mPhone, strips separators and calls checkUserExists only for a
 * well-formed SMS address. The answer comes back as a CheckUserExistsEvent through EventBus, which
 * the fragment listens to from onStart to onStop, and singleCheck lets just the first event after
 * each submit through. Depending on the answer the fragment goes straight on, asks in a dialog
 * first, or registers a new user.
 */
package com.cynovel.videapp.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.ui.activity.DetailsActivity;

import de.greenrobot.event.EventBus;

public class FirstAuthFragment extends AuthorizationBaseFragment {

    public static final int PHONE_LENGTH = 15;
    public static final String WHITE_SPACE = " ";

    private EditText mInputPhone;
    private String mPhone;
    /**
     * Set true on each submit and cleared by the first result event handled, so a later or
     * repeated CheckUserExistsEvent is ignored.
     */
    private Boolean singleCheck;

    public static FirstAuthFragment newInstance(boolean isLogout) {

        Bundle args = new Bundle();
        args.putBoolean("logout", isLogout);

        FirstAuthFragment fragment = new FirstAuthFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps mPhone and singleCheck through a configuration change, so a
        // result arriving after rotation is still matched to the submitted number.
        setRetainInstance(true);

        VideApplication.getInstance().screenTracker("signin");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_first_auth, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.secondLoginScreenToolbar);
        toolbar.setTitle(getActivity().getString(R.string.label_registation_toolbar));

        ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
        mInputPhone = (EditText) rootView.findViewById(R.id.enterPhoneEdit);

        mInputPhone.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    inputPhoneEnter();
                }
                // Returning false lets the EditText still handle the Enter key itself.
                return false;
            }
        });

        // показываем клавиатуру при старте
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Button nextButton = (Button) rootView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputPhoneEnter();
            }
        });

        // The agreement link opens DetailsActivity and picks its screen with the "fragment_show"
        // extra.
        rootView.findViewById(R.id.agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra("fragment_show", "AGREEMENT");
                startActivity(intent);
            }
        });

        return rootView;
    }

    private void inputPhoneEnter() {
        singleCheck = true;
        mPhone = mInputPhone.getText().toString();
        mPhone = mInputPhone.getText().toString();
        // stripSeparators keeps only dialable characters, so "+7 912 345-67-89" becomes
        // "+79123456789". That stripped form goes to the server, while mPhone keeps the typed form
        // for the next screen. A number that is not well formed sends nothing and shows no
        // message, but the keyboard is still hidden.
        String phone = getPhoneNumber(mPhone);
        if (phone != null && PhoneNumberUtils.isWellFormedSmsAddress(phone)) {
            ConnectionManager.getInstance().checkUserExists(phone);
        }
        hideKeyboard(mInputPhone);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means a result that arrives while the
        // fragment is stopped is not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is shown on each resume and hidden on each pause, matching the soft input
        // mode set in onCreateView.
        showKeyboard(mInputPhone);
    }

    @Override
    public void onPause() {
        hideKeyboard(mInputPhone);
        super.onPause();
    }

    public void onEventMainThread(final Events.CheckUserExistsEvent event) {
        if (singleCheck) {
            singleCheck = false;
            String title;
            String content;

            // Only a successful check looks at its content; an unsuccessful one goes straight to
            // registration.
            if (event.isSuccess()) {
                switch (event.getContent()) {
                    case Constants.USER_ALREADY_ACTIVATED: {
                        Boolean isFirstEnter = registryNewUser(event.getResult());
                        // This path and the dialog's positive button pass true as the last
                        // argument; the unsuccessful branch passes false, with a first-enter flag
                        // of true.
                        showFragment(SecondAuthFragment.newInstance(mPhone, isFirstEnter, true));
                        return;
                    }
                    case Constants.ANOTHER_DEVICE_ALREADY_ACTIVATED:
                        title = getResources().getString(R.string.title_dialog_user_already_activated_another);
                        content = getResources().getString(R.string.content_dialog_user_already_activated_another);
                        break;
                    // Any other content gets a generic error dialog, yet its positive button still
                    // proceeds exactly like the activated case.
                    default:
                        title = "Error!";
                        content = "Error!";
                        break;
                }
                // The dialog cannot be cancelled, so the user must pick a button; the negative one
                // only dismisses it, leaving the user here to submit again.
                new MaterialDialog.Builder(getActivity())
                        .title(title)
                        .content(content)
                        .contentColor(Color.BLACK)
                        .positiveColorRes(R.color.button_dialog_color)
                        .negativeColorRes(R.color.button_dialog_color)
                        .cancelable(false)
                        .positiveText(R.string.agree_button_dialog_user_already_activated)
                        .negativeText(R.string.disagree_button_dialog_user_already_activated)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                Boolean isFirstEnter = registryNewUser(event.getResult());
                                showFragment(SecondAuthFragment.newInstance(mPhone, isFirstEnter, true));
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }
                        })
                        .show();
            } else {
                // The registration uses the result carried by the event, not mPhone.
                ConnectionManager.getInstance().registerNewUser(event.getResult());
                showFragment(SecondAuthFragment.newInstance(mPhone, true, false));
            }
        }
    }

    /**
     * Registers again only when isTimeOutSmsSend allows it for the typed number, and returns that
     * same answer as the first-enter flag for the next screen.
     */
    private Boolean registryNewUser(String phone) {
        Boolean isFirstEnter;
        isFirstEnter = isTimeOutSmsSend(mPhone);
        if (isFirstEnter) {
            ConnectionManager.getInstance().registerNewUser(phone);
        }
        return isFirstEnter;
    }

    /**
     * Logs the stripped number at debug level before returning it unchanged from stripSeparators.
     */
    private String getPhoneNumber(String rawPhoneNumber) {
        String phone = PhoneNumberUtils.stripSeparators(rawPhoneNumber);
        Log.d("LOG_TAG", "getPhoneNumber() phone = " + phone);
        return phone;
    }
}
