/*
 * Lists options of a given type, with an optional search query, as results arrive on the main
 * thread through EventBus. Related-discount results go to populateListView with the total count
 * and the cursor's row count, and search results go to searchOptions. The related-discount and
 * current-user-text handlers remove their sticky event once handled; the search handler leaves its
 * event in place.
 */
package com.cynovel.videapp.ui.fragment;

import android.os.Bundle;
import android.util.Log;

import com.cynovel.videapp.R;
import com.cynovel.videapp.tool.Events;

import de.greenrobot.event.EventBus;

public class DiscountListFragment extends OptionListBaseFragment {


    private static final String LOG_TAG = DiscountListFragment.class.getSimpleName();

    /**
     * Delegates with a null query.
     */
    public static DiscountListFragment newInstance(String optionType) {

        return newInstance(optionType, null);
    }

    public static DiscountListFragment newInstance(String type, String query) {
        Bundle args = new Bundle();
        args.putString("option_type", type);
        args.putString("query", query);
        DiscountListFragment fragment = new DiscountListFragment();
        fragment.setArguments(args);
        return fragment;
    }

      

    public void onEventMainThread(Events.GetRelatedDiscountsEvent event) {
        if (event.isSuccess()) {
            mCount = event.getCount();
            // mCount is the total reported by the event, and the cursor count falls back to 0 when
            // no cursor came back.
            mCursorCount = event.getResult() != null ? event.getResult().getCount() : 0;
            populateListView(event.getResult(), mCount);
	        Log.i(LOG_TAG, "total: " + mCount + " cursor count: " + mCursorCount);
            Log.i(LOG_TAG, "empty listView!");
        } else {
	        Log.i(LOG_TAG, "event isn't success or type != SKILL");

        }
        // Removed whether or not the load succeeded, so re-registering in onStart does not replay
        // the same result.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Only removes the sticky event, whatever its outcome.
     */
    public void onEventMainThread(Events.GetCurrentUserDiscountsTextEvent event) {
        if (event.isSuccess()) {

        }
        EventBus.getDefault().removeStickyEvent(event);
    }
    
    public void onEventMainThread(Events.SearchDiscountsEvent event) {
        if (event.isSuccess()) {
            searchOptions(event.getResult());
        }
    }

    @Override
    protected String getEmptyText() {
        return getResources().getString(R.string.empty_search_discount);
    }

    @Override
    protected int getResourceButton() {
        // Tags use the same discount item layout as the discount cloud on the detail screens.
        return R.layout.view_select_option_item_discount;
    }
}
