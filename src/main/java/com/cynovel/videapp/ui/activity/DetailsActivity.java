/*
 * A host activity that shows one of several detail fragments, chosen by the FRAGMENT string extra.
 * onCreate copies the Intent extras into fields first, and createFragment then passes the fields
 * each chosen fragment needs to its factory. A value with no matching case gives a null fragment.
 */
package com.cynovel.videapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cynovel.videapp.R;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.ui.UiConstants;
import com.cynovel.videapp.ui.fragment.AddContactFragment;
import com.cynovel.videapp.ui.fragment.AgreementFragment;
import com.cynovel.videapp.ui.fragment.BaseFragment;
import com.cynovel.videapp.ui.fragment.ContactDetailFragment;
import com.cynovel.videapp.ui.fragment.ContactSelectedFragment;
import com.cynovel.videapp.ui.fragment.CurrentUserDetailFragment;
import com.cynovel.videapp.ui.fragment.FeedbackFragment;
import com.cynovel.videapp.ui.fragment.NewsDetailFragment;
import com.cynovel.videapp.ui.fragment.RelatedDiscountDetailsFragment;
import com.cynovel.videapp.ui.fragment.RelatedSkillDetailsFragment;
import com.cynovel.videapp.ui.fragment.SelectOptionListFragment;

import org.parceler.Parcels;

public class DetailsActivity extends SingleFragmentActivity {
    private static final String LOG_TAG = DetailsActivity.class.getSimpleName();

    /**
     * These are filled from Intent extras in onCreate and read only by _createFragment. Extras
     * that are absent leave a field null, 0 or false.
     */
    private Profile mProfile;
    private Option mOption;
    private News mNews;
    private int mNewsId;
    private String mOptionType;
    private String mWindowType;
    private boolean mIsPushStart;

    @Override
    protected Fragment createFragment() {
        return _createFragment(mWindowType);
    }

    private Fragment _createFragment(String fragment) {
        BaseFragment createdFragment;

        // Switching on a null String throws, so the FRAGMENT extra must be present.
        switch (fragment) {
            case UiConstants.AGREEMENT:
                createdFragment = AgreementFragment.newInstance();
                break;
            case UiConstants.CONTACT_DETAILS:
                createdFragment = ContactDetailFragment.newInstance(mProfile, false, mIsPushStart);
                break;
            case UiConstants.ADD_CONTACT:
                createdFragment = AddContactFragment.newInstance();
                break;
            case UiConstants.FEEDBACK_DETAILS:
                createdFragment = FeedbackFragment.newInstance();
                break;
            case UiConstants.CONTACT_SELECTED_LIST:
                createdFragment = ContactSelectedFragment.newInstance();
                break;
            case UiConstants.NEWS_DETAILS:
                // News opened from the app gets id 0 and false. The push variant passes the
                // NEWS_ID extra and true, so the fragment can work from an id even when no object
                // is sent.
                createdFragment = NewsDetailFragment.newInstance(mNews, 0, false);
                break;
            case UiConstants.NEWS_DETAILS_PUSH:
                createdFragment = NewsDetailFragment.newInstance(mNews, mNewsId, true);
                break;
            case UiConstants.PROFILE_DETAILS:
                // The USER extra must hold a User, or be absent, or this cast throws
                // ClassCastException.
                createdFragment = CurrentUserDetailFragment.newInstance((User) mProfile, mIsPushStart);
                break;
            case UiConstants.PROFILE_DETAILS_WITH_TOOLBAR:
                createdFragment = CurrentUserDetailFragment.newInstance((User) mProfile, mIsPushStart, true);
                break;
            case UiConstants.RELATED_SKILL_DETAILS:
                createdFragment = RelatedSkillDetailsFragment.newInstance(mOption);
                break;
            case UiConstants.RELATED_DISCOUNT_DETAILS:
                createdFragment = RelatedDiscountDetailsFragment.newInstance(mOption);
                break;
            case UiConstants.SET_OPTIONS:
                // SET_OPTIONS adds a title string from label_skills_contact, while
                // CURRENT_SET_OPTIONS below uses the factory overload without one.
                createdFragment = SelectOptionListFragment.newInstance(mOptionType, mProfile, getString(R.string.label_skills_contact));
                break;
            case UiConstants.CURRENT_SET_OPTIONS:
                createdFragment = SelectOptionListFragment.newInstance(mOptionType, mProfile);
                break;
            // An unknown FRAGMENT value gives null, and the superclass receives that null from
            // createFragment.
            default:
                createdFragment = null;
        }
        return createdFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        mProfile = (Profile) Parcels.unwrap(intent.getParcelableExtra(UiConstants.USER));
        mOption = (Option) Parcels.unwrap(intent.getParcelableExtra(UiConstants.OPTION));
        mNews = (News) Parcels.unwrap(intent.getParcelableExtra(UiConstants.NEWS_OBJ));
        // getExtras() returns null for an Intent with no extras, so at least one extra must be
        // present. A missing NEWS_ID gives 0.
        mNewsId = intent.getExtras().getInt(UiConstants.NEWS_ID, 0);
        mOptionType = intent.getStringExtra(UiConstants.OPTION_TYPE);
        // If START_FROM_PUSH is absent, this is false.
        mIsPushStart = intent.getExtras().getBoolean(UiConstants.START_FROM_PUSH);
        mWindowType = intent.getStringExtra(UiConstants.FRAGMENT);

        // The fields are set before super.onCreate, so they are ready if the superclass calls
        // createFragment during its own onCreate.
        super.onCreate(savedInstanceState);
    }
}
