/*
 * Collects a name, an email address and a message, and sends them with
 * ConnectionManager.sendFeedback when the toolbar's send item is pressed. onCreateView makes the
 * fragment's own toolbar the activity's action bar and attaches two text watchers.
 * onCreateOptionsMenu then inflates the send item into mFeedback, and the name watcher keeps that
 * item's visibility in step with the name length. Sending first runs isValidate, which tests name,
 * email and message in that order and stops at the first failure. Only a full pass sends the
 * feedback and leaves the screen through the activity's back handling, and the email watcher
 * undoes the red text that a failed email check leaves behind.
 */
package com.cynovel.videapp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Utils;

public class FeedbackFragment extends BaseFragment {

    Toolbar mToolbar;
    EditText mNameView;
    EditText mEmailView;
    EditText mMessageView;
    View mIndicatorEmail;

    /**
     * Null until onCreateOptionsMenu runs, which can come after the name watcher is attached; the
     * watcher returns early while it is null.
     */
    MenuItem mFeedback;

    public static FeedbackFragment newInstance() {
        FeedbackFragment fragment = new FeedbackFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports the screen under the name "feedback" once per fragment creation, not on each
        // view rebuild.
        VideApplication.getInstance().screenTracker("feedback");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_feedback);
        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.label_feedback_tolbar);

        mToolbar.setNavigationIcon(R.drawable.ic_ab_up_compat);
        // Without this flag onCreateOptionsMenu is never called, so the send item would never be
        // added.
        setHasOptionsMenu(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow leaves the same way a successful send does, through the activity's
                // back handling.
                getActivity().onBackPressed();
            }
        });

        mNameView = (EditText) rootView.findViewById(R.id.nameUser);
        mEmailView = (EditText) rootView.findViewById(R.id.emailUser);

        mMessageView = (EditText) rootView.findViewById(R.id.messageUser);
        mIndicatorEmail = rootView.findViewById(R.id.indicator_correct_email);

        mNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send item shows at three or more characters: "Ann" shows it, "An" hides it.
                // A name restored before onCreateOptionsMenu ran is taken up there.
                if (mFeedback == null) {
                    return;
                }
                if (mNameView.getText().length() > 2) {
                    mFeedback.setVisible(true);
                } else {
                    mFeedback.setVisible(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEmailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after the edit is applied. It restores the normal colour after
                // isValidate turned the field red.
                if (Utils.isValidEmail(s)) {
                    // Only a valid address resets the colour; an invalid one leaves whatever
                    // colour the field already has.
                    mEmailView.setTextColor(getResources().getColor(R.color.color_gray_dark));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_send, menu);
        // Keeping the item lets the name watcher toggle it later without looking it up again.
        mFeedback = menu.findItem(R.id.action_send);
        // The item starts hidden unless a name is already there; the name watcher keeps it.
        mFeedback.setVisible(mNameView.getText().length() > 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_send:
                String name = mNameView.getText().toString();
                String email = mEmailView.getText().toString();
                String message = mMessageView.getText().toString();
                // When validation fails nothing is sent, the screen stays open with the failing
                // field focused, and false is returned for the item.
                if (isValidate()) {
                    ConnectionManager.getInstance().sendFeedback(name, email, message);
                    getActivity().onBackPressed();
                    handled = true;
                }
                break;
            default:
                // Any other item goes to the base handling.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Checks run in a fixed order and only the first failure is reported. With an empty name and a
     * bad address, only the name field takes focus and no toast appears, since the name branch
     * shows none. The returned Boolean is never null.
     */
    private Boolean isValidate() {
        Boolean isValid = true;

        String name = mNameView.getText().toString();
        String email = mEmailView.getText().toString();
        String message = mMessageView.getText().toString();

        if (TextUtils.isEmpty(name)) {
            isValid = false;
            mNameView.requestFocus();

        } else if (!Utils.isValidEmail(email)) {
            isValid = false;
            mEmailView.requestFocus();
            // The red colour stays until the email watcher sees a valid address.
            mEmailView.setTextColor(getResources().getColor(R.color.icon_add_red));
            Utils.showToast(getResources().getString(R.string.incorrect_email));

        } else if (TextUtils.isEmpty(message)) {
            isValid = false;
            mMessageView.requestFocus();
            Utils.showToast(getResources().getString(R.string.incorrect_message));
        }

        return isValid;
    }



}
