/*
 * Shows a paged, filterable list of feed entries: it requests pages through DbManager.getFeed and
 * receives the answers as Events.GetFeedResponse from EventBus, which only reaches it between
 * onStart and onStop. Each answer is sorted and merged twice, first into one row per date, user
 * and friend, then into one row shared by several users, before it goes into the adapter. The
 * query text, option filter and paging offset are static, so every instance shares them, and
 * getSearchParams exposes them. The itsMyRequest flag marks a request still awaited, and scrolling
 * to the end asks for the next page. FooterControl keeps at most one of two footers attached to
 * the list.
 */
package com.cynovel.videapp.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovel.videapp.CommonDeff;
import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Feed;
import com.cynovel.videapp.model.FeedResponse;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.ui.activity.DetailsActivity;
import com.cynovel.videapp.ui.activity.MainActivity;
import com.cynovel.videapp.view.adapter.FeedArrayAdapter;
import com.cynovel.videapp.view.adapter.FeedContextMenuAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.parceler.Parcels;

public class FeedFragment extends BaseFragment {

    public static final Integer FEED_LIMIT = CommonDeff.FEED_LIMIT;
    /**
     * Option filter: "all_options", "DISCOUNT" or "SKILL". It is sent with every request and
     * compared with the response's type, so answers for another filter are not shown.
     */
    static String mOptionType = "all_options";
    /**
     * Current search text. Null means no search, which also hides the add-tag button.
     */
    static String mQ = null;
    private static Integer mPage;
    /**
     * Offset of the last page requested. It is reset to 0 on creation, on pause, on swipe refresh,
     * on a filter change and on a new query.
     */
    private static Integer mOffset = 0;
    private final Integer ALL = 0;
    private final Integer DISCOUNT = 1;
    private final Integer SKILL = 2;
    FooterControl footerControl;
    private FeedArrayAdapter mArrayAdapter;
    private List<Feed> mFeed;
    private ListView mFeedList;
    private View mProgessWheel;
    private View mEmptyFeed;
    private View mNotFoundFeed;
    /**
     * Gate that keeps onScroll from asking for a second page while one is pending. It is cleared
     * before a page request and set again only after a successful own response.
     */
    private Boolean mLoadingMore = true;
    /**
     * Total count from the last response. Paging stops once the offset reaches it, and 0 makes the
     * scroll listener ask for nothing.
     */
    private Integer mTotal = 0;
    int scroll = 0;
    View mFooter;
    View mProgressFooter;
    private HashMap<Integer, Integer> feedHash = new HashMap<>();
    View mBtnAddTag;
    View radioGroup;

    RadioButton mBtnDiscount;
    RadioButton mBtnSkill;
    RadioButton mBtnFeed;

    Boolean isEnabledRadio = true;
    SwipeRefreshLayout swipeLayout;

    /**
     * True from the moment a request is sent until its matching response or failure is handled.
     * The response handler uses it to tell its own answers from others.
     */
    Boolean itsMyRequest = false;
    Long timeStart;
    Long timeFinish;
    private Integer page = 0;

    public static FeedFragment newInstance() {
        FeedFragment fragment = new FeedFragment();
        return fragment;
    }

    /**
     * Builds a snapshot of the shared static query state, using the fixed page size.
     */
    public static SearchParams getSearchParams() {
        return new SearchParams(mQ, mOptionType, FEED_LIMIT, mOffset);
    }

    /**
     * Resets the static query state, so a new instance does not inherit an earlier instance's
     * search or filter. The adapter is created here rather than in onCreateView, so it keeps its
     * rows when only the view is rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mArrayAdapter = new FeedArrayAdapter(getActivity(), new OnCallbackFeed());
        mOffset = 0;
        mQ = null;
        mOptionType = "all_options";
    }

    public void reloadList() {
        reloadList(false);
    }

    /**
     * Always asks for the first page (offset 0) and passes an extra true argument that the paging
     * call leaves out. The spinner is shown only when the caller asks for it and the view exists.
     */
    public void reloadList(Boolean isShowProgress) {

        if (mProgessWheel != null && isShowProgress)
            mProgessWheel.setVisibility(View.VISIBLE);

        // Set before the request so the response handler accepts the answer. timeStart feeds the
        // elapsed-time log in the handler.
        itsMyRequest = true;
        timeStart = System.currentTimeMillis();
        DbManager.getInstance().getFeed(FEED_LIMIT, 0, mQ, mOptionType, true);
    }

