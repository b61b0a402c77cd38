/*
 * Lets the user pick options of one type, skills or discounts, for a profile, or for the signed-in
 * user during onboarding. Typing in the search field schedules a delayed query through
 * ConnectionManager. Results come back as EventBus events on the main thread and are drawn as a
 * tag cloud through OptionsCursorAdapter. Chosen options also show in a horizontal list backed by
 * SelectedOptionsArrayAdapter, and listeners keep the two adapters' selections in step. onCreate
 * must build the adapters before onCreateView binds them to views, and events arrive only between
 * onStart and onStop.
 */
package com.cynovel.videapp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovel.videapp.CommonDeff;
import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.DownloadedObjectList;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.AvatarGenerator;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.view.CloudTag;
import com.cynovel.videapp.view.OnDeleteOptionArrayAdapterListener;
import com.cynovel.videapp.view.OnScrollViewListener;
import com.cynovel.videapp.view.OnSelectOptionCursorAdapterListener;
import com.cynovel.videapp.view.adapter.OptionsCursorAdapter;
import com.cynovel.videapp.view.adapter.SelectedOptionsArrayAdapter;
import com.pnikosis.materialishprogress.ProgressWheel;

import de.greenrobot.event.EventBus;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.parceler.Parcels;

public class SelectOptionListFragment extends BaseFragment
{
    private static final String LOG_TAG = SelectOptionListFragment.class.getSimpleName();
    /**
     * Argument key for contact mode; onCreate copies it into mIsAddContact, which sends Done
     * through the branch that saves the options and posts an AddContact event.
     */
    private static final String ADD_CONTACT = "add_contact_action";

    /**
     * When this argument is true the screen is part of onboarding: isExitOrigin always shows Done,
     * and Done moves to the next onboarding screen instead of going back.
     */
    public static final String FIRST_LAUNCH = "first_launch_action";
    /**
     * When this argument is true the info button toggles a tutorial panel; otherwise the button is
     * hidden.
     */
    public static final String INFORMATION = "INFORMATION";

    private static final String TITLE = "title";
    /**
     * Read with a default of true, so only the factory that takes saveToDB can turn it off; the
     * value is passed on only in contact mode.
     */
    private static final String SAVE_TO_DB = "save_to_db";
    /**
     * Key for the Parceler-wrapped profile; onCreate reads it with the literal "user", which has
     * the same value.
     */
    public static final String USER = "user";
    private CloudTag                            mCloudTag;
    private ProgressWheel                       mLoadingOptionListProgress;
    private EditText                            mSearchEdit;
    private View                                mEmptyOptionList;
    private View                                mFooterView;

    private OptionsCursorAdapter                mCursorAdapter;
    private SelectedOptionsArrayAdapter         mSelectedOptionsArrayAdapter;

    private HListView                           mSelectedOptionsListView;

    ImageView                                   mAvaView;
    TextView                                    text_title;
    TextView                                    text_descr;
    /**
     * Expected to be "SKILL" or "DISCOUNT". It picks layouts, colours and titles and filters the
     * profile's options. initAdapters calls equals on it, so it must not be null.
     */
    private String                              mOptionType         = null;
    private Profile                             mProfile            = null;

    private boolean                             mLoadingMore        = true;

    private DownloadedObjectList<Option>        mDownloadedOptions;
    /**
     * Backing list handed to SelectedOptionsArrayAdapter; initAdapters fills it with the profile's
     * options of this type.
     */
    private List<Option>                        mSelectedOptionsList= new ArrayList<>();

    View                                        mBtnNotEquals;
    MenuItem                                    mBtnDone;
    TextView                                    mTextBtnNotEquals;
    /**
     * Together with mSearchQuery this delays searching: every edit removes the pending runnable
     * and the last edit re-posts it, so only a pause of SEARCH_DELAY after typing sends a query.
     */
    private Handler                             mSearchHandler;
    private Runnable                            mSearchQuery;


    /**
     * Overwritten in onCreate from the arguments, where a missing key reads as false.
     */
    private boolean mIsFirstLaunch = true;
    private boolean mIsAddContact = false;
    private String mTitle;
    /**
     * The inflated tutorial panel. It stays null until the info button is first pressed and is
     * then reused, because a ViewStub can be inflated only once.
     */
    View    viewStub;
    View    mInfo;
    Boolean mInformation = false;




