/*
 * Base for the contact and profile detail screens: onCreate reads the profile and three boolean
 * flags from the arguments, and onCreateView inflates one shared layout and binds it through
 * initViews. initViews builds a discount adapter and a skill adapter, each with a listener from
 * the subclass, then formats the phone number and loads the avatar. refreshProfile later fills the
 * two tag clouds from a map keyed "DISCOUNT" and "SKILL" and shows or hides their sections.
 * EventBus sticky registration lasts from onStart to onStop, and ConnectionManager's
 * isShowDialogContactDetails flag links the progress shown in onResume to the one cleared in
 * refreshProfile.
 */
package com.cynovel.videapp.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovel.videapp.CommonDeff;
import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.AvatarGenerator;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.view.CloudTag;
import com.cynovel.videapp.view.adapter.CloudTagDiscountArrayAdapter;
import com.squareup.picasso.Callback;
import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;

import org.parceler.Parcels;

/**
 * Subclasses supply the top buttons, the labels, the add-skill text and the tag click listener
 * through the abstract hooks below.
 */
public abstract class DetailBaseFragment extends BaseFragment {

    public static final String LOG_TAG = DetailBaseFragment.class.getSimpleName();

    /**
     * Argument keys read in onCreate; USER holds a Profile wrapped with Parcels, and the other
     * three are booleans that read as false when the key is absent.
     */
    public static final String USER = "user";
    public static final String SET_TOOLBAR = "SET_TOOLBAR";
    public static final String NEW_CONTACT = "new_contact_action";
    public static final String START_FROM_PUSH = "push_start";

    /**
     * Boxed, but assigned from getBoolean in onCreate, so it is non-null once onCreate has run.
     */
    protected Boolean mIsSetToolbar;
    protected Toolbar mToolbar;

    protected CloudTagDiscountArrayAdapter mDiscountAdapter;

    protected CloudTagDiscountArrayAdapter mSkillAdapter;

    protected CloudTag mCloudSkill;

    protected CloudTag mCloudDiscount;

    protected TextView mFullNameView;

    protected TextView mLastNameView;

    protected ImageView mAvatar;

    protected Profile mProfile;

    protected View mSubBtnAddSkills;

    protected View mMessageView;

    protected View mCallView;

    protected View mViberView;

    protected View mWhatsappView;

    protected View mDiscountContainer;

    protected boolean mIsNewContact;

    protected boolean mIsPushStart;

    protected LinearLayout mFlowLayoutsContainer;

    protected View mTalkAboutSkills;

    protected TextView mAddSkillDescr;

    protected View mAddAvatarDescr;

    protected View mDescrSkillPlace, mPlaceDiscount, mPlaceSkill;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mProfile and the flags across configuration changes, while
        // onCreateView still rebuilds and rebinds all the views.
        setRetainInstance(true);

