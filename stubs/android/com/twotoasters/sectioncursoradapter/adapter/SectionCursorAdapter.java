/*
 * Stand-in for the unserved library com.twotoasters.SectionCursorAdapter 2.x (its 2.x API is not on
 * any served registry). Only the members Vide calls, written from its caller
 * (RelatedOptionSectionCursorAdapter). The section work is handed on to the project's own
 * com.cynovel.videapp.view.adapter.SectionCursorAdapter; this class adds the library's item layout
 * and its bindItemViewHolder without a position.
 */
package com.twotoasters.sectioncursoradapter.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/**
 * A CursorAdapter that puts a header row (sectionLayoutResId) before each run of cursor rows that
 * share a section; the rows use itemLayoutResId.
 *
 * @param <T> section key, read from a cursor row
 * @param <S> view holder of a header row
 * @param <H> view holder of an item row
 */
public abstract class SectionCursorAdapter<T, S, H>
        extends com.cynovel.videapp.view.adapter.SectionCursorAdapter<T, S, H> {

    private final int mItemLayoutResId;

    public SectionCursorAdapter(Context context, Cursor cursor, int flags,
                                int sectionLayoutResId, int itemLayoutResId) {
        // No title view: the headers are filled by bindSectionViewHolder alone.
        super(context, cursor, flags, sectionLayoutResId, View.NO_ID);
        mItemLayoutResId = itemLayoutResId;
    }

    protected abstract void bindItemViewHolder(H itemViewHolder, Cursor cursor, ViewGroup parent);

    @Override
    protected View newItemView(Cursor cursor, ViewGroup parent) {
        return getInflater().inflate(mItemLayoutResId, parent, false);
    }

    @Override
    protected void bindItemViewHolder(int position, H itemViewHolder, Cursor cursor, ViewGroup parent) {
        bindItemViewHolder(itemViewHolder, cursor, parent);
    }
}
