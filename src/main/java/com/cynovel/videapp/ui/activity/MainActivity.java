/*
 * Hosts the pager and the search box, and routes every text change to the list in view as an
 * EventBus search event. The static sInstance lets other screens clear the box, hide the keyboard,
 * switch pages and show or hide the box through static methods that do nothing when no
 * MainActivity is alive. mMuteSearch is raised while the box is emptied in code, so clearing posts
 * no search of its own. A page change clears the box, hides the keyboard and resets the box's
 * visibility. Toggling the search screen swaps SearchFragment in and out of its container, and
 * back closes it before leaving.
 */
package com.cynovel.videapp.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.ui.UiConstants;
import com.cynovel.videapp.ui.fragment.DiscountListFragment;
import com.cynovel.videapp.ui.fragment.SearchFragment;
import com.cynovel.videapp.view.adapter.MainFragmentPagerAdapter;

import org.parceler.Parcels;

import de.greenrobot.event.EventBus;

/**
 * The main screen: a pager of the feed, the contacts and the profile, with a search box that
 * searches the page in view, or the skills and discounts while the search screen is open.
 */
public class MainActivity extends BaseActivity {

    /**
     * Pager positions compared with getCurrentItem; a page at any other position receives no
     * search.
     */
    private static final int PAGE_FEED = 0;
    private static final int PAGE_CONTACTS = 1;

    /**
     * The main screen on display; the fragments reach its search box and pager through it.
     */
    private static MainActivity sInstance;

