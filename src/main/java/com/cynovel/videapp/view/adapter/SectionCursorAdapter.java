package com.cynovel.videapp.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * CursorAdapter that puts a section header row before the first row of each section. The section
 * of a row is given by getSectionFromCursor; neighbouring rows with equal sections share one
 * header, so the cursor should be sorted by section. List positions count headers and rows
 * together, and the sections are worked out again on every data change (changeCursor included).
 *
 * @param <T> section
 * @param <S> view holder of a header
 * @param <H> view holder of a row
 */
public abstract class SectionCursorAdapter<T, S, H> extends CursorAdapter {

    private static final String LOG_TAG = SectionCursorAdapter.class.getSimpleName();

    public static final int VIEW_TYPE_SECTION = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    private final LayoutInflater mInflater;
    private final int mSectionLayoutResId;
    /**
     * Id of the header's TextView that is given the section's text before bindSectionViewHolder.
     */
    private final int mTitleTextViewResId;
    /**
     * Section of each header position.
     */
    private SparseArray<T> mSections = new SparseArray<>();
    /**
     * Cursor position of each list position, -1 at a header.
     */
    private int[] mCursorPositions = new int[0];

    public SectionCursorAdapter(Context context, Cursor c, int flags, int sectionLayoutResId,
                                int titleTextViewResId) {
        super(context, c, flags);
        mInflater = LayoutInflater.from(context);
        mSectionLayoutResId = sectionLayoutResId;
        mTitleTextViewResId = titleTextViewResId;
        buildSections();
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    protected abstract T getSectionFromCursor(Cursor cursor);

    protected abstract S createSectionViewHolder(View sectionView, T section);

    protected abstract void bindSectionViewHolder(int position, S sectionViewHolder, ViewGroup parent,
                                                  T section);

    protected abstract H createItemViewHolder(Cursor cursor, View itemView);

    protected abstract View newItemView(Cursor cursor, ViewGroup parent);

    protected abstract void bindItemViewHolder(int position, H itemViewHolder, Cursor cursor,
                                               ViewGroup parent);

    private void buildSections() {
        SparseArray<T> sections = new SparseArray<>();
        List<Integer> cursorPositions = new ArrayList<>();
        Cursor cursor = getCursor();
        if (mDataValid && cursor != null && !cursor.isClosed()) {
            int savedPosition = cursor.getPosition();
            T previous = null;
            for (int i = 0; cursor.moveToPosition(i); i++) {
                T section = getSectionFromCursor(cursor);
                if (i == 0 || (section == null ? previous != null : !section.equals(previous))) {
                    sections.put(cursorPositions.size(), section);
                    cursorPositions.add(-1);
                }
                cursorPositions.add(i);
                previous = section;
            }
            cursor.moveToPosition(savedPosition);
        }
        int[] positions = new int[cursorPositions.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = cursorPositions.get(i);
        }
        mSections = sections;
        mCursorPositions = positions;
    }

    @Override
    public void notifyDataSetChanged() {
        buildSections();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        buildSections();
        super.notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return mCursorPositions.length;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * A position past the end counts as a header, so the last row ends its section.
     */
    @Override
    public int getItemViewType(int position) {
        if (position >= mCursorPositions.length || mCursorPositions[position] < 0)
            return VIEW_TYPE_SECTION;
        return VIEW_TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEW_TYPE_ITEM;
    }

    /**
     * The section at a header, otherwise the cursor moved to the row.
     */
    @Override
    public Object getItem(int position) {
        if (getItemViewType(position) == VIEW_TYPE_SECTION)
            return mSections.get(position);
        return super.getItem(mCursorPositions[position]);
    }

    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == VIEW_TYPE_SECTION)
            return 0;
        return super.getItemId(mCursorPositions[position]);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_SECTION) {
            T section = mSections.get(position);
            View view = convertView;
            S holder;
            if (view == null) {
                view = mInflater.inflate(mSectionLayoutResId, parent, false);
                holder = createSectionViewHolder(view, section);
                view.setTag(holder);
            } else {
                holder = (S) view.getTag();
            }
            TextView title = (TextView) view.findViewById(mTitleTextViewResId);
            if (title != null)
                title.setText(section == null ? "" : section.toString());
            bindSectionViewHolder(position, holder, parent, section);
            return view;
        }

        int cursorPosition = mCursorPositions[position];
        if (!mDataValid || !mCursor.moveToPosition(cursorPosition))
            throw new IllegalStateException("couldn't move cursor to position " + cursorPosition);
        View view = convertView;
        if (view == null)
            view = newItemView(mCursor, parent);
        bindItemViewHolder(position, getItemViewHolder(view, mCursor), mCursor, parent);
        return view;
    }

    @SuppressWarnings("unchecked")
    private H getItemViewHolder(View view, Cursor cursor) {
        H holder = (H) view.getTag();
        if (holder == null) {
            holder = createItemViewHolder(cursor, view);
            view.setTag(holder);
        }
        return holder;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return newItemView(cursor, parent);
    }

    /**
     * Used only where CursorAdapter binds by itself (drop-down views); getView binds the list.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int position = 0;
        while (position < mCursorPositions.length && mCursorPositions[position] != cursor.getPosition()) {
            position++;
        }
        bindItemViewHolder(position, getItemViewHolder(view, cursor), cursor, null);
    }
}