        // The unwrapped value may be a User or another Profile subtype; initViews branches on
        // which one it is.
        mProfile = Parcels.unwrap(getArguments().getParcelable(USER));
        mIsNewContact = getArguments().getBoolean(NEW_CONTACT);
        mIsPushStart = getArguments().getBoolean(START_FROM_PUSH);
        mIsSetToolbar = getArguments().getBoolean(SET_TOOLBAR);

    }


    @Override
    public void onResume() {
        super.onResume();
        // A details load still marked as in flight gets its progress shown again on resume;
        // refreshProfile with hideProgress true resets the flag.
        if(ConnectionManager.getInstance().isShowDialogContactDetails)
            showGlobalProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the latest sticky event of each subscribed type at once, so
        // a result posted while the fragment was stopped still reaches the subclass handlers.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_details_contact, container, false);

        initViews(rootView);
        return rootView;
    }

    @SuppressLint("NewApi")
    protected void initViews(View view) {

        mCloudDiscount = (CloudTag) view.findViewById(R.id.cloud_discounts);
        mCloudSkill = (CloudTag) view.findViewById(R.id.cloud_skill);
        mTalkAboutSkills = view.findViewById(R.id.btn_talk_about_skills);
        mSubBtnAddSkills = view.findViewById(R.id.sub_btn_add_skill);
        // Stays null for profiles that aren't a User, and both adapters then receive null.
        User user = null;
        if (mProfile instanceof User)
            user = (User) mProfile;

        mDiscountAdapter = new CloudTagDiscountArrayAdapter(getActivity(), R.layout.view_select_option_item_discount, user);
        mSkillAdapter = new CloudTagDiscountArrayAdapter(getActivity(), R.layout.view_select_option_item, user);

        mCloudDiscount.setAdapter(mDiscountAdapter);
        mCloudSkill.setAdapter(mSkillAdapter);

        // setItemListener is called once per adapter, so each adapter holds whatever the subclass
        // returns on that call.
        mDiscountAdapter.setOnTagButtonAction(setItemListener());
        mSkillAdapter.setOnTagButtonAction(setItemListener());

        TextView phoneNumberText = (TextView) view.findViewById(R.id.text_phone_number);
        String phone = mProfile.getPhone();
        // Formatted with the Russian region; with a null phone the text view keeps its layout
        // text.
        if(phone != null)
            phoneNumberText.setText(PhoneNumberUtils.formatNumber(phone,"RU"));

        // Runs before the name, avatar and action views below are looked up, so a subclass's
        // initTopButtons cannot rely on those fields yet.
        initTopButtons(view);

        mAddAvatarDescr = view.findViewById(R.id.add_avatar_descr);
        mAddSkillDescr = (TextView) view.findViewById(R.id.add_skill_descr);
        mAddSkillDescr.setText(setDescrAddSkillText());
        mDescrSkillPlace = view.findViewById(R.id.place_description_skills);

        mPlaceDiscount = view.findViewById(R.id.place_discount);
        mPlaceSkill = view.findViewById(R.id.place_skill);

        mFlowLayoutsContainer = (LinearLayout) view.findViewById(R.id.container_flow_layouts);

        TextView labelDiscount = (TextView) view.findViewById(R.id.label_discount);
        TextView labelSkill = (TextView) view.findViewById(R.id.label_skill);
        labelDiscount.setText(getLabelDiscount());
        labelSkill.setText(getLabelSkill());


        mFullNameView = (TextView) view.findViewById(R.id.text_full_name);
        mLastNameView = (TextView) view.findViewById(R.id.text_last_name);

        Utils.getUserName(mProfile);

        mAvatar = (ImageView) view.findViewById(R.id.avatar);

        mMessageView = view.findViewById(R.id.action_message);
        mCallView = view.findViewById(R.id.action_call);
        mViberView = view.findViewById(R.id.action_viber_call);
        mWhatsappView = view.findViewById(R.id.action_whatsapp_cal);


        // Users get their stored avatar by user id at the big size, with CallbackSendAva toggling
        // the add-avatar hint; other profiles get a generated avatar of size 500 and no callback.
        if (mProfile instanceof User) {
            AvatarGenerator.getUserAvatar(getActivity(), mAvatar, ((User) mProfile).getUserId(), CommonDeff.AVA_IMAGE_BIG_SIZE, new CallbackSendAva());
        } else {
            AvatarGenerator.genAvatar(getActivity(), mAvatar, mProfile, 500);
        }

    }

    /**
     * Picasso callback for the avatar load: a successful load hides the add-avatar hint, and a
     * failed one shows it only under the condition below.
     */
    protected class CallbackSendAva implements Callback {

        @Override
        public void onSuccess() {
            mAddAvatarDescr.setVisibility(View.GONE);
        }

        @Override
        public void onError() {
                // Only the current user's own profile offers to add an avatar
                if(mProfile instanceof User &&
                        ((User) mProfile).getUserId().equals(VideApplication.getInstance().getPreferenceHelper().restoreUserId()))

                    mAddAvatarDescr.setVisibility(View.VISIBLE);


            }


    }

    /**
     * Example: a map with two DISCOUNT options and an empty SKILL list hides the description,
     * shows and redraws the discount cloud, and hides the skill section; a null or empty map hides
     * both sections and shows only the description.
     */
    protected void refreshProfile(HashMap<String, List<Option>> result, final Boolean hideProgress) {

        if (hideProgress) {
            hideGlobalProgress();
            ConnectionManager.getInstance().isShowDialogContactDetails = false;
        }

        if (result == null || result.size() == 0) {
            mPlaceDiscount.setVisibility(View.GONE);
            mPlaceSkill.setVisibility(View.GONE);
            mDescrSkillPlace.setVisibility(View.VISIBLE);
        } else {

            mDescrSkillPlace.setVisibility(View.GONE);
            // A non-empty map is expected to hold both keys, since each list is sized directly.
            if(result.get("DISCOUNT").size() ==0) {
                mPlaceDiscount.setVisibility(View.GONE);
            } else {
                mPlaceDiscount.setVisibility(View.VISIBLE);
                mDiscountAdapter.setOptions(result.get("DISCOUNT"));
                // Redrawn after setOptions so the cloud rebuilds its tags from the new list, then
                // its loading indicator is removed.
                mCloudDiscount.draw();
                mCloudDiscount.hideProgress();
            }
            if(result.get("SKILL").size() ==0){
                mPlaceSkill.setVisibility(View.GONE);
            } else {
                mPlaceSkill.setVisibility(View.VISIBLE);
                mSkillAdapter.setOptions(result.get("SKILL"));
                mCloudSkill.draw();
                mCloudSkill.hideProgress();
            }
        }
    }

    protected abstract void initTopButtons(View container);

    protected abstract String getToolBarTitle();

    protected abstract String setDescrAddSkillText();

    protected abstract CloudTagDiscountArrayAdapter.OptionClickListener setItemListener();

    protected abstract String getLabelDiscount();

    protected abstract String getLabelSkill();

    /**
     * Label used for the user's own profile, read from string resources.
     */
    protected String getDefaultName() {
        return getResources().getString(R.string.label_my_profile);
    }

    /**
     * Width wraps the content and height is fixed by a dimension; the left margin is applied to
     * both sides and the top margin to top and bottom.
     */
    protected FlowLayout.LayoutParams getFlowLayoutParams() {
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(
                        R.dimen.button_details_contact_height));

        int mLeft = getResources()
                .getDimensionPixelSize(R.dimen.button_details_contact_left_margin);
        int mTop = getResources()
                .getDimensionPixelSize(R.dimen.button_details_contact_top_margin);

        params.setMargins(mLeft, mTop, mLeft, mTop);

        return params;
    }


    /**
     * Same sizes and margins as getFlowLayoutParams, so buttons match whether they sit in a
     * LinearLayout or a FlowLayout.
     */
    protected LinearLayout.LayoutParams getLinearLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(
                        R.dimen.button_details_contact_height));

        int mLeft = getResources()
                .getDimensionPixelSize(R.dimen.button_details_contact_left_margin);
        int mTop = getResources()
                .getDimensionPixelSize(R.dimen.button_details_contact_top_margin);

        params.setMargins(mLeft, mTop, mLeft, mTop);

        return params;
    }


}
