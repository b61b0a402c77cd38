/*
 * Shows another person's profile (a User or a Contact) on top of the shared detail layout and
 * wires up its call, message, messenger and invite actions. onCreateView inflates the toolbar and,
 * for profiles that are not a User, the invite row; onResume asks ConnectionManager for the
 * profile and redraws its options. After a successful save, the profile is reloaded by id through
 * DbManager. The GetUserEvent and GetContactEvent handlers replace mProfile only when the result's
 * id matches, then redraw. Sticky events are removed once handled so they are not delivered again.
 */
package com.cynovel.videapp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;

import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.view.OnClickSocialListener;
import com.cynovel.videapp.view.adapter.CloudTagDiscountArrayAdapter;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;

import org.parceler.Parcels;

public class ContactDetailFragment extends DetailBaseFragment {
    /**
     * Looked up at the end of onCreateView and toggled by refreshProfile, which onResume calls
     * only after the view exists.
     */
    View mPlaceTextDescrSkill;

    /**
     * Arguments go under the keys "user", "new_contact_action" and "push_start", with the profile
     * wrapped through Parceler.
     */
    public static ContactDetailFragment newInstance(Profile user, boolean newContactAction, boolean push_start) {
        Bundle bundle = new Bundle();

        bundle.putParcelable("user", Parcels.wrap(user));
        bundle.putBoolean("new_contact_action", newContactAction);
        bundle.putBoolean("push_start", push_start);
        ContactDetailFragment detailFragment = new ContactDetailFragment();
        detailFragment.setArguments(bundle);
        return detailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options-menu callbacks are enabled, although onCreateOptionsMenu below adds no items of
        // its own.
        setHasOptionsMenu(true);
        VideApplication.getInstance().screenTracker("contact");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The server request is fired first, and the screen is redrawn at once from the options
        // already held, with updateData false; the event handlers below redraw again when a
        // matching fresher copy is posted.
        ConnectionManager.getInstance().receiveProfile(mProfile);
        refreshProfile(Option.splitOption(mProfile.getOptions()), false);

    }