    /**
     * Onboarding entry with no profile, so Done later falls back to the stored user.
     */
    public static SelectOptionListFragment newInstance(String optionType)
    {
        Bundle args = new Bundle();
        args.putString("type", optionType);
        args.putBoolean(FIRST_LAUNCH, true);
        SelectOptionListFragment fragment = new SelectOptionListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the one-argument factory, plus the flag that enables the tutorial info button.
     */
    public static SelectOptionListFragment newInstance(String optionType, Boolean information)
    {
        Bundle args = new Bundle();
        args.putString("type", optionType);
        args.putBoolean(FIRST_LAUNCH, true);
        args.putBoolean(INFORMATION, information);

        SelectOptionListFragment fragment = new SelectOptionListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Editing an existing profile: FIRST_LAUNCH is false, so Done sends the selection and goes
     * back.
     */
    public static SelectOptionListFragment newInstance(String optionType, Profile profile)
    {
        Bundle args = new Bundle();
        args.putString("type", optionType);
        args.putParcelable(USER, Parcels.wrap(profile));
        args.putBoolean(FIRST_LAUNCH, false);
        SelectOptionListFragment fragment = new SelectOptionListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets the caller set both the onboarding flag and the info flag for a given profile.
     */
    public static SelectOptionListFragment newInstance(String optionType, Profile profile, Boolean information, Boolean isFirstLaunch)
    {
        Bundle args = new Bundle();
        args.putString("type", optionType);
        args.putParcelable(USER, Parcels.wrap(profile));
        args.putBoolean(FIRST_LAUNCH, isFirstLaunch);
        args.putBoolean(INFORMATION, information);
        SelectOptionListFragment fragment = new SelectOptionListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reuses the profile factory and adds a toolbar title, which onCreateView applies only for the
     * SKILL type.
     */
    public static SelectOptionListFragment newInstance(String optionType, Profile profile, String title)
    {
        SelectOptionListFragment fragment = SelectOptionListFragment.newInstance(optionType, profile);
        Bundle args = fragment.getArguments();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds on the profile factory and adds the title, the save flag and contact mode, so Done
     * takes the contact branch.
     */
    public static SelectOptionListFragment newInstance(String optionType, Profile profile, String title, Boolean saveToDB,
                                                       Boolean isAddContact)
    {
        SelectOptionListFragment fragment = SelectOptionListFragment.newInstance(optionType, profile);
        Bundle args = fragment.getArguments();
        args.putString(TITLE, title);
        args.putBoolean(SAVE_TO_DB, saveToDB);
        args.putBoolean(ADD_CONTACT, isAddContact);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Contact mode for a contact, always for the SKILL type and never in onboarding.
     */
    public static SelectOptionListFragment newInstance(Contact profile)
    {
        Bundle args = new Bundle();
        args.putString("type", "SKILL");
        args.putParcelable(USER, Parcels.wrap(profile));
        args.putBoolean(FIRST_LAUNCH, false);
        args.putBoolean(ADD_CONTACT, true);
        SelectOptionListFragment fragment = new SelectOptionListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the adapters and the current selection across configuration
        // changes, so onCreate runs only once for this fragment.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // set Option type
        mOptionType = getArguments().getString("type");
        // The type check only logs. Any other value still reaches initAdapters, which then uses
        // the discount layout, and gets no toolbar title.
        if (mOptionType == null)
            Log.i(LOG_TAG, "Option's type isn't correct. Type = null");
        else if (!mOptionType.equals("SKILL") && !mOptionType.equals("DISCOUNT"))
            Log.i(LOG_TAG, "Option's type isn't correct. Type = null");

        // set user profile
        mProfile = Parcels.unwrap(getArguments().getParcelable("user"));
        // Arguments are read before initAdapters, because that method depends on mOptionType and
        // mProfile.
        mIsFirstLaunch = getArguments().getBoolean(FIRST_LAUNCH);
        mIsAddContact = getArguments().getBoolean(ADD_CONTACT);
        mTitle = getArguments().getString(TITLE);
        mInformation = getArguments().getBoolean(INFORMATION, false);
        // With no SAVE_TO_DB key, as for every factory except the one taking saveToDB, this is
        // true.
        mSaveToDB = getArguments().getBoolean(SAVE_TO_DB, true);


        // init Adapters for options view
        initAdapters();

        // The handler is created on the main thread, so mSearchQuery runs there and can read the
        // edit text.
        mSearchHandler = new Handler();
        mSearchQuery = new Runnable()
        {
            @Override
            public void run()
            {
                // mSearchEdit is assigned in onCreateView, and the runnable is posted only from
                // the text watcher set up there, so the field exists whenever this runs.
                searchOptions(Utils.deleteSpace(mSearchEdit.getText().toString()));
            }
        };

        // init footer view
        mFooterView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_option_progress, null, false);
    }

    /**
     * Creates the cloud adapter, with no cursor until the first result arrives, and the
     * selected-list adapter. It wires their listeners so a change in either updates both, then
     * seeds the selection from the profile.
     */
    private void initAdapters()
    {
        int buttonResId;
        if (this.mOptionType.equals("SKILL"))
            buttonResId = R.layout.view_select_option_item;
        else
            buttonResId = R.layout.view_select_option_item_discount;

        mCursorAdapter = new OptionsCursorAdapter(getActivity(),
                null,
                buttonResId,
                0
        );
        // Called by the cloud adapter when a tag is toggled; this side mirrors the change into the
        // horizontal list.
        mCursorAdapter.setOnSelectOptionListener(new OnSelectOptionCursorAdapterListener() {
            @Override
            public void addToSelectedOptions(Option option)
            {
                // New picks go to the front. The post below scrolls to position 0 after the list
                // has laid out the new item, so the pick is visible.
                mSelectedOptionsArrayAdapter.getSelectedOptions().add(0, option);
                mSelectedOptionsArrayAdapter.notifyDataSetChanged();
                // Re-evaluates the Done button after each change to the selection.
                isExitOrigin(mSelectedOptionsArrayAdapter.getSelectedOptions());

                // These callbacks come from taps on the cloud, which exists only after
                // onCreateView, so the list view has been assigned by then.
                if (mSelectedOptionsListView.getVisibility() != View.VISIBLE)
                    mSelectedOptionsListView.setVisibility(View.VISIBLE);
                mSelectedOptionsListView.post(new Runnable()
                {
                    @Override
                    public void run() {
                        // Scroll back to the start of the list
                        mSelectedOptionsListView.smoothScrollToPosition(0);
                    }
                });

            }

            @Override
            public void removeFromSelectedOptions(Option option)
            {
                // Removal uses the Option's equals to find the entry.
                mSelectedOptionsArrayAdapter.getSelectedOptions().remove(option);
                mSelectedOptionsArrayAdapter.notifyDataSetChanged();
                isExitOrigin(mSelectedOptionsArrayAdapter.getSelectedOptions());

                mSelectedOptionsListView.post(new Runnable()
                {
                    @Override
                    public void run() {
                        // Scroll back to the start of the list
                        mSelectedOptionsListView.smoothScrollToPosition(0);
                    }
                });
                // Hides the horizontal list once the last selected option is gone.
                hideSelectedOptionListView();
            }
        });

        if (this.mOptionType.equals("SKILL")) {}

        mSelectedOptionsArrayAdapter = new SelectedOptionsArrayAdapter(getActivity(),
                R.layout.hlist_item_skill, this.mSelectedOptionsList, mProfile);
        // Deleting from the horizontal list also clears the option in the cloud adapter and
        // redraws the cloud, so the tag no longer shows as selected.
        mSelectedOptionsArrayAdapter.setDeleteOptionListener(new OnDeleteOptionArrayAdapterListener()
        {
            @Override
            public void onDeleteOption(Option option)
            {
                mCursorAdapter.getSelectedOptions().remove(option);
                mCursorAdapter.notifyDataSetChanged();
                mCloudTag.draw();

                mSelectedOptionsArrayAdapter.getSelectedOptions().remove(option);
                mSelectedOptionsArrayAdapter.notifyDataSetChanged();
                hideSelectedOptionListView();

                isExitOrigin(mSelectedOptionsArrayAdapter.getSelectedOptions());
            }
        });

        // load user's options
        if (mProfile != null)
        {
            List<Option> mUserOptions = mProfile.getOptions();

            mCursorAdapter.setProfile(mProfile);
            mSelectedOptionsArrayAdapter.setProfile(mProfile);

            if (mUserOptions != null && !mUserOptions.isEmpty())
            {
                // Clearing first keeps the list equal to the profile's matching options rather
                // than adding to what it held.
                mSelectedOptionsList.clear();
                // The id handed to the adapters depends on the profile subtype; any other subtype
                // leaves the id unset.
                if (mProfile instanceof User)
                {
                    mCursorAdapter.setUserId(((User) mProfile).getUserId());
                    mSelectedOptionsArrayAdapter.setUserId(((User) mProfile).getUserId());
                }
                else if (mProfile instanceof Contact)
                {
                    mCursorAdapter.setUserId(((Contact) mProfile).getContactId());
                    mSelectedOptionsArrayAdapter.setUserId(((Contact) mProfile).getContactId());
                }

                for(Option option : mUserOptions)
                {
                    // Compared with equals on the option's type, so an option with a null type
                    // would throw here.
                    if(option.getType().equals(mOptionType))
                    {
                        mSelectedOptionsList.add(option);
                        Log.i(LOG_TAG, "option: " + option + " is selected");
                        mCursorAdapter.addToSelectedOptions(option);
                    }
                }
                mSelectedOptionsArrayAdapter.notifyDataSetChanged();
                mCursorAdapter.notifyDataSetChanged();
            }
        }

        // A tap on a tag hides the keyboard and drops focus so the cloud is not covered; confirm
        // and decline do nothing on this screen.
        mCursorAdapter.setOptionClick(new OptionsCursorAdapter.OptionSelectCallBack() {
            @Override
            public void onPressConfirm(View v, Option option){
            }

            @Override
            public void onPressDecline(View v, Option option) {
            }

            @Override
            public void onClick(View v, Boolean isCheck, Option option) {
                hideKeyboard(mSearchEdit);
                mSearchEdit.clearFocus();

            }
        });
    }

    /**
     * Decides whether Done is shown. On first launch it always is, and with no profile it never
     * is. Otherwise it is hidden when the profile and the selection are both empty, or when the
     * selection's hashCode as a set equals that of the profile's options of this type.
     */
    private void isExitOrigin(List<Option> options) {
        if (mIsFirstLaunch){
            setVisibleDone(true);
        } else if (mProfile == null){
            setVisibleDone(false);
        } else {
            if ((mProfile.getOptions() == null || mProfile.getOptions().size() == 0) && options.size() == 0){
                setVisibleDone(false);
                return;
            }
            int optionsMyProfile;
            if (mProfile.getOptions(mOptionType) == null){
                optionsMyProfile = 0;
            } else {
                // Compared as sets, so the same options in a different order are no change, and
                // none of this type hashes to 0 as a missing list does.
                optionsMyProfile = new HashSet<>(mProfile.getOptions(mOptionType)).hashCode();
            }
            // Example: the profile holds SKILL {A, B} and the selection is [B, A]. Both sets hash
            // the same, so Done is hidden. With the selection [A] the hashes differ and Done
            // shows.
            if (optionsMyProfile == new HashSet<>(options).hashCode()){
                setVisibleDone(false);
            } else {
                setVisibleDone(true);
            }

        }
    }

    private void hideSelectedOptionListView()
    {
        // The null check covers calls made before onCreateView has assigned the list view.
        if (mSelectedOptionsArrayAdapter.isEmpty() && mSelectedOptionsListView != null)
            mSelectedOptionsListView.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_select_option, container, false);

        mAvaView = (ImageView) rootView.findViewById(R.id.picture_ava);
        text_title = (TextView) rootView.findViewById(R.id.text_title);
        text_descr = (TextView) rootView.findViewById(R.id.text_descr);
        mInfo = rootView.findViewById(R.id.btn_info);

        // The tutorial stub is chosen by type on the first press and then toggled between visible
        // and gone.
        if (mInformation){
            mInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewStub == null){
                        ViewStub newSkillStub = (ViewStub)rootView.findViewById(
                                mOptionType.equals("DISCOUNT")
                                        ? R.id.stub_tutorial_discount
                                        : R.id.stub_tutorial_skill);
                        viewStub = newSkillStub.inflate();
                    }
                    if (viewStub.getVisibility() == View.VISIBLE)
                        viewStub.setVisibility(View.GONE);
                    else
                        viewStub.setVisibility(View.VISIBLE);
                }
            });
        }else {
            mInfo.setVisibility(View.GONE);
        }

        // Only the signed-in user's own profile loads the stored avatar by id. Contacts, other
        // users and a null profile get a generated avatar.
        if (mProfile instanceof User && ((User) mProfile).getUserId().equals(VideApplication.getInstance().getPreferenceHelper().restoreUserId()))
            AvatarGenerator.getUserAvatar(getActivity(), mAvaView, ((User)mProfile).getUserId(), CommonDeff.AVA_IMAGE_MEDIUM_SIZE, null);
        else
            AvatarGenerator.genAvatar(getActivity(), mAvaView, mProfile, CommonDeff.AVA_IMAGE_MEDIUM_SIZE);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.secondLoginScreenToolbar);

