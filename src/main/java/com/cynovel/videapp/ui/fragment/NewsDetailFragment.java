/*
 * Shows one news item's title, formatted date and text. The item comes wrapped in the arguments;
 * when opened from a push, onCreate also asks DbManager for the item by its id. That result comes
 * back as a sticky NewsLoadEvent, received while the fragment is started. Both the argument and
 * the loaded item are displayed through showNews, which leaves the views unchanged while no item
 * is known.
 */
package com.cynovel.videapp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.Utils;

import org.parceler.Parcels;

import de.greenrobot.event.EventBus;

/**
 * A news item in full. Opened from a push, only the id is known and the item is loaded by it.
 */
public class NewsDetailFragment extends BaseFragment {

    private static final String NEWS = "news";
    private static final String NEWS_ID = "news_id";
    private static final String PUSH = "push";

    private News mNews;
    private TextView mTitle;
    private TextView mDate;
    private TextView mText;

    /**
     * For a push, newsId names the item to load and isPush must be true; the loaded item then
     * replaces the one passed here.
     */
    public static NewsDetailFragment newInstance(News news, int newsId, boolean isPush) {
        Bundle args = new Bundle();
        args.putParcelable(NEWS, Parcels.wrap(news));
        args.putInt(NEWS_ID, newsId);
        args.putBoolean(PUSH, isPush);
        NewsDetailFragment fragment = new NewsDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNews = Parcels.unwrap(getArguments().getParcelable(NEWS));
        if (getArguments().getBoolean(PUSH)) {
            // The result is handled by onEventMainThread through the event bus, not returned here.
            DbManager.getInstance().getNewsWithId(getArguments().getInt(NEWS_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_details, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_news);
        ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_compat);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mDate = (TextView) rootView.findViewById(R.id.time);
        mText = (TextView) rootView.findViewById(R.id.text);
        // Fills the views from the arguments right away; with no item they stay empty until a
        // NewsLoadEvent brings one.
        showNews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky, so a load result posted before onStart is still delivered when the fragment
        // starts.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(Events.NewsLoadEvent event) {
        if (event.isSuccess() && event.getResult() != null) {
            mNews = event.getResult();
            showNews();
        }
        // The event is taken off the sticky store even when it failed, so it is not delivered
        // again on a later start.
        EventBus.getDefault().removeStickyEvent(event);
    }

    private void showNews() {
        if (mNews != null) {
            mTitle.setText(mNews.getTitle());
            mDate.setText(Utils.getData(mNews.getDate()));
            mText.setText(mNews.getText());
        }
    }
}
