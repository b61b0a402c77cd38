/*
 * Switches between a skill list and a discount list with two radio buttons and shows the chosen
 * list in a container view. It passes search queries received on the event bus to the list on
 * display. The static mPage records the chosen tab. replaceFragment builds a new list fragment
 * only when there is none, or when the current one is of the other kind. showTagFragment then puts
 * that fragment into the container. Each time the view is built, the skill tab is checked and the
 * list is built for the tab in mPage.
 */
package com.cynovel.videapp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.cynovel.videapp.R;
import com.cynovel.videapp.tool.Events;

import de.greenrobot.event.EventBus;

public class SearchFragment extends BaseFragment {

    private static final String LOG_TAG = SearchFragment.class.getSimpleName();


    // Argument key
    static final String QUERY = "query";

    /**
     * Tab codes for mPage; comparisons use equals because these are Integer objects.
     */
    private final Integer  DISCOUNT = 1;
    private final Integer SKILL = 2;
    /**
     * This field is static, so its value is shared by every instance; onCreate resets it to the
     * skill tab.
     */
    private static Integer mPage;


    RadioButton mBtnDiscount;
    RadioButton mBtnSkill;
    View mContainer;
    OptionListBaseFragment fragment;
    String mOptionType = "DISCOUNT";
    // Return a new instance of a fragment
    public static SearchFragment newInstance() {
        // With no query, the QUERY argument is stored as null.
        return newInstance(null);
    }

    // Return a new instance of a fragment with parameters
    public static SearchFragment newInstance(String query) {
        Bundle args = new Bundle();
        SearchFragment fragment = new SearchFragment();
        args.putString(QUERY, query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back from onStop, the reference is taken again from the list fragment on display.
        if (fragment == null) {
            fragment = (OptionListBaseFragment) getFragmentManager().findFragmentById(mContainer.getId());
        }
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // Dropping the list reference makes a rebuilt view build a new list fragment; otherwise
        // onStart takes up the one on display again.
        fragment = null;
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This matches the skill button, which onCreateView checks.
        mPage = SKILL;

    }

    private void showTagFragment(Fragment fragment) {

        // replace removes whatever fragment the container holds. commit is asynchronous, so the
        // new list appears only after the transaction runs.
        getFragmentManager().beginTransaction().replace(mContainer.getId(), (Fragment) fragment).commit();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_main, container, false);
        mContainer = rootView.findViewById(R.id.option_container);
        mBtnSkill = (RadioButton) rootView.findViewById(R.id.radioBtnSkill);
        mBtnDiscount = (RadioButton) rootView.findViewById(R.id.radioBtnDiscount);
        // The button is checked before the listeners are attached, so RadioListener does not fire
        // for it; the calls below build the first list instead.
        mBtnSkill.setChecked(true);
        mBtnSkill.setTextColor(getResources().getColor(R.color.white_color));

        mBtnDiscount.setOnCheckedChangeListener(new RadioListener());
        mBtnSkill.setOnCheckedChangeListener(new RadioListener());

        // After onStop has cleared the reference, this builds a fresh list for the tab in mPage.
        replaceFragment();
        showTagFragment(fragment);
        return rootView;
    }

    private void replaceFragment() {
        Boolean discount = mBtnDiscount.isChecked();
        Boolean skill = mBtnSkill.isChecked();
        // Example: with mPage set to DISCOUNT and a SkillListFragment shown, a new
        // DiscountListFragment is built. If a DiscountListFragment is already held, it is kept.
        if (mPage.equals(DISCOUNT) && (fragment == null || (fragment instanceof SkillListFragment))) {
            fragment = null;
            fragment = DiscountListFragment.newInstance("DISCOUNT");
        } else if (mPage.equals(SKILL) && (fragment == null || (fragment instanceof DiscountListFragment))) {
            fragment = null;

            fragment = SkillListFragment.newInstance("SKILL");
        }
    }

    // Event Bus receiving a search query
    public void onEventMainThread(Events.SearchSkillsEvent event) {
        if (event != null) {
            if (event.isSuccess()) {
                // Search the shown option list for the received query
                String searchTag = event.getResult();
                // The search goes to the list held in the reference, and searchOptions restarts it
                // at offset zero.
                fragment.searchOptions(searchTag);
            }
        }
        // Stop observing sticky event
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Checking one button unchecks the other, so both fire; only the call for the newly checked
     * button acts.
     */
    class RadioListener implements RadioButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {

            if (buttonView == mBtnDiscount && isChecked) {
                // The button that is not chosen goes back to green text, and the chosen one turns
                // white.
                mBtnSkill.setTextColor(getResources().getColor(R.color.icon_add_green));
                buttonView.setTextColor(getResources().getColor(R.color.white_color));
                mOptionType = "DISCOUNT";
                mPage = DISCOUNT;
                replaceFragment();
                showTagFragment(fragment);
            }
            if (buttonView == mBtnSkill && isChecked) {
                mBtnDiscount.setTextColor(getResources().getColor(R.color.icon_add_green));
                buttonView.setTextColor(getResources().getColor(R.color.white_color));
                mOptionType = "SKILL";
                mPage = SKILL;
                replaceFragment();
                showTagFragment(fragment);
            }
        }
    }
}
