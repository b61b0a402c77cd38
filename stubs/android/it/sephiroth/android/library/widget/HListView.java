/*
 * Stand-in for the unserved horizontal list view library (it.sephiroth.android.library
 * .horizontallistview): only what the app calls. A horizontal scroll view holding a row of the
 * adapter's views, rebuilt whenever the adapter's data changes.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends HorizontalScrollView {

    private final LinearLayout mRow;
    private ListAdapter mAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);
        fill();
    }

    /**
     * Scrolls until the item at the position starts at the left edge, as far as the row allows.
     */
    public void smoothScrollToPosition(int position) {
        if (position < 0 || position >= mRow.getChildCount())
            return;
        smoothScrollTo(mRow.getChildAt(position).getLeft(), 0);
    }

    private void fill() {
        mRow.removeAllViews();
        if (mAdapter == null)
            return;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View item = mAdapter.getView(i, null, mRow);
            mRow.addView(item);
        }
    }
}
