/*
 * Second step of phone sign-in: the user types the SMS code sent to the phone number given in the
 * arguments, and four typed characters are sent with the stripped number to ConnectionManager for
 * confirmation. Replies arrive as sticky EventBus events, which are handled on the main thread
 * while the fragment is started. A TimerClock thread updates the resend label once a second from
 * the base class's last-send time. The resend link either asks for a new SMS or restarts that
 * countdown. The fragment is retained, so its timer field outlives each view.
 */
package com.cynovel.videapp.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.Utils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class SecondAuthFragment extends AuthorizationBaseFragment {

    private static final String LOG_TAG = SecondAuthFragment.class.getSimpleName();
    private static final int CODE_LENGTH = 4;

    /**
     * Argument keys; the bundle keeps these values when the system recreates the fragment.
     */
    private static final String PHONE = "phone";
    private static final String IS_FIRST_ENTER = "first_enter";
    private static final String ANOTHER_DEVICE_AUTHORIZATION = "another_device_authorization";
    public static final int ONE_SECOND=1000;
    private EditText mEnterCodeEditText;
    private TextView mSendAnotherCodeTextView;

    private String mPhoneNumber;
    /**
     * Both flags are overwritten from the arguments in onCreate, so these initial values are not
     * what the code reads later.
     */
    private Boolean mIsFirstEnter = true;
    private Boolean mIsAuthorization = true;
    /**
     * The countdown thread in use; TimerClock.start may swap in a fresh instance, so callers reach
     * the current countdown through this field.
     */
    TimerClock timer;

    /**
     * putBoolean takes primitives, so the Boolean parameters are unboxed and passing null throws
     * NullPointerException.
     */
    public static SecondAuthFragment newInstance(String phone, Boolean isFirstEnter, Boolean isAnotherAuthorization) {
        Bundle args = new Bundle();
        args.putString(PHONE, phone);
        args.putBoolean(IS_FIRST_ENTER, isFirstEnter);
        args.putBoolean(ANOTHER_DEVICE_AUTHORIZATION, isAnotherAuthorization);
        SecondAuthFragment pinCodeFragment = new SecondAuthFragment();
        pinCodeFragment.setArguments(args);
        return pinCodeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment survives configuration changes, so onCreate runs once per instance
        // and the arguments are read only then, while onCreateView runs again for each new view.
        setRetainInstance(true);
        mPhoneNumber = getArguments().getString(PHONE);
        mIsFirstEnter = getArguments().getBoolean(IS_FIRST_ENTER);
        mIsAuthorization = getArguments().getBoolean(ANOTHER_DEVICE_AUTHORIZATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_second_auth, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.secondAuthScreenToolbar);
        ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_compat);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow behaves exactly like the back key.
                getActivity().onBackPressed();
            }
        });
        toolbar.setTitle(getActivity().getString(R.string.label_registation_toolbar));

		TextView confirmTextView = (TextView) rootView.findViewById(R.id.secondAuthScreenText);
        // The phone number is formatted into the confirmation message.
        confirmTextView.setText(String.format(getActivity().getString(R.string.label_second_registration_fragment),
                mPhoneNumber));

        mEnterCodeEditText = (EditText) rootView.findViewById(R.id.enterCodeEdit);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submits only when the text reaches exactly four characters: typing 1, 2, 3, 4
                // calls login with "1234", a fifth character does not resubmit, and deleting one
                // character and retyping it submits again.
                if (s.length() == 4) {
                    String code = s.toString();
                    login(mPhoneNumber, code);

                    // The keyboard is hidden once the code has been sent.
                    hideKeyboard(mEnterCodeEditText);
                }
            }
        };
        mEnterCodeEditText.addTextChangedListener(textWatcher);

        mSendAnotherCodeTextView = (TextView) rootView.findViewById(R.id.sendAnotherCodeText);
        // A Thread can run only once. TimerClock.start ignores calls while it runs, and an ended
        // countdown starts a new one in its place. The countdown of an earlier view ends here.
        if (timer != null) {
            timer.isEnd = true;
        }
        timer = new TimerClock(mPhoneNumber);
        // When the resend wait has already run out, the link shows its resend label at once;
        // otherwise the countdown thread starts updating it.
        if (isTimeOutSmsSend(mPhoneNumber)) {
            setTextResendSmsButton(R.string.label_sendcode_second_registration_fragment,null);
        } else {
            timer.start();
        }
        mSendAnotherCodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the wait, the number is stripped, a new SMS is requested, and the
                // countdown starts only when the dialog is confirmed. Before that, start() only
                // starts a countdown that is new or ended and otherwise does nothing.
                if (isTimeOutSmsSend(mPhoneNumber)) {
                    String phone = PhoneNumberUtils.stripSeparators(mPhoneNumber);
                    ConnectionManager.getInstance().resendSms(phone);
                    new MaterialDialog.Builder(getActivity())
                            .contentColor(Color.BLACK)
                            .autoDismiss(true)
                            .content(R.string.sms_resend)
                            .positiveText(R.string.btn_ok)
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog materialDialog) {
                                    timer.start();
                                }
                            })
                            .show();
                } else {
                    timer.start();
                }
            }
        });

        return rootView;
    }

    /**
     * Formats the resource string with value, which is null where the label takes no number.
     * getString throws IllegalStateException when the fragment is no longer attached, which can
     * happen when a countdown UI callback runs after detach; that case is only logged.
     */
    private void setTextResendSmsButton(int idResource, @Nullable Long value){
        if (mSendAnotherCodeTextView!=null) {
            try {
                mSendAnotherCodeTextView.setText(String.format(getString(idResource), value));
            } catch (java.lang.IllegalStateException ex) {
                Log.e(LOG_TAG, ex.getMessage());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers the latest sticky event of each handled type posted before
        // registration, so replies that came in while the fragment was stopped are still handled.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop means no events reach the fragment once it has
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
		showKeyboard(mEnterCodeEditText);
    }

    @Override
    public void onPause() {
        hideKeyboard(mEnterCodeEditText);
        super.onPause();
    }

    /**
     * On success, restarts the countdown when the base class's sPhoneSendSms entry for this phone
     * has a count of at least one. It then passes the phone to setLastSmsSend, whose value
     * getLastSmsSend later feeds into the countdown.
     */
    public void onEventMainThread(Events.ResendSmsEvent event) {
        if (event.isSuccess()) {
            if (sPhoneSendSms.get(mPhoneNumber) != null && sPhoneSendSms.get(mPhoneNumber).getCount() >= 1) {
                timer.start();
            }
            setLastSmsSend(mPhoneNumber);
            Utils.showToast("SMS: " + event.getResult());
        } else {
            Utils.showToast("SMS not sent");
        }
        // Removing the sticky event keeps the next registerSticky from delivering the same reply
        // again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Shows a dialog that back cannot cancel; its button does nothing itself, and autoDismiss
     * closes it.
     */
    public void onEventMainThread(Events.TooMuchAttemptsEvent event) {
        int errorColor = Color.parseColor("#F44336");

        new MaterialDialog.Builder(getActivity())
                .autoDismiss(true)
                .contentColor(Color.BLACK)
                .title(R.string.title_error)
                .content(R.string.content_too_much_attempts)
                .positiveText(R.string.btn_ok)
                .positiveColor(errorColor)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                    }
                })
                .show();

        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEventMainThread(Events.ConfirmRegisterNewUserEvent event) {
        if (event.isSuccess()) {
            ConnectionManager.getInstance().receiveProfile(event.getResult());
            DbManager.getInstance().getContactFromPhone();
            // The ANOTHER_DEVICE_AUTHORIZATION argument chooses the outcome: true marks the user
            // as logged in through the preference helper, and false opens DummyScreenLoginFragment
            // with "SKILL".
            if (mIsAuthorization) {
                VideApplication.getInstance().getPreferenceHelper().setUserLoggedIn();
            } else {
                showFragment(DummyScreenLoginFragment.newInstance("SKILL"));
            }
        } else {
            Utils.showToast(this.getString(R.string.sms_incorrecr));
        }
    }

    private void login(String phone, String smsCode) {
        // stripSeparators keeps only dialable characters, so "+7 912 345-67-89" becomes
        // "+79123456789", the same form that is passed to resendSms.
        phone = PhoneNumberUtils.stripSeparators(phone);
        ConnectionManager.getInstance().confirmRegisterNewUser(phone, smsCode);
    }

    /**
     * Countdown thread for one phone number; isEnd is volatile because it is set on the UI thread
     * and read by this worker.
     */
    class TimerClock extends Thread {
        volatile Boolean isEnd = false;
        String mPhone;

        public TimerClock(String phone) {
            this.mPhone = phone;
        }


        @Override
        public void start() {
            // Only a thread in the NEW state may start. Calling Thread.start a second time would
            // throw IllegalThreadStateException, so an ended countdown is replaced by a new one.
            if (isEnd) {
                // The replacement is stored in the fragment's timer field and started, while this
                // instance stays ended.
                timer = new TimerClock(mPhone);
                timer.start();
            } else if (super.getState() == Thread.State.NEW)
                super.start();
        }

        @Override
        public void run() {

            while (!isEnd && !isEnd) {
                // The loop runs once a second until isEnd is set or getActivity returns null,
                // meaning the fragment is detached.
                WeakReference<Activity> weakActivity = new WeakReference<Activity>(getActivity());
                if (weakActivity.get() == null) {
                    break;
                }
                weakActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Gives the remaining whole seconds, truncated: a difference of 45500 ms
                        // gives 45, and 999 ms gives 0, which shows the resend label and ends the
                        // loop. The local Long named timer hides the fragment's timer field inside
                        // this Runnable.
                        Long timer = (SMS_TIME_OUT - getLastSmsSend(mPhone)) / ONE_SECOND;
                        setTextResendSmsButton(R.string.msg_time_not_out,timer);
                        if (timer <= 0) {
                            setTextResendSmsButton(R.string.label_sendcode_second_registration_fragment, null);
                            isEnd = true;
                        }
                    }
                });
                try {
                    // An interrupt only prints the stack trace; the loop continues until isEnd is
                    // set or the fragment detaches.
                    sleep(ONE_SECOND);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