    /**
     * Reloads the first page every time the fragment returns to the foreground, so the list
     * reflects any changes made while it was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadList();
        page = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        mOffset = 0;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);

        mFeedList = (ListView) rootView.findViewById(R.id.feed_list);

        // Inflated here but not attached; FooterControl attaches it only on a last page with no
        // other users.
        mFooter = inflater.inflate(R.layout.feed_once_you, mFeedList, false);
        mProgressFooter = inflater.inflate(R.layout.inc_progress_footer, mFeedList, false);

        // Attached as a non-selectable footer before the adapter is set. This matches
        // FooterControl's starting state of FOOTER_PROGRESS.
        mFeedList.addFooterView(mProgressFooter, null, false);

        mEmptyFeed = rootView.findViewById(R.id.empty_feed);
        mNotFoundFeed = rootView.findViewById(R.id.not_found_feed);
        mProgessWheel = rootView.findViewById(R.id.progressWheel);

        radioGroup = rootView.findViewById(R.id.radioGroup);

        mBtnSkill = (RadioButton) rootView.findViewById(R.id.radioBtnSkill);
        mBtnDiscount = (RadioButton) rootView.findViewById(R.id.radioBtnDiscount);
        mBtnFeed = (RadioButton) rootView.findViewById(R.id.radioBtnFeed);

        // Restores the checked button from the static filter, which survives a rebuild of the
        // view. This runs before the listeners are attached, so these setChecked calls start no
        // reload.
        if (mOptionType.equals("all_options") && !mBtnFeed.isChecked()) {
            mBtnFeed.setChecked(true);
            mBtnFeed.setTextColor(getResources().getColor(R.color.white_color));
        } else if (mOptionType.equals("DISCOUNT") && !mBtnDiscount.isChecked()) {
            mBtnDiscount.setChecked(true);
            mBtnDiscount.setTextColor(getResources().getColor(R.color.white_color));
        } else if (mOptionType.equals("SKILL") && !mBtnSkill.isChecked()) {
            mBtnSkill.setChecked(true);
            mBtnSkill.setTextColor(getResources().getColor(R.color.white_color));
        }

        mBtnDiscount.setOnCheckedChangeListener(new RadioListener());
        mBtnSkill.setOnCheckedChangeListener(new RadioListener());
        mBtnFeed.setOnCheckedChangeListener(new RadioListener());

        mBtnAddTag = rootView.findViewById(R.id.add_tag);
        // Visible whenever a query exists. The search event handler also checks the query's
        // length.
        if (mQ == null) {
            mBtnAddTag.setVisibility(View.GONE);
        } else
            mBtnAddTag.setVisibility(View.VISIBLE);

        mBtnAddTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects mQ to be non-null, as the button is only shown with a query. Banned
                // terms are matched in lower case.
                if (VideApplication.getInstance().banList.contains(mQ.toLowerCase())) {
                    Utils.showToast(getString(R.string.label_ban_message));
                } else if (mOptionType.equals("all_options")) {
                    // With no filter, the user picks the type in a dialog: row 0 means DISCOUNT
                    // and any other row means SKILL. Spaces are removed from the query before
                    // sending.
                    VideApplication.getInstance().showDialogAddSkills(getActivity(), new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            if (i == 0)
                                ConnectionManager.getInstance().addCurrentFeed(Utils.deleteSpace(mQ), "DISCOUNT");
                            else
                                ConnectionManager.getInstance().addCurrentFeed(Utils.deleteSpace(mQ), "SKILL");
                        }
                    });
                } else {
                    ConnectionManager.getInstance().addCurrentFeed(Utils.deleteSpace(mQ), mOptionType);
                }
            }
        });

        mFeedList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state moves focus to the list and closes the search
                // keyboard.
                scroll = scrollState;

                mFeedList.requestFocus();
                MainActivity.closeSearchKeybord();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row reaches the end of the data and the list is not
                // empty. For example, with 20 rows shown and a total of 45, reaching row 20
                // requests the next page.
                if (mLoadingMore
                        && firstVisibleItem + visibleItemCount >= totalItemCount
                        && totalItemCount > 0) {
                    if (mOffset < mTotal) {
                        mLoadingMore = false;
                        loadingMoreFeeds();
                    }
                }
            }
        });

        // An adapter that still holds rows from before a view rebuild is shown at once; an empty
        // one shows the spinner until data arrives.
        if (mArrayAdapter.getCount() == 0) {
            startSearch(true);
        } else {
            startSearch(false);
        }

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing total and offset restarts paging. The spinner is turned off again by
                // the response handler.
                mTotal = 0;
                mOffset = 0;
                reloadList(false);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.icon_add_green,
                R.color.icon_add_blue,
                R.color.icon_add_yellow);

        // Both the empty-feed view and the "only you" footer open the contact selection screen.
        mEmptyFeed.findViewById(R.id.add_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra("fragment_show", "CONTACT_SELECTED_LIST");
                startActivity(intent);
            }
        });

        mFooter.findViewById(R.id.add_friend_sub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra("fragment_show", "CONTACT_SELECTED_LIST");
                startActivity(intent);
            }
        });

        // On platform versions before KitKat a footer must be added before setAdapter, which the
        // progress footer above already is.
        mFeedList.setAdapter(mArrayAdapter);

        // Created last, so it starts with the progress footer that was attached above.
        footerControl = new FooterControl(mProgressFooter, mFooter, mFeedList);
        return rootView;
    }

    /**
     * Advances by one page and clamps the offset at the total. With a page size of 20 and a total
     * of 45: 0 becomes 20 and a request is sent, 20 becomes 40 and a request is sent, then 40
     * becomes 60, which is clamped to 45 with no request, and paging ends.
     */
    private void loadingMoreFeeds() {
        mOffset += FEED_LIMIT;

        if (mOffset >= mTotal) {
            mOffset = mTotal;
        } else {

            Integer page = this.page++;
            itsMyRequest = true;
            // Shows the progress footer while the page loads. A last-page response then removes it
            // or swaps it for the "only you" footer.
            footerControl.setFooter(FooterControl.FOOTER_PROGRESS);
            DbManager.getInstance().getFeed(FEED_LIMIT, mOffset, mQ, mOptionType);
        }
    }

