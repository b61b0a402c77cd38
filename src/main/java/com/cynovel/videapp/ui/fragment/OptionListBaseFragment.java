/*
 * Shows a scrolling cloud of option tags of one type, taken from the TYPE argument, through a
 * cursor adapter, and asks ConnectionManager for pages of options. Requests start from onCreate,
 * swipe-to-refresh, a search, or reaching the bottom of the cloud. Each asks for
 * Constants.QUERY_LIMIT items at an offset. Results arrive asynchronously, and populateListView is
 * the entry point that swaps in a loaded cursor and allows paging again. The instance is retained,
 * so the adapter and its cursor outlive view rebuilds. Event bus registration follows onStart and
 * onStop.
 */
package com.cynovel.videapp.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.ui.activity.MainActivity;
import com.cynovel.videapp.view.CloudTag;
import com.cynovel.videapp.view.OnScrollViewListener;
import com.cynovel.videapp.view.adapter.CloudTagCursorAdapter;

import de.greenrobot.event.EventBus;

public abstract class OptionListBaseFragment extends BaseFragment {

	private static final String LOG_TAG = OptionListBaseFragment.class.getSimpleName();

	// Argument keys
	public static final String QUERY = "query";
	public static final String TYPE = "option_type";

	// Instance variables
	protected CloudTagCursorAdapter mOptionsCursorAdapter;
	/**
	 * Compared with mCursorCount when the bottom is reached: another page is requested only while
	 * mCount is larger, and mCursorCount is used as that page's offset. Neither value is set in
	 * this class.
	 */
	protected int mCount;
	protected int mCursorCount;
	protected TextView mEmptyView;
	protected SwipeRefreshLayout mSwipeRefresh;
	protected CloudTag mCloudTag;
	protected Profile mCurrentUser;
	/**
	 * Lets only one load-more request run at a time. It is cleared on reaching the bottom and set
	 * again only in populateListView; it starts true so the first bottom reach can load.
	 */
	private boolean mLoadingMore = true;

	protected String mOptionType;
	protected LayoutInflater mLayoutInflater;
	private String mQuery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must have been set on the fragment; without them getArguments() is null and
		// this line throws.
		mOptionType = getArguments().getString(TYPE);
		mQuery = getArguments().getString(QUERY);

		// A missing or unknown type is only logged, and the fragment carries on with that value.
		if (mOptionType == null) {
			Log.i(LOG_TAG, "Option's type isn't correct. Type = null");
		} else if (!mOptionType.equals("SKILL") && !mOptionType.equals("DISCOUNT")) {
			Log.i(LOG_TAG, "Option's type isn't correct. Unknown type");
		}