    @Override
    protected String getDefaultName() {
        return getResources().getString(R.string.label_contact_profile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mAddAvatarDescr.setVisibility(View.GONE);
        rootView.findViewById(R.id.add_skill_sub_descr).setVisibility(View.VISIBLE);
        ViewStub toolBarStab = (ViewStub) rootView.findViewById(R.id.stub_toolbar_details_contact);
        // The toolbar lives in a stub, so it is inflated first and then installed as the
        // activity's support action bar; the title is set afterwards from getToolBarTitle.
        mToolbar = (Toolbar) toolBarStab.inflate().findViewById(R.id.toolbar_contact_details);
        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_ab_up_compat);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the screen was opened as a new contact or from a push, the main activity is
                // started instead of going back through the activity's back handling.
                if (mIsNewContact || mIsPushStart) {
                    startMainActivity();
                } else
                    getActivity().onBackPressed();
            }
        });
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getToolBarTitle());

        // The invite row appears for a Contact and for any profile that is not a User. Each
        // messenger and SMS button carries the profile's phone, while the email listener gets
        // none.
        if (mProfile instanceof Contact || !(mProfile instanceof User)) {
            ViewStub inviteStub = (ViewStub) rootView.findViewById(R.id.stub_invite_friend);
            View inviteRoot = inviteStub.inflate();

            ImageButton viberBtn = (ImageButton) inviteRoot.findViewById(R.id.socialPrFacebook);
            ImageButton twitterBtn = (ImageButton) inviteRoot.findViewById(R.id.socialPrTwitter);
            ImageButton smsBtn = (ImageButton) inviteRoot.findViewById(R.id.socialPrSMS);
            ImageButton emailBtn = (ImageButton) inviteRoot.findViewById(R.id.socialPrEmail);

            viberBtn.setOnClickListener(new OnClickSocialListener(getActivity(), "VIBER_INVITE", mProfile.getPhone()));
            twitterBtn.setOnClickListener(new OnClickSocialListener(getActivity(), "WHATSAPP_INVITE", mProfile.getPhone()));
            smsBtn.setOnClickListener(new OnClickSocialListener(getActivity(), "sms", mProfile.getPhone()));
            emailBtn.setOnClickListener(new OnClickSocialListener("email"));
        }
        mMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.sendSms(mProfile);
            }
        });
        mCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.callUser(mProfile);
            }
        });
        mViberView.setOnClickListener(new OnClickSocialListener(getActivity(), "VIBER", mProfile.getPhone()));
        mWhatsappView.setOnClickListener(new OnClickSocialListener(getActivity(), "WHATSAPP", mProfile.getPhone()));
        mFullNameView.setText(mProfile.getFirstName());
        // A null or empty last name hides its view rather than showing empty text.
        if (mProfile.getLastName() != null && mProfile.getLastName().length() > 0) {
            mLastNameView.setText(mProfile.getLastName());
        } else {
            mLastNameView.setVisibility(View.GONE);
        }
        // Both skill entry points open the same selection list and first set the shared
        // isShowDialogContactDetails flag on ConnectionManager; profiles that are neither User nor
        // Contact only get a toast.
        mTalkAboutSkills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mProfile instanceof User || mProfile instanceof Contact)) {
                    ConnectionManager.getInstance().isShowDialogContactDetails = true;
                    showFragment(SelectOptionListFragment.newInstance("SKILL", mProfile, getString(R.string.label_skills_contact)));
                } else
                    Utils.showToast("Allowed only Russian numbers!");
            }
        });
        mSubBtnAddSkills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mProfile instanceof User || mProfile instanceof Contact)) {
                    ConnectionManager.getInstance().isShowDialogContactDetails = true;
                    showFragment(SelectOptionListFragment.newInstance("SKILL", mProfile, getString(R.string.label_skills_contact)));
                } else
                    Utils.showToast("Allowed only Russian numbers!");

            }
        });
        mPlaceTextDescrSkill = rootView.findViewById(R.id.place_text_descr_skill);
        return rootView;
    }

    @Override
    protected void initTopButtons(View rootView) {
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    /**
     * Returns true for the three handled ids and hands every other id to the base class; the skill
     * action here opens the list without setting isShowDialogContactDetails.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionVal = true;

        switch (item.getItemId()) {
            case R.id.action_message:
                Utils.sendSms(mProfile);
                break;
            case R.id.action_phone_dial:
                Utils.callUser(mProfile);
                break;
            case R.id.action_add_skill:
                if ((mProfile instanceof User || mProfile instanceof Contact)) {
                    showFragment(SelectOptionListFragment.newInstance("SKILL", mProfile, getString(R.string.label_skills_contact)));
                } else
                    Utils.showToast("Allowed only Russian numbers!");
                break;
            default:
                actionVal = super.onOptionsItemSelected(item);
        }

        return actionVal;
    }

    @Override
    protected String getToolBarTitle() {
        return Utils.getUserFullname(mProfile);
    }

    @Override
    protected String setDescrAddSkillText() {
        return getString(R.string.add_skill_descr_contact);
    }

    @Override
    protected void refreshProfile(HashMap<String, List<Option>> allOptions, Boolean updateData) {
        // The placeholder is hidden and the skills area shown when skills are absent or empty
        // while discounts exist. For example, no SKILL key and two DISCOUNT options hides it,
        // while one SKILL option keeps it visible. With neither key present, nothing here changes.
        super.refreshProfile(allOptions, updateData);
        if (allOptions.get("SKILL") != null || allOptions.get("DISCOUNT") != null) {
            if ((allOptions.get("SKILL") == null && allOptions.get("DISCOUNT") != null)
                    || allOptions.get("SKILL").size() == 0 && allOptions.get("DISCOUNT").size() != 0) {
                mPlaceTextDescrSkill.setVisibility(View.GONE);
                mDescrSkillPlace.setVisibility(View.VISIBLE);
            } else
                mPlaceTextDescrSkill.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getLabelDiscount() {
        return getResources().getString(R.string.label_discounts_contact);
    }

    @Override
    protected String getLabelSkill() {
        return getResources().getString(R.string.label_skills_contact);
    }

    @Override
    protected CloudTagDiscountArrayAdapter.OptionClickListener setItemListener() {
        // Only decline acts: it asks ConnectionManager to delete that option from this profile,
        // while click and confirm do nothing.
        return new CloudTagDiscountArrayAdapter.OptionClickListener() {

            @Override
            public void click(Option option) {
            }

            @Override
            public void confirm(Option option) {
            }

            @Override
            public void decline(Option option) {
                ConnectionManager.getInstance().deleteProfileOption(mProfile, option);
            }
        };
    }

    /**
     * A successful save triggers a reload of the same record by id, checking User before Contact;
     * the sticky event is removed only in those two cases.
     */
    public void onEventMainThread(Events.SaveProfileEvent event) {
        if (event != null && event.isSuccess()) {
            if (mProfile instanceof User) {
                DbManager.getInstance().getUser(((User) mProfile).getUserId());
                EventBus.getDefault().removeStickyEvent(event);
            } else if (mProfile instanceof Contact) {
                DbManager.getInstance().getContact(((Contact) mProfile).getContactId());
                EventBus.getDefault().removeStickyEvent(event);
            }
        }
    }


    /**
     * A result for another user is ignored but still removed; a matching result replaces mProfile
     * and redraws with updateData true.
     */
    public void onEventMainThread(Events.GetUserEvent event) {
        if (event != null && event.isSuccess() && mProfile instanceof User) {
            if (event.getResult() != null && event.getResult().getUserId().equals(((User) mProfile).getUserId())) {
                mProfile = event.getResult();
                refreshProfile(Option.splitOption(mProfile.getOptions()), true);
            }
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    /**
     * Unlike the user handler, this one removes the sticky event on every call, including failures
     * and profiles that are not a Contact.
     */
    public void onEventMainThread(Events.GetContactEvent event) {
        if (event != null && event.isSuccess() && mProfile instanceof Contact) {
            if (event.getResult() != null && event.getResult().getContactId().equals(((Contact) mProfile).getContactId())) {
                mProfile = event.getResult();
                refreshProfile(Option.splitOption(mProfile.getOptions()), true);
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }
}