    /**
     * Switches between loading (spinner shown, list hidden) and results. It does nothing if the
     * view has not been created yet.
     */
    private void startSearch(Boolean isStart) {
        if (mFeedList != null && mProgessWheel != null) {
            // Undoes the grey background that the not-found branch of the response handler sets.
            radioGroup.setBackgroundColor(getResources().getColor(R.color.white_color));
            mNotFoundFeed.setVisibility(View.GONE);
            if (isStart) {
                mProgessWheel.setVisibility(View.VISIBLE);
                mFeedList.setVisibility(View.GONE);
            } else {
                mFeedList.setVisibility(View.VISIBLE);
                mProgessWheel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart/onStop, so responses arriving while the fragment is
        // stopped are not delivered to it.
        EventBus.getDefault().register(FeedFragment.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(FeedFragment.this);
    }

    /**
     * Acts only when the query text really changes. Repeats of the same query are ignored, which
     * avoids duplicate reloads.
     */
    public void onEventMainThread(Events.SearchFeedEvent event) {
        if (event.isSuccess() && event.getResult() != null) {
            if (mQ == null || !mQ.equals(event.getResult())) {

                startSearch(true);

                mQ = event.getResult();
                mTotal = 0;
                mOffset = 0;

                // The add-tag button needs at least CommonDeff.SEARCH_LEN non-blank characters.
                if (mQ != null && mQ.trim().length() >= CommonDeff.SEARCH_LEN)
                    mBtnAddTag.setVisibility(View.VISIBLE);
                else
                    mBtnAddTag.setVisibility(View.GONE);

                reloadList();
            }
        }
    }

    /**
     * After a tag is added successfully, the search is cleared and the unfiltered first page is
     * reloaded.
     */
    public void onEventMainThread(Events.AddCurrentFeed event) {
        if (event.isSuccess() && event.getResult() != null) {
            mQ = null;
            MainActivity.clearSearch();
            startSearch(true);
            mOffset = 0;
            reloadList();
        }
    }

    public void onEventMainThread(Events.GetFeedResponse event) {
        // Only the response for the current option type is applied, and only while this fragment
        // is waiting on its own request. A successful response while none is awaited triggers a
        // fresh reload instead, as an earlier query's response may have ended the wait. A failed
        // response asks nothing again; a failed own request ends the wait.
        if (event.isSuccess() && event.getResult() != null && mOptionType.equals(event.getType()) && itsMyRequest) {


            itsMyRequest = false;
            // Elapsed time between the last request and this answer, logged in milliseconds.
            timeFinish = (System.currentTimeMillis() - timeStart);
            Log.i("FEED", "GET FEED FINISH => " + timeFinish + "ms");
            mFeed = ((FeedResponse) event.getResult()).getFeeds();
            mTotal = event.getResult().getTotal();
            swipeLayout.setRefreshing(false);

            // No feed at all: show the "add friends" view
            if (mTotal == 0 && mOptionType.equals("all_options") && mQ == null) {
                MainActivity.visibleSearch(false);
                ConnectionManager.getInstance().isShowSearchIcon = false;
                mEmptyFeed.setVisibility(View.VISIBLE);
                mFeedList.setVisibility(View.VISIBLE);
                mProgessWheel.setVisibility(View.GONE);
                return;
            } else if (mTotal == 0) {
                radioGroup.setBackgroundColor(getResources().getColor(R.color.bg_color));
                mEmptyFeed.setVisibility(View.GONE);
                mNotFoundFeed.setVisibility(View.VISIBLE);
                mFeedList.setVisibility(View.GONE);
                mProgessWheel.setVisibility(View.GONE);
                return;
            }

            mEmptyFeed.setVisibility(View.GONE);
            MainActivity.visibleSearch(true);
            ConnectionManager.getInstance().isShowSearchIcon = true;

            // Order matters: each grouping step merges only neighbouring entries. The date sort
            // must therefore come first, and the per-feed option sort must come before user
            // grouping compares option sets.
            List<Feed> feed = groupedFeedOptions(sortCreateDate(mFeed));
            feed = groupedFeedUser(sortABC(feed));

            long current_id = VideApplication.getCurrentId();

            Boolean manyFeed = false;
            // Last page
            if (mTotal <= mOffset + CommonDeff.FEED_LIMIT) {

                // Runs on the last page only, for example total 45, offset 40 and limit 20, since
                // 45 <= 60. It looks for any grouped user other than the signed-in one.
                feedHeader:
                for (Feed f : feed) {
                    for (User u : f.getUsers()) {
                        if (u.getUserId() != current_id) {
                            manyFeed = true;
                            break feedHeader;
                        }
                    }
                }

                // The "only you" footer is shown only for an unfiltered, unsearched feed whose
                // last page holds just the current user; otherwise all footers are removed.
                if (manyFeed || !TextUtils.isEmpty(mQ) || !mOptionType.equals("all_options")) {
                    footerControl.removeAll();
                } else {
                    footerControl.setFooter(FooterControl.FOOTER_ONLY_YOU);
                }
            }

            // A response marked as a full refresh replaces the list; any other response is
            // appended as the next page.
            if (event.isFullRefresh()) {
                mArrayAdapter.clear();
            }

            mArrayAdapter.addAll(feed);
            mArrayAdapter.notifyDataSetChanged();

            // Allows onScroll to request the next page again.
            mLoadingMore = true;

            startSearch(false);
        } else if (event.isSuccess() && !itsMyRequest) {
            reloadList();
        } else if (itsMyRequest && mOptionType.equals(event.getType())) {
            itsMyRequest = false;
            swipeLayout.setRefreshing(false);
            startSearch(false);
        }
        // Removes this response from EventBus's sticky store once it has been handled.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Expects input already ordered by sortCreateDate. Neighbouring rows with the same date, user
     * and friend are merged into the first such Feed, which collects their options, so the input
     * objects are changed in place. For example, A(d1, user 5, friend 7, X), B(d1, 5, 7, Y) and
     * C(d2, 5, 7, X) become A{X, Y} and C{X}. Empty input gives an empty list.
     */
    private List<Feed> groupedFeedOptions(List<Feed> feeds) {

        List<Feed> groupedFeeds = new ArrayList<>();
        Feed prevFeed = null;
        int count = 0;

        for (Feed feed : feeds) {
            count++;
            //если эта фича не привязанна к текущему
            feed.option.isSubFriend = feed.friend_id.intValue() != feed.user.getUserId().intValue();
            // The first row starts the first group with its own option.
            if (prevFeed == null) {
                prevFeed = feed;
                prevFeed.addOption(feed.option);
            } else {
                if (prevFeed.created_date.equals(feed.created_date)
                        && prevFeed.user.getUserId().equals(feed.user.getUserId())
                        && prevFeed.friend_id.equals(feed.friend_id)) {

                    // Relies on Option equality, so a repeated option is added only once and adds
                    // no friend id either.
                    if (!prevFeed.getOptions().contains(feed.option)) {
                        prevFeed.addOption(feed.option);
                        prevFeed.addFriendsId(feed.friend_id, feed.user.getUserId());
                    }
                } else {
                    groupedFeeds.add(prevFeed);
                    prevFeed = feed;
                    prevFeed.addOption(feed.option);
                }
            }
            // The last row's group is added here, as no later row will close it.
            if (count == feeds.size()) {
                groupedFeeds.add(prevFeed);
            }
        }


        if (groupedFeeds.size() == 0 && prevFeed != null) {
            groupedFeeds.add(prevFeed);
        }

        return groupedFeeds;
    }

    /**
     * Merges neighbouring groups into one Feed holding several users when they share date, friend
     * and the same set of option ids, and every option involved is about a friend rather than the
     * user's own. For example, users 5 and 6 each adding X for friend 7 on d1 become one row with
     * users [5, 6].
     */
    private List<Feed> groupedFeedUser(List<Feed> feeds) {

        List<Feed> groupedFeeds = new ArrayList<>();
        Feed prevFeed = null;
        int count = 0;

        for (Feed feed : feeds) {
            count++;

            if (prevFeed == null) {
                prevFeed = feed;
                prevFeed.addUser(feed.user);
            } else {

                int countEquals = 0;
                // Groups with different numbers of options keep countEquals at 0 and are never
                // merged, because every group holds at least one option.
                if (prevFeed.getOptions().size() == feed.getOptions().size()) {

                    for (Option prevOption : prevFeed.getOptions()) {
                        for (Option currentOption : feed.getOptions()) {
                            // An option with isSubFriend false, meaning the entry's user is the
                            // friend, never matches. The user's own entries therefore stay
                            // separate.
                            if (currentOption.isSubFriend && prevOption.isSubFriend
                                    && currentOption.getOptionId().equals(prevOption.getOptionId())
                                    && prevFeed.created_date.equals(feed.created_date)
                                    && prevFeed.friend_id.equals(feed.friend_id)) {
                                countEquals++;
                                break;
                            }
                        }
                    }
                }

                // Every option of the previous group must find a match. With 2 options and only 1
                // matched, the current group starts a new row.
                if (countEquals == prevFeed.getOptions().size()) {
                    prevFeed.addUser(feed.user);
                } else {
                    groupedFeeds.add(prevFeed);
                    prevFeed = feed;
                    prevFeed.addUser(feed.user);
                }
            }
            if (count == feeds.size()) {
                groupedFeeds.add(prevFeed);
            }
        }


        if (groupedFeeds.size() == 0 && prevFeed != null) {
            groupedFeeds.add(prevFeed);
        }

        return groupedFeeds;
    }

    /**
     * Sorts each feed's options in place and returns the same list.
     */
    public List<Feed> sortABC(List<Feed> feeds) {
        for (Feed feed : feeds) {
            Collections.sort(feed.getOptions(), new Comparator<Option>() {
                @Override
                public int compare(Option lhs, Option rhs) {
                    lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    lhs.getType().compareTo(rhs.getType());
                    // The result depends only on the title, compared without case.
                    // Collections.sort is stable, so equal titles keep their order.
                    return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
            });
        }

        return feeds;
    }

    /**
     * Sorts in place with the newest created_date first and ties broken by ascending user id. For
     * example, (d2, 9), (d1, 3), (d2, 4) becomes (d2, 4), (d2, 9), (d1, 3).
     */
    public List<Feed> sortCreateDate(List<Feed> feeds) {
        Collections.sort(feeds, new Comparator<Feed>() {
            @Override
            public int compare(Feed lhs, Feed rhs) {
                int compare1 = lhs.created_date.compareTo(rhs.created_date);
                int compare2 = lhs.user.getUserId().compareTo(rhs.user.getUserId());
                return (compare1 != 0) ? -compare1 : compare2;
            }
        });


        return feeds;
    }

    /**
     * Each check change fires this listener for both the button being checked and the one being
     * unchecked. Only the checked call changes the filter and starts a reload.
     */
    class RadioListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // When isEnabledRadio is false, check changes are ignored.
            if (isEnabledRadio) {

                if (buttonView == mBtnDiscount && isChecked) {
                    mBtnSkill.setTextColor(getResources().getColor(R.color.icon_add_green));
                    mBtnFeed.setTextColor(getResources().getColor(R.color.icon_add_green));
                    buttonView.setTextColor(getResources().getColor(R.color.white_color));
                    mOptionType = "DISCOUNT";
                    mPage = DISCOUNT;
                }
                if (buttonView == mBtnSkill && isChecked) {
                    mBtnDiscount.setTextColor(getResources().getColor(R.color.icon_add_green));
                    mBtnFeed.setTextColor(getResources().getColor(R.color.icon_add_green));
                    buttonView.setTextColor(getResources().getColor(R.color.white_color));
                    mOptionType = "SKILL";
                    mPage = SKILL;
                }
                if (buttonView == mBtnFeed && isChecked) {
                    mBtnDiscount.setTextColor(getResources().getColor(R.color.icon_add_green));
                    mBtnSkill.setTextColor(getResources().getColor(R.color.icon_add_green));
                    buttonView.setTextColor(getResources().getColor(R.color.white_color));
                    mOptionType = "all_options";
                    mPage = ALL;
                }

                // Starts the new filter from the top, with zero offset and total, the spinner
                // shown and a progress footer.
                if (isChecked) {
                    mTotal = 0;
                    mOffset = 0;
                    mFeedList.smoothScrollToPosition(0);
                    startSearch(true);
                    reloadList();
                    footerControl.setFooter(FooterControl.FOOTER_PROGRESS);
                }
            }
        }
    }

    /**
     * Handles clicks coming from the adapter's rows.
     */
    private class OnCallbackFeed implements FeedArrayAdapter.CallbackFeed {

        @Override
        public void onUserClick(User user) {

            Intent activity = new Intent(getActivity(), DetailsActivity.class);
            // The user's option list is loaded from the local database before the user is wrapped
            // as a Parcel for the details screen.
            user.setOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler().getUserOptionList(user));
            activity.putExtra("user_sent", Parcels.wrap(user));
            activity.putExtra("fragment_show", "details_contact");
            startActivity(activity);
            MainActivity.closeSearchKeybord();
        }

        @Override
        public void onCurrentClick(User user) {
            // Switches the main pager to page 2 and clears the search box. The feed is reloaded
            // only if a query was active.
            MainActivity.movePage(2);
            MainActivity.clearSearch();
            if (mQ != null && mQ.length() > 0) {
                mQ = null;
                mTotal = 0;
                mOffset = 0;
                reloadList();
            }
        }

        @Override
        public void onGroupClick(final Feed feed) {
            new MaterialDialog.Builder(getActivity())
                    .autoDismiss(true)
                    .backgroundColor(Color.WHITE)
                    .dividerColor(getResources().getColor(R.color.color_gray))
                    .adapter(new FeedContextMenuAdapter(getActivity(), feed, null), new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // The selected row index is used directly as an index into this
                            // group's user list.
                            User user = feed.getUsers().get(which);

                            Intent activity = new Intent(getActivity(), DetailsActivity.class);
                            user.setOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler().getUserOptionList(user));
                            activity.putExtra("user_sent", Parcels.wrap(user));
                            activity.putExtra("fragment_show", "details_contact");
                            startActivity(activity);

                            dialog.hide();
                        }
                    })
                    .show();
            MainActivity.closeSearchKeybord();
        }
    }

    /**
     * Keeps one of two footer views on the list. mSetFooter records which one is attached, and -1
     * means none.
     */
    class FooterControl {

        public static final int FOOTER_PROGRESS = 0;
        public static final int FOOTER_ONLY_YOU = 1;

        View mFProgress;
        View mFOnly;
        ListView mList;

        /**
         * Starts as FOOTER_PROGRESS because onCreateView attaches the progress footer before this
         * object exists.
         */
        int mSetFooter = FOOTER_PROGRESS;

        FooterControl(View footer_progress, View footer_only_you, ListView listView) {
            mFOnly = footer_only_you;
            mFProgress = footer_progress;
            mList = listView;
        }

        /**
         * Removes the other footer, then adds the requested one unless it is already attached. For
         * example, going from PROGRESS to ONLY_YOU removes the progress view and adds the "only
         * you" view.
         */
        public void setFooter(int footer) {
            if (mSetFooter == -1) {
                _set(footer);
            } else {
                _del(footer);
                _set(footer);
            }

            mSetFooter = footer;
        }

        /**
         * Removes whichever footer is recorded. With the state -1, the next setFooter only adds.
         */
        public void removeAll() {
            switch (mSetFooter) {
                case FOOTER_PROGRESS:
                    mList.removeFooterView(mFProgress);
                    break;
                case FOOTER_ONLY_YOU:
                    mList.removeFooterView(mFOnly);
                    break;
            }

            mSetFooter = -1;
        }

        /**
         * Adds the requested footer unless it is the one already attached, so the same view is
         * never added twice.
         */
        private void _set(int footer) {
            switch (footer) {
                case FOOTER_PROGRESS:
                    if (mSetFooter != FOOTER_PROGRESS)
                        mList.addFooterView(mFProgress);
                    break;
                case FOOTER_ONLY_YOU:
                    if (mSetFooter != FOOTER_ONLY_YOU)
                        mList.addFooterView(mFOnly);
                    break;
            }
        }

        /**
         * Removes only the footer that differs from the one about to be set.
         */
        private void _del(int footer) {
            switch (footer) {
                case FOOTER_PROGRESS:
                    if (mSetFooter == FOOTER_ONLY_YOU)
                        mList.removeFooterView(mFOnly);
                    break;
                case FOOTER_ONLY_YOU:
                    if (mSetFooter == FOOTER_PROGRESS)
                        mList.removeFooterView(mFProgress);
                    break;
            }
        }
    }

    /**
     * Snapshot of the current query, filter, page size and offset. limmit holds the page size.
     */
    public static class SearchParams {
        public String query;
        public String type;
        public int limmit;
        public int offset;

        SearchParams(String q, String type, int limmit, int offset) {
            query = q;
            this.type = type;
            this.limmit = limmit;
            this.offset = offset;
        }
    }
}