    private ViewPager mViewPager;
    private EditText mSearchEdit;
    private View mSearchContainer;
    /**
     * True only while clearSearch empties the box, so the TextWatcher skips that change.
     */
    private boolean mMuteSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set on every create; onDestroy clears it only while it still points at this activity.
        sInstance = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mSearchContainer = findViewById(R.id.search_container);
        mViewPager = (ViewPager) findViewById(R.id.main_pager);
        mViewPager.setAdapter(new MainFragmentPagerAdapter(this, getSupportFragmentManager()));
        // Keeps up to two pages on each side of the current one alive, so moving between them does
        // not rebuild their fragments.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                VideApplication.getInstance().page = position;
                clearSearch();
                closeSearchKeybord();
                // The box follows the shared isShowSearchIcon flag, but visibleSearch hides it
                // only when the new page is the feed.
                visibleSearch(ConnectionManager.getInstance().isShowSearchIcon);
            }
        });

        mSearchEdit = (EditText) findViewById(R.id.main_search_edit);
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit posts a search with the whole current text, unless clearSearch is
                // emptying the box.
                if (!mMuteSearch) {
                    postSearch(s.toString());
                }
            }
        });

        ConnectionManager.getInstance().registerGcm();
        ConnectionManager.getInstance().getNews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted while the activity is
        // stopped, such as a late news reply, are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A newer MainActivity may already have replaced sInstance; clearing it then would leave
        // the static helpers without a target.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Sends the query to the page in view: the search screen's list when it is open, else the feed
     * or the contacts.
     */
    private void postSearch(String query) {
        if (mSearchContainer.getVisibility() == View.VISIBLE) {
            // Any fragment in option_container other than DiscountListFragment, or none at all,
            // gets a skills search.
            Fragment list = getSupportFragmentManager().findFragmentById(R.id.option_container);
            if (list instanceof DiscountListFragment) {
                EventBus.getDefault().post(new Events.SearchDiscountsEvent(query, true));
            } else {
                EventBus.getDefault().post(new Events.SearchSkillsEvent(query, true));
            }
        } else if (mViewPager.getCurrentItem() == PAGE_FEED) {
            EventBus.getDefault().post(new Events.SearchFeedEvent(query, true));
        } else if (mViewPager.getCurrentItem() == PAGE_CONTACTS) {
            EventBus.getDefault().post(new Events.SearchContactsEvent(query, true));
        }
    }

    /**
     * Returns the box text as it stands, without trimming.
     */
    public String getQuery() {
        return mSearchEdit.getText().toString();
    }

    /**
     * The first unread news item, loaded by GetNewsJob, is shown in the news dialog.
     */
    public void onEventMainThread(Events.GetNewsEvent event) {
        // A failed event is ignored, so no dialog appears.
        if (event.isSuccess()) {
            ConnectionManager.getInstance().showNewsDialog(this, event.getResult());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                toggleSearchScreen();
                return true;
            case R.id.action_profile:
                Intent intent = new Intent(this, DetailsActivity.class);
                intent.putExtra(UiConstants.FRAGMENT, UiConstants.PROFILE_DETAILS_WITH_TOOLBAR);
                // The profile screen gets the stored user; the other menu entries open
                // DetailsActivity with only the fragment name.
                intent.putExtra(UiConstants.USER,
                        Parcels.wrap(VideApplication.getInstance().getPreferenceHelper().restoreUser()));
                startActivity(intent);
                return true;
            case R.id.action_add_contact:
                startDetails(UiConstants.ADD_CONTACT);
                return true;
            case R.id.action_invite:
                startDetails(UiConstants.CONTACT_SELECTED_LIST);
                return true;
            case R.id.action_feedback:
                startDetails(UiConstants.FEEDBACK_DETAILS);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void toggleSearchScreen() {
        // The box is emptied first in both directions, so a query typed for one list never carries
        // into the other.
        clearSearch();
        if (mSearchContainer.getVisibility() == View.VISIBLE) {
            mSearchContainer.setVisibility(View.GONE);
            // Closing removes SearchFragment as well as hiding the container, so no SearchFragment
            // stays attached behind the hidden container.
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentById(R.id.search_container)).commit();
        } else {
            mSearchContainer.setVisibility(View.VISIBLE);
            // Opening forces the search box visible, even on the feed.
            visibleSearch(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.search_container, SearchFragment.newInstance()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the search screen first; only a second press leaves the activity.
        if (mSearchContainer.getVisibility() == View.VISIBLE) {
            toggleSearchScreen();
        } else {
            super.onBackPressed();
        }
    }

    private void startDetails(String window) {
        Intent intent = new Intent(this, DetailsActivity.class);
        intent.putExtra(UiConstants.FRAGMENT, window);
        startActivity(intent);
    }

    /**
     * Empties the search box. The contact list shows all contacts again; the feed reloads by
     * itself, so no search is sent to it.
     */
    public static void clearSearch() {
        if (sInstance != null) {
            sInstance.mMuteSearch = true;
            sInstance.mSearchEdit.setText("");
            sInstance.mMuteSearch = false;
            if (sInstance.mViewPager.getCurrentItem() == PAGE_CONTACTS) {
                EventBus.getDefault().post(new Events.SearchContactsEvent("", true));
            }
        }
    }

    public static void closeSearchKeybord() {
        if (sInstance != null) {
            InputMethodManager imm = (InputMethodManager) sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard through the search box's window token; the flag 0 adds no extra
            // conditions.
            imm.hideSoftInputFromWindow(sInstance.mSearchEdit.getWindowToken(), 0);
        }
    }

    public static void movePage(int page) {
        if (sInstance != null) {
            // Moving to another page fires the page listener set in onCreate, which also clears
            // the search and resets the box.
            sInstance.mViewPager.setCurrentItem(page);
        }
    }

    /**
     * Hides the search box while the feed is in view and has nothing to search; the other pages
     * keep it.
     */
    public static void visibleSearch(boolean visible) {
        if (sInstance != null) {
            // With visible false, the feed hides the box while contacts keeps it; with visible
            // true, every page shows it.
            boolean feed = sInstance.mViewPager.getCurrentItem() == PAGE_FEED;
            sInstance.mSearchEdit.setVisibility(visible || !feed ? View.VISIBLE : View.GONE);
        }
    }
}
