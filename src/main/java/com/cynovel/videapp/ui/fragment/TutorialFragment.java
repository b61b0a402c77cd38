/*
 * First-run tutorial: eight inflated layouts are paged through a ViewPager with a circle
 * indicator. The button on the last page replaces the task with RegistrationActivity. The
 * indicator is hidden on that last page and shown on the others.
 */
package com.cynovel.videapp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.ui.activity.RegistrationActivity;
import com.cynovel.videapp.view.adapter.TutorialPageAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class TutorialFragment extends BaseFragment {

    List<View> mPages;

    public static TutorialFragment newInstance() {

        return new TutorialFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance skips onCreate on rotation, so the "tutorial" screen name is
        // reported once per instance rather than on each rotation.
        setRetainInstance(true);
        VideApplication.getInstance().screenTracker("tutorial");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_main, container, false);

        ViewPager mViewPager = (ViewPager) view.findViewById(R.id.tutorialPages);
        mPages = new ArrayList<>();

        // Pages are inflated without a parent, and the adapter receives them in this order, so
        // index 7 is screen7.
        View tutorial = inflater.inflate(R.layout.fragment_tutorial_screen0, null);
        mPages.add(tutorial);

        tutorial = inflater.inflate(R.layout.fragment_tutorial_screen1, null);
        mPages.add(tutorial);

        tutorial = inflater.inflate(R.layout.fragment_tutorial_screen2, null);
        mPages.add(tutorial);

        tutorial = inflater.inflate(R.layout.fragment_tutorial_screen3, null);
        mPages.add(tutorial);

        tutorial = inflater.inflate(R.layout.fragment_tutorial_screen4, null);
        mPages.add(tutorial);

        tutorial = inflater.inflate(R.layout.fragment_tutorial_screen5, null);
        mPages.add(tutorial);

        tutorial = inflater.inflate(R.layout.fragment_tutorial_screen6, null);
        mPages.add(tutorial);

        tutorial = inflater.inflate(R.layout.fragment_tutorial_screen7, null);
        mPages.add(tutorial);

        // After the last inflate, tutorial holds the screen7 page, so the start button is looked
        // up there.
        View btn_start = tutorial.findViewById(R.id.btn_start);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                // CLEAR_TASK with NEW_TASK ends the current task, so pressing back from
                // registration does not return to the tutorial.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        TutorialPageAdapter tutorialPageAdapter = new TutorialPageAdapter(mPages);
        mViewPager.setAdapter(tutorialPageAdapter);
        final CirclePageIndicator circleIndicator = (CirclePageIndicator) view.findViewById(R.id.titles);
        circleIndicator.setViewPager(mViewPager);
        mViewPager.setCurrentItem(0);
        // This replaces the listener that setViewPager installed for the indicator, so scroll
        // offsets are forwarded to the indicator by hand.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                circleIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            public void onPageSelected(int position) {
                // Position 7 is the eighth and last page, the one with the start button.
                if (position == 7) {
                    circleIndicator.setVisibility(View.GONE);
                } else {
                    circleIndicator.setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }
}
