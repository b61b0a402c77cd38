package com.cynovel.videapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.cynovel.videapp.R;
import com.wefika.flowlayout.FlowLayout;

/**
 * Scrolling tag cloud: the views of its adapter laid out in rows by a FlowLayout, followed by a
 * footer (the add_skill_button, hidden until setVisibleFooter) and a progress view (hidden until
 * showProgress). The cloud is rebuilt from the adapter only by draw().
 */
public class CloudTag extends ScrollView {

    private static final String LOG_TAG = CloudTag.class.getSimpleName();

    private FlowLayout mFlowLayout;
    private View mFooter;
    private View mProgress;
    private ListAdapter mAdapter;
    private OnScrollViewListener mOnScrollViewListener;

    public CloudTag(Context context) {
        super(context);
        init(context);
    }

    public CloudTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_cloud_tag, this, true);
        mFlowLayout = (FlowLayout) findViewById(R.id.cloud_flow_layout);
        mFooter = findViewById(R.id.add_skill_button);
        mProgress = findViewById(R.id.cloud_progress);
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Replaces the tags by a fresh view of every item of the adapter.
     */
    public void draw() {
        clearCloud();
        if (mAdapter == null)
            return;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mFlowLayout.addView(mAdapter.getView(i, null, mFlowLayout));
        }
    }

    /**
     * Removes the tags and forgets the adapter.
     */
    public void clear() {
        mAdapter = null;
        clearCloud();
    }

    /**
     * Removes the tags; the adapter stays.
     */
    public void clearCloud() {
        mFlowLayout.removeAllViews();
    }

    public void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    public void setVisibleFooter(int visibility) {
        mFooter.setVisibility(visibility);
    }

    public void setOnScrollViewChange(OnScrollViewListener listener) {
        mOnScrollViewListener = listener;
    }

    /**
     * Reports every scroll, and the top or the bottom when a scroll up or down reaches it.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollViewListener == null)
            return;
        mOnScrollViewListener.onScrollChanged(l, t, oldl, oldt);
        View content = getChildAt(0);
        if (t > oldt && content != null && t + getHeight() - getPaddingBottom() >= content.getBottom()) {
            mOnScrollViewListener.onScrollBottomDetect(mFlowLayout.getChildCount());
        } else if (t < oldt && t <= 0) {
            mOnScrollViewListener.onScrollTopDetect();
        }
    }
}