        // A custom title applies only to skills; discounts always use the fixed label.
        if(mOptionType.equals("SKILL"))
        {
            if (mTitle != null)
                toolbar.setTitle(mTitle);
            else
                toolbar.setTitle(R.string.label_skills);
        }
        else if(mOptionType.equals("DISCOUNT"))
            toolbar.setTitle(R.string.label_discounts);


        // The toolbar becomes the support action bar, and onCreateOptionsMenu then inflates
        // menu_done into the activity menu and keeps a reference to the Done item.
        toolbar.inflateMenu(R.menu.menu_done);

        ((ActionBarActivity)getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_compat);
        // Navigation hands off to the activity's back handling, so nothing is sent when leaving
        // this way.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });


        mSearchEdit = (EditText) rootView.findViewById(R.id.searchOptionsEdit);
        // Enter or Search with fewer than SEARCH_LEN characters, once spaces are removed, only
        // shows a warning. Returning false lets the key be handled normally.
        mSearchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)
                        && Utils.deleteSpace(mSearchEdit.getText().toString()).length() < SEARCH_LEN
                        ) {
                    Utils.showToast(getString(R.string.label_incorrect_search));
                }
                return false;
            }
        });

        mSearchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every edit first switches to the loading state, which clears the cloud and shows
                // its spinner, and cancels any pending query.
                searchAnimation(SEARCH_START);
                mSearchHandler.removeCallbacks(mSearchQuery);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSearchHandler.removeCallbacks(mSearchQuery);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Below SEARCH_LEN characters the screen returns to idle; otherwise a query is
                // posted after SEARCH_DELAY. Example: after "ja" nothing is sent; after "jav" a
                // query is sent 500 ms later unless another edit cancels it first.
                if (s.length() >= 0 && s.length() < SEARCH_LEN) {
                    searchAnimation(SEARCH_BEFORE);
                } else {
                    mSearchHandler.postDelayed(mSearchQuery, SEARCH_DELAY);
                }
            }
        });

        // Losing focus hides the soft keyboard; any exception from hiding it is only logged.
        mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    try {
                        hideKeyboard(v);
                    } catch (Exception e){
                        Log.e("Error", e.getMessage());
                    }
                }
            }
        });

        mCloudTag = (CloudTag) rootView.findViewById(R.id.cloudTag);
        // Scrolling hides the keyboard, and reaching the bottom asks for the next page from offset
        // totalItem.
        mCloudTag.setOnScrollViewChange(new OnScrollViewListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                hideKeyboard(mSearchEdit);
                mSearchEdit.clearFocus();
            }

            @Override
            public void onScrollBottomDetect(int totalItem) {
                loadingMoreOptions(totalItem);
            }

            @Override
            public void onScrollTopDetect() {

            }
        });

        // The footer button in the cloud offers to add the typed text as a new option; it is
        // labelled and shown only in the results state.
        mBtnNotEquals = mCloudTag.findViewById(R.id.add_skill_button);
        mTextBtnNotEquals = (TextView) mBtnNotEquals.findViewById(R.id.text_add_button);


        // The empty-results layout has its own add button, relabelled with the query in
        // populateOptionsListView.
        mEmptyOptionList = rootView.findViewById(R.id.empty_search_layout);

        mButtonAddSkill = mEmptyOptionList.findViewById(R.id.add_skill_button);
        TextView textButton = (TextView) mButtonAddSkill.findViewById(R.id.text_add_button);

        // Buttons and header texts are styled by type; for any other type the layout's defaults
        // stay.
        switch(this.mOptionType){
            case "SKILL":
                Utils.setBackground(mBtnNotEquals, getResources().getDrawable(R.drawable.btn_rounded_blue));
                mTextBtnNotEquals.setTextColor(getResources().getColor(R.color.button_rounded_stroke_color_light_blue));

                Utils.setBackground(mButtonAddSkill, getResources().getDrawable(R.drawable.btn_rounded_blue));
                textButton.setTextColor(getResources().getColor(R.color.button_rounded_stroke_color_light_blue));
                textButton.setText(getString(R.string.label_button_add_discount));
                textButton.setText(getString(R.string.label_button_add_skill));

                // The "friend" texts are used when the profile is a contact or another user. A
                // null profile or the signed-in user's own profile gets the personal texts.
                if (mProfile != null && (!(mProfile instanceof User) || !((User) mProfile).getUserId().equals(VideApplication.getInstance().getPreferenceHelper().restoreUserId()))) {
                    text_title.setText(getString(R.string.add_option_friend_skill_title));
                    text_descr.setText(getString(R.string.add_option_friend_skill_descr));
                }else {
                    text_title.setText(getString(R.string.add_option_skill_title));
                    text_descr.setText(getString(R.string.add_option_skill_descr));
                }

                break;
            case "DISCOUNT":
                Utils.setBackground(mBtnNotEquals, getResources().getDrawable(R.drawable.btn_rounded_yellow));
                mTextBtnNotEquals.setTextColor(getResources().getColor(R.color.button_rounded_stroke_color_dark_yellow));

                Utils.setBackground(mButtonAddSkill, getResources().getDrawable(R.drawable.btn_rounded_yellow));
                textButton.setTextColor(getResources().getColor(R.color.button_rounded_stroke_color_dark_yellow));
                textButton.setText(getString(R.string.label_button_add_discount));

                text_title.setText(getString(R.string.add_option_discouint_title));
                text_descr.setText(getString(R.string.add_option_discount_descr));
                break;
            default:
                break;
        }
        // Both add buttons use the same handler, which adds the current query as an option.
        mButtonAddSkill.setOnClickListener(new OnClickAddOption());
        mLoadingOptionListProgress = (ProgressWheel) rootView.findViewById(R.id.empty_progress_wheel);

        mSelectedOptionsListView = (HListView) rootView.findViewById(R.id.selectedOptionsList);
        mSelectedOptionsListView.setAdapter(mSelectedOptionsArrayAdapter);

        // After a retained-instance recreate, or when the profile seeded a selection, the list
        // shows at once.
        if (!mSelectedOptionsArrayAdapter.isEmpty() && mSelectedOptionsListView.getVisibility() != View.VISIBLE)
            mSelectedOptionsListView.setVisibility(View.VISIBLE);

        // Starts idle with the search field focused.
        searchAnimation(SEARCH_BEFORE);
        return rootView;
    }

    private void searchAnimation(int status) {
        searchAnimation(status, false);
    }

    /**
     * Hides every panel and then shows only the one for the state. BEFORE just focuses the field,
     * START shows the cloud with a spinner, END shows the results and, when isAddTag is true, the
     * add footer, and EMPTY shows the empty layout.
     */
    private void searchAnimation(int status, Boolean isAddTag){
        if (viewStub != null){
            viewStub.setVisibility(View.GONE);
        }
        mCloudTag.setVisibility(View.GONE);
        mCloudTag.setVisibleFooter(View.GONE);
        mCloudTag.hideProgress();
        mEmptyOptionList.setVisibility(View.GONE);

        if (status == SEARCH_BEFORE){
            mSearchEdit.requestFocus();
        } else if (status == SEARCH_START){
            mCloudTag.setVisibility(View.VISIBLE);
            mCloudTag.clearCloud();
            mCloudTag.showProgress();
        } else if (status == SEARCH_END){
            mCloudTag.setVisibility(View.VISIBLE);
            mCloudTag.hideProgress();
            if (isAddTag){
                // The footer text is formatted with the query after spaces are removed, the same
                // text OnClickAddOption would add.
                mTextBtnNotEquals.setText(String.format(getString(R.string.label_button_add_custom_skill), Utils.deleteSpace(mSearchEdit.getText().toString())));
                mBtnNotEquals.setOnClickListener(new OnClickAddOption());
                mCloudTag.setVisibleFooter(View.VISIBLE);
            }
        } else if (status == SEARCH_EMPTY){
            mEmptyOptionList.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Pages through results by offset, for example asking for the page from offset 20 when 20
     * items are shown. Any pending delayed query is cancelled first so it cannot reset the list to
     * the first page. An empty query is sent as Constants.EMPTY_QUERY.
     */
    private void loadingMoreOptions(int totalItemCount)
    {
        if (mSearchEdit != null && !TextUtils.isEmpty(Utils.deleteSpace(mSearchEdit.getText().toString())))
        {
            mSearchHandler.removeCallbacks(mSearchQuery);
            ConnectionManager.getInstance().receiveChoiceOptionList(Constants.QUERY_LIMIT, totalItemCount, Utils.deleteSpace(mSearchEdit.getText().toString()), mOptionType);
        }
        else
        {
            mSearchHandler.removeCallbacks(mSearchQuery);
            ConnectionManager.getInstance().receiveChoiceOptionList(Constants.QUERY_LIMIT, totalItemCount, Constants.EMPTY_QUERY, mOptionType);
        }
    }


    /**
     * Refuses text whose lower-case form is in the application's ban list. Otherwise it shows
     * Done, shows progress and asks the server to create the option; the answer arrives as
     * Events.AddOption.
     */
    class OnClickAddOption implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            String query = Utils.deleteSpace(mSearchEdit.getText().toString());
            List<String> banList = VideApplication.getInstance().banList;
            if (!VideApplication.getInstance().banList.contains(query.toLowerCase())) {
                setVisibleDone(true);
                showGlobalProgress();
                ConnectionManager.getInstance().addOption(Utils.deleteSpace(mSearchEdit.getText().toString()), SelectOptionListFragment.this.mOptionType);
            } else{
                Utils.showToast(getString(R.string.label_ban_message));
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only while started; onStop unregisters, so result events are handled only
        // while the screen is visible.
        EventBus.getDefault().register(this);
    }

    private boolean isEqualOptionType(DownloadedObjectList<Option> downloadedOptions)
    {
        if (downloadedOptions != null
                && downloadedOptions.getObjectList() != null
                && !downloadedOptions.getObjectList().isEmpty())
        {
            return ((Option) downloadedOptions.getObjectList().get(0)).getType().equals(mOptionType);
        }

        return false;
    }

    

    /**
     * A result that arrives when the field holds fewer than SEARCH_LEN characters is ignored and
     * the screen stays idle, so a late reply cannot fill the cloud after the user cleared the
     * text.
     */
    private void populateOptionsListView(Events.GetOptionsForChoiceEvent event)
    {
        if (mSearchEdit.getText().length() >= 0 && Utils.deleteSpace(mSearchEdit.getText().toString()).length() < SEARCH_LEN) {
            searchAnimation(SEARCH_BEFORE);
        } else {
            mDownloadedOptions = event.getOptions();
            Log.i(LOG_TAG, "Cursor count: " + event.getResult().getCount());
            // changeCursor also closes the cursor shown before, so each result replaces the last
            // one.
            mCursorAdapter.changeCursor(event.getResult());
            mCursorAdapter.notifyDataSetChanged();

            if (mCursorAdapter == null || mCursorAdapter.isEmpty()) {
                // With no results, the empty layout's add button is labelled with the query so the
                // user can create it.
                TextView textButton = (TextView) mButtonAddSkill.findViewById(R.id.text_add_button);
                textButton.setText(String.format(getString(R.string.label_button_add_custom_skill), Utils.deleteSpace(mSearchEdit.getText().toString())));
                searchAnimation(SEARCH_EMPTY);
            } else {
                // An exact case-insensitive title match hides the add footer. Example: the query
                // "java" with results "Java" and "JavaScript" gives no footer, while the query
                // "jav" gets one.
                boolean isContains = false;
                for (Option i : event.getOptions().getObjectList()) {
                    if (i.getTitle().equalsIgnoreCase(Utils.deleteSpace(mSearchEdit.getText().toString()))) {
                        isContains = true;
                        break;
                    }
                }

                mCloudTag.setAdapter(mCursorAdapter);
                mCloudTag.draw();
                searchAnimation(SEARCH_END, !isContains);
            }
        }
    }


    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // changeCursor closes the cursor of the last result shown.
        mCursorAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_done, menu);
        // Before this runs mBtnDone is null and setVisibleDone does nothing, so Done's visibility
        // is worked out again here once the item exists.
        mBtnDone = menu.findItem(R.id.action_done);
        isExitOrigin(mSelectedOptionsArrayAdapter.getSelectedOptions());
    }

    private void setVisibleDone(Boolean isVisible) {
        if (mBtnDone != null)
            mBtnDone.setVisible(isVisible);
    }

    /**
     * Always asks for the first page, at ZERO_OFFSET; an empty query is sent as
     * Constants.EMPTY_QUERY.
     */
    private void searchOptions(String searchQuery)
    {
        if (TextUtils.isEmpty(searchQuery))
            ConnectionManager.getInstance().receiveChoiceOptionList(Constants.QUERY_LIMIT, Constants.ZERO_OFFSET, Constants.EMPTY_QUERY, mOptionType);
        else
            ConnectionManager.getInstance().receiveChoiceOptionList(Constants.QUERY_LIMIT, Constants.ZERO_OFFSET, searchQuery, mOptionType);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.action_done:
                sendOptionAndShowNextFragment();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Three paths. When editing a profile, the selection is sent and the screen goes back. In
     * contact mode the options are sent with the save flag, AddContact is posted as a sticky
     * event, and the screen goes back. In onboarding the selection is stored on the profile, sent,
     * and the next screen opens.
     */
    private void sendOptionAndShowNextFragment()
    {
        if(VideApplication.getInstance().page == 2){
            ConnectionManager.getInstance().isShowDialogContactDetails = true;
        }

        // The cloud is cleared before the screen is left or replaced.
        mCloudTag.clear();

        if (!mIsFirstLaunch && !mIsAddContact)
        {
            if (mProfile != null)
            {
                ConnectionManager.getInstance().sendProfileOptionList(
                        mProfile,
                        mSelectedOptionsArrayAdapter.getSelectedOptions(),
                        mOptionType,
                        false
                );
            }
                getActivity().onBackPressed();

        }
        else
        {
            if (mIsAddContact)
            {
                if (mProfile != null) {

                    // This branch casts mProfile to Contact when posting AddContact, so contact
                    // mode needs a Contact profile.
                    ConnectionManager.getInstance().sendProfileOptionList(
                            mProfile,
                            mSelectedOptionsArrayAdapter.getSelectedOptions(),
                            mOptionType,
                            true,
                            mSaveToDB
                    );
                    EventBus.getDefault().postSticky(new Events.AddContact((Contact)mProfile, false));
                }
                getActivity().onBackPressed();
            }
            else {
                // With no profile, onboarding falls back to the user restored from preferences.
                if (mProfile == null )
                    mProfile = VideApplication.getInstance().getPreferenceHelper().restoreUser();
                mProfile.addOptions(mSelectedOptionsArrayAdapter.getSelectedOptions());

                ConnectionManager.getInstance().sendProfileOptionList(
                        mProfile,
                        mSelectedOptionsArrayAdapter.getSelectedOptions(),
                        mOptionType,
                        false
                );
                mProfile.addUniqueOptions(
                        mSelectedOptionsArrayAdapter.getSelectedOptions());
                // Onboarding order: the skills screen leads to discounts, and discounts lead to
                // the "contact" screen.
                if(mOptionType.equals("SKILL")){
                    showFragment(DummyScreenLoginFragment.newInstance("DISCOUNT", mProfile));
                } else if(mOptionType.equals("DISCOUNT")){
                    showFragment(DummyScreenLoginFragment.newInstance("contact", mProfile));
                }
            }
        }
    }

    public void onEventMainThread(Events.GetOptionsForChoiceEvent event)
    {
        // A reply without options or cursor shows the empty layout and stops the spinner in place
        // of drawing results.
        if (event.getOptions() != null && event.getResult() != null) {
            populateOptionsListView(event);
        } else {
            mEmptyOptionList.setVisibility(View.VISIBLE);
            mLoadingOptionListProgress.setVisibility(View.GONE);
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * The refreshed profile replaces the current one only when a contact is being edited, and both
     * adapters receive it.
     */
    public void onEventMainThread(Events.GetContactEvent event)
    {
        if (event != null && event.isSuccess()){
            if (mProfile instanceof Contact) {
                mProfile = event.getResult();
                mCursorAdapter.setProfile(mProfile);
                mSelectedOptionsArrayAdapter.setProfile(mProfile);
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEventMainThread(Events.AddOption event)
    {
        // On success the new option goes to the front of the selection and is marked in the cloud
        // adapter. The search then runs again so the option appears among the tags.
        if (event.isSuccess())
        {
            Option option = event.getResult();

            Log.i(LOG_TAG, "option: " + option + " is selected");

            // add option to select
            mSelectedOptionsArrayAdapter.insert(option, 0);
            mSelectedOptionsArrayAdapter.notifyDataSetChanged();
            mCursorAdapter.addToSelectedOptions(option);
            mCursorAdapter.notifyDataSetChanged();

            searchOptions(Utils.deleteSpace(mSearchEdit.getText().toString()));

            mCloudTag.draw();

            if (mSelectedOptionsListView.getVisibility() != View.VISIBLE)
                mSelectedOptionsListView.setVisibility(View.VISIBLE);
        } else
        {
            // On failure the title, lower-cased, joins the ban list, so OnClickAddOption rejects
            // the same text next time without asking the server.
            if (event.getResult() != null)
                VideApplication.getInstance().banList.add(event.getResult().getTitle().toLowerCase());
            Utils.showToast(getString(R.string.label_ban_message));
        }
        // Progress is hidden on both success and failure.
        hideGlobalProgress();

        EventBus.getDefault().removeStickyEvent(event);
    }

    // These four values are the states searchAnimation tests with ==, so they must stay distinct.
    final int SEARCH_BEFORE = 0;
    final int SEARCH_START = 1;
    final int SEARCH_END = 2;
    final int SEARCH_EMPTY = 3;
    /**
     * Delay in milliseconds between the last edit and the search request.
     */
    private static final long   SEARCH_DELAY = 500;
    Boolean mSaveToDB = true;
    /**
     * Minimum query length, counted without spaces in most checks, before a search is sent or a
     * result is shown.
     */
    private static final int SEARCH_LEN = 3;
    private static final int VISIBLE_THRESHOLD = 5;
    /**
     * Add button inside the empty-results layout; its label is set per type in onCreateView and
     * replaced with the query in populateOptionsListView.
     */
    View mButtonAddSkill;
}
