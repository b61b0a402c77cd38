/*
 * Lets the user pick contacts from the login contact list and invite them through a share intent
 * with a bundled picture. Each row tap toggles that row's phone number in selectPhone, updates the
 * adapter's checked rows, and shows or hides both the count badge and the send menu item. Tapping
 * the badge container or the send action calls inviteFriends, which joins the selected numbers
 * into the intent's address extra. mSendItemMenu is assigned in onCreateOptionsMenu and must exist
 * before any row tap.
 */
package com.cynovel.videapp.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.view.adapter.ContactSectionCursorAdapter;
import com.cynovel.videapp.view.adapter.viewholder.ContactViewHolder;

import java.io.File;
import java.util.HashMap;

/*
 * Contact list for selecting friends to invite
 * */
public class ContactSelectedFragment extends LoginContactListFragment {
    public static final String WHITE_SPACE = " ";
    MenuItem mSendItemMenu;
    /**
     * Keyed by phone number, valued by the position of the row that selected it. Two contacts
     * sharing a number count as one selection, and tapping either deselects it.
     */
    HashMap<String, Integer> selectPhone = new HashMap<>();
    View mInviteFriendContain;
    TextView mInviteFriendCount;

    public static ContactSelectedFragment newInstance() {
        ContactSelectedFragment fragment = new ContactSelectedFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactSectionCursorAdapter.setDisableUser(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mInviteFriendContain = rootView.findViewById(R.id.inviteFriendContain);
        mInviteFriendCount = (TextView) rootView.findViewById(R.id.count_select_contact);
        mInviteFriendContain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFriends();
            }
        });
        mToolbar.setNavigationIcon(R.drawable.ic_ab_up_compat);
        setHasOptionsMenu(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.label_invite_friends));
        // The search field starts unfocused with the keyboard hidden, so the list is visible on
        // entry.
        hideKeyboard(mSearchEdit);
        mSearchEdit.clearFocus();
        return rootView;
    }

    @Override
    public ContactSectionCursorAdapter.onContactClickListener setItemListener() {
        return new ContactSectionCursorAdapter.onContactClickListener() {
            @Override
            public void onClickConch(User user) {
            }

            @Override
            public void onClickAdd(Profile profile) {

            }

            @Override
            public void onClickItem(Profile profile, ContactViewHolder itemView, final Integer position) {
//               if search has focus - clear it and hide keyboard
                hideKeyboard(mSearchEdit);
                mSearchEdit.clearFocus();
                // Selection is keyed by phone. An unknown number is checked at this row, while a
                // known one is removed, its stored row is unchecked, and the adapter redraws.
                if (selectPhone.get(profile.getPhone()) == null) {
                    itemView.onClick(true, profile);
                    selectPhone.put(profile.getPhone(), position);
                    mContactSectionCursorAdapter.check(position);
                } else {
                    itemView.onClick(false, profile);
                    // The row that selected the number is unchecked, whichever row was tapped.
                    mContactSectionCursorAdapter.unCheck(selectPhone.remove(profile.getPhone()));
                    mContactSectionCursorAdapter.notifyDataSetChanged();
                }
                // Above 99 selections the badge reads "+99": 120 numbers show "+99" and 3 show
                // "3". Zero selections hide both the badge container and the send item.
                if (selectPhone.size() > 0) {
                    if (selectPhone.size() > 99)
                        mInviteFriendCount.setText("+99");
                    else
                        mInviteFriendCount.setText(String.valueOf(selectPhone.size()));
                    mSendItemMenu.setVisible(true);
                    mInviteFriendContain.setVisibility(View.VISIBLE);
                }else{
                    mSendItemMenu.setVisible(false);
                    mInviteFriendContain.setVisibility(View.GONE);
                }
                Log.e("SELECT_PHONE", selectPhone.toString());
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The send item starts hidden and is revealed by onClickItem once a number is selected.
        inflater.inflate(R.menu.menu_send, menu);
        mSendItemMenu = menu.findItem(R.id.action_send);
        mSendItemMenu.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_send is handled here; other ids go to the base class.
        boolean isActionVal = true;
        switch (item.getItemId()) {
            case R.id.action_send:
                inviteFriends();
                break;
            default:
                isActionVal = super.onOptionsItemSelected(item);
                break;
        }
        return isActionVal;
    }

    private void inviteFriends() {
        StringBuilder phoneStr = new StringBuilder();
        // Each number is followed by a semicolon, so two numbers give "111;222;". The order
        // follows the HashMap's iteration, not the order of the taps.
        for (String phone : selectPhone.keySet()) {
            phoneStr.append(phone).append(";");
        }
        // The invite picture is copied from assets into the app's external files directory on the
        // first call and reused on later calls.
        File pictureFile = new File(getActivity().getExternalFilesDir(null), "vide_priglos_mini.jpg");
        if (!pictureFile.exists()) {
            try {
                Utils.copyAsset(getActivity(), "vide_priglos_mini.jpg", pictureFile);
            } catch (Exception e) {
                // A partial copy is removed, so the next call copies the asset again.
                pictureFile.delete();
                throw new RuntimeException(e);
            }
        }
        String message = getResources().getString(R.string.tell_friends_text) + WHITE_SPACE + getResources().getString(R.string.link_vide);
        // The message goes in the "sms_body" extra and the numbers in "address", with the picture
        // attached as EXTRA_STREAM and the type set to any image.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra("sms_body", message);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pictureFile));
        sendIntent.setType("image/*");
        sendIntent.putExtra("address", phoneStr.toString());
        startActivity(sendIntent);
    }
}
