/*
 * Skill variant of the option-list screen: it passes the option type and an optional search query
 * to the base class through arguments. It feeds EventBus skill results into the base list methods.
 * Related-skill results fill the list, and search results go to searchOptions.
 */
package com.cynovel.videapp.ui.fragment;

import android.os.Bundle;
import android.util.Log;

import com.cynovel.videapp.R;
import com.cynovel.videapp.tool.Events;

import de.greenrobot.event.EventBus;

public class SkillListFragment extends OptionListBaseFragment {

    private static final String LOG_TAG = SkillListFragment.class.getSimpleName();

    public static SkillListFragment newInstance(String optionType) {
        // Without a query, the query argument is stored as null.
        return newInstance(optionType, null);
    }

    public static SkillListFragment newInstance(String optionType, String query) {
        Bundle args = new Bundle();
        args.putString("option_type", optionType);
        args.putString("query", query);
        SkillListFragment selectSkillFragment = new SkillListFragment();
        selectSkillFragment.setArguments(args);
        return selectSkillFragment;
    }

    @Override
    protected int getResourceButton() {
        return R.layout.view_select_option_item;
    }

    public void onEventMainThread(Events.GetRelatedSkillsEvent event) {
        if (event.isSuccess()) {
            mCount = event.getCount();
            // mCount takes the total reported by the event, while mCursorCount counts the rows in
            // the result, or 0 when the result is null.
            mCursorCount = (event.getResult() != null ? event.getResult().getCount() : 0);
            populateListView(event.getResult(), mCount);
            Log.i(LOG_TAG, "total: " + mCount + " cursor count: " + mCursorCount);
            Log.i(LOG_TAG, "empty listView!");
        } else {
            Log.i(LOG_TAG, "event isn't success or type != SKILL");
        }
        // Removing the sticky event stops it from being delivered again on the next sticky
        // registration.
        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEventMainThread(Events.GetCurrentUserSkillsTextEvent event) {
        // Success changes nothing here; the event is only consumed.
        if (event.isSuccess()) {
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEventMainThread(Events.SearchSkillsEvent event) {
        if (event.isSuccess()) {
            searchOptions(event.getResult());
        }
    }

    @Override
    protected String getEmptyText() {
        return getResources().getString(R.string.empty_search_skill);
    }

}