		if (mOptionsCursorAdapter == null) {
			// The adapter starts with no cursor; getResourceButton lets the subclass choose the
			// tag button resource.
			mOptionsCursorAdapter = new CloudTagCursorAdapter(getActivity(), null,
					getResourceButton(), 0);
		}
		mOptionsCursorAdapter.setCallback(new CloudTagCursorAdapter.CallbackAnimation() {
			@Override
			public void callbackCall() {
			}
		});
		// Retaining the instance keeps the adapter and its cursor across configuration changes;
		// onCreateView attaches them to the new view.
		setRetainInstance(true);
		// The first page is requested here before any view exists, so the result can be waiting by
		// the time the cloud is built.
		refreshList();
		DbManager.getInstance().getCurrentUserOptionsText(mOptionType);
	}

	@Override
	public void onResume() {
		super.onResume();
		mOptionsCursorAdapter.setClick(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// A rebuilt view keeps the query of the last search; the argument is only the first one.
		mQuery = mQuery != null ? mQuery : getArguments().getString(QUERY);
		View rootView = inflater.inflate(R.layout.fragment_option_list, container, false);
		mCloudTag = (CloudTag) rootView.findViewById(R.id.cloudTag);
		mCloudTag.setAdapter(mOptionsCursorAdapter);

		// No cursor means the first page has not arrived yet, so progress is shown; a retained
		// cursor is drawn at once instead.
		if (mOptionsCursorAdapter.getCursor() == null) {
			mCloudTag.showProgress();
		} else {
			mCloudTag.draw();
		}
		mCloudTag.setOnScrollViewChange(new OnScrollViewListener() {
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
			}

			@Override
			public void onScrollTopDetect() {
			}

			@Override
			public void onScrollBottomDetect(int totalItem) {
				// Example: with mCount 45 and mCursorCount 20, the flag is cleared and a page from
				// offset 20 is requested. Further bottom events are ignored until populateListView
				// sets the flag again.
				if (mLoadingMore) {
					mLoadingMore = false;
					if (mCount > mCursorCount) {
						mCloudTag.showProgress();
						loadingMoreOptions(mCursorCount);
					}
				}
			}
		});
		mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);
		mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		if (mSwipeRefresh != null) {
			mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				public void onRefresh() {
					refreshList();
				}
			});
			mSwipeRefresh.setColorScheme(R.color.icon_add_green, R.color.icon_add_blue,
					R.color.icon_add_yellow);
		}
		return rootView;
	}

	protected void refreshList() {
		if (mOptionsCursorAdapter == null || (mOptionsCursorAdapter.getCount() == 0 && mCloudTag != null)) {
			mCloudTag.showProgress();
		}
		// The query comes from the host activity, so this fragment must sit in MainActivity or the
		// cast fails. A null query is sent as an empty string.
		mQuery = ((MainActivity) getActivity()).getQuery();
		String queryNew = mQuery != null ? mQuery : "";
		// Refresh always restarts from offset zero and discards any paging position.
		ConnectionManager.getInstance().receiveRelationOptionList(Constants.QUERY_LIMIT, Constants.ZERO_OFFSET, queryNew,
				mOptionType);
	}

	protected void refreshListAnimation(Boolean isStart) {
		// This does nothing until onCreateView has found both views. A true argument shows
		// progress, and false hides it and redraws the cloud.
		if (mCloudTag != null & mEmptyView != null) {
			if (isStart) {
				mCloudTag.showProgress();
				mEmptyView.setVisibility(View.GONE);
			} else {
				mEmptyView.setVisibility(View.GONE);
				mCloudTag.hideProgress();
				mCloudTag.draw();
			}
		}
	}

	private void loadingMoreOptions(int count) {
		// Paging reuses the query of the last search, so later pages continue the same result set.
		searchOptions(mQuery, count);
	}

	protected abstract int getResourceButton();

	protected abstract String getEmptyText();

	protected void searchOptions(String query) {
		mCloudTag.showProgress();
		mEmptyView.setVisibility(View.GONE);
		// The query is stored so that load-more calls page through this search, which starts again
		// from offset zero.
		mQuery = query;
		searchOptions(query, 0);
	}

	protected void searchOptions(String query, int offset) {
		// A null or empty query is sent as Constants.EMPTY_QUERY, whereas refreshList sends an
		// empty string.
		if (TextUtils.isEmpty(query)) {
			ConnectionManager.getInstance().receiveRelationOptionList(Constants.QUERY_LIMIT, offset, Constants.EMPTY_QUERY,
					mOptionType);
		} else {
			ConnectionManager.getInstance().receiveRelationOptionList(Constants.QUERY_LIMIT, offset, query,
					mOptionType);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A sticky registration delivers the last sticky event at once, so a result posted while
		// the fragment was stopped is still received.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// changeCursor closes the cursor of the last result shown.
		mOptionsCursorAdapter.changeCursor(null);
		super.onDestroy();
	}

	protected void populateListView(Cursor cursor, int count) {
		// After data has been loaded
		if (mSwipeRefresh != null) {
			mSwipeRefresh.setRefreshing(false);
		}
		mOptionsCursorAdapter.changeCursor(cursor);
		mOptionsCursorAdapter.notifyDataSetChanged();
		// Paging is allowed again only once a result has been shown.
		mLoadingMore = true;
		mCloudTag.hideProgress();
		mCloudTag.draw();
		// A count of zero shows the subclass's empty text over the cloud.
		if (count == 0) {
			mEmptyView.setText(getEmptyText());
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.GONE);
		}
	}

}
