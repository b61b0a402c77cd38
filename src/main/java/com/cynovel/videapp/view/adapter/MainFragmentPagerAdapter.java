/*
 * Supplies the main screen's three pager pages (feed, contact list and the current user's profile)
 * and pairs each with one of three tab titles read at construction. getItem builds a fragment only
 * when the pager asks for that position. getItemPosition lets a data-set refresh update the
 * existing fragments in place instead of recreating them.
 */
package com.cynovel.videapp.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cynovel.videapp.R;
import com.cynovel.videapp.ui.fragment.BaseFragment;
import com.cynovel.videapp.ui.fragment.CurrentUserDetailFragment;
import com.cynovel.videapp.ui.fragment.FeedFragment;
import com.cynovel.videapp.ui.fragment.MainContactListFragment;

/**
 * Adapter for the main screen's ViewPager
 */
public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * tab count
     */
    final int PAGE_COUNT = 3;

    /**
     * tab name array
     */
    private String mTabTitles[];


    /**
     * Constructor
     * @param context Context to access to resources
     * @param fm FragmentManager
     */
    public MainFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        // Titles are resolved once here, in the same order as the getItem cases, so each index
        // from 0 to 2 labels the fragment built for that position.
        mTabTitles =new String[] { context.getResources().getString(R.string.label_main_feed),
                context.getResources().getString(R.string.label_main_contact),
                context.getResources().getString(R.string.label_main_profile) };
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position outside 0 to 2; getCount limits the pager to those three.
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = FeedFragment.newInstance();
                break;
            case 1:
                fragment = MainContactListFragment.newInstance();
                break;
            case 2:
                fragment = CurrentUserDetailFragment.newInstance();
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // FragmentPagerAdapter's own getItemPosition returns POSITION_UNCHANGED, so after
        // notifyDataSetChanged each live fragment is kept and refreshed through update() rather
        // than replaced.
        BaseFragment f = (BaseFragment) object;
        if(f != null) {
            f.update();
        }
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be in the range 0 to 2 set by PAGE_COUNT.
        return mTabTitles[position];
    }
}
