/*
 * Binds database cursor rows to feed cells that show a name and a date. newView inflates a cell
 * and attaches a ViewHolder with its views, and bindView reuses that holder to fill in the
 * cursor's current row. equals also accepts another Cursor and compares it with this adapter's
 * cursor by the identifier column.
 */
package com.cynovel.videapp.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovel.videapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedCursorAdapter extends CursorAdapter {
    private static final String LOG_TAG = FeedCursorAdapter.class.getSimpleName();

    private Context mContext;


    public FeedCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.feed_cell, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Storing the holder as the tag lets bindView skip view lookups when a cell is rebound to
        // another row.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Every view passed here came from newView, so its tag is a ViewHolder.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.initCell(cursor);
    }

    /**
     * Compares the identifier column with that of the Cursor o row by row and moves both cursors'
     * positions. Returns false when this adapter has no cursor or the row counts differ; anything
     * but a Cursor equals only this adapter itself.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Cursor)) {
            return o == this;
        }
        Cursor tCursor = getCursor();
        Cursor cursor = (Cursor) o;

        if (tCursor == null || tCursor.getCount() != cursor.getCount()) {
            return false;
        }
        for (int i = 0; i < tCursor.getCount(); i++) {
            tCursor.moveToPosition(i);
            cursor.moveToPosition(i);

            int optId1 = tCursor.getInt(tCursor.getColumnIndex("identifier"));
            int optId2 = cursor.getInt(cursor.getColumnIndex("identifier"));

            if (optId1 != optId2) {
                return false;
            }
        }

        return true;
    }

    private static class ViewHolder {
        ImageView mImage;
        TextView mNameText;
        TextView mCreateDate;

        public ViewHolder(View view) {
            mImage = (ImageView) view.findViewById(R.id.image);
            mNameText = (TextView) view.findViewById(R.id.name);
            mCreateDate = (TextView) view.findViewById(R.id.time);
        }

        public void initCell(Cursor cursor) {

            // Joins the first_name and last_name columns of the current row with one space.
            String displayName = cursor.getString(cursor.getColumnIndex("first_name"))
                    + " "
                    + cursor.getString(cursor.getColumnIndex("last_name"));

            mNameText.setText(displayName);
            // created_date is read as a long in seconds and formatted by getData.
            mCreateDate.setText(getData(cursor.getLong(cursor.getColumnIndex("created_date"))));

        }

        /**
         * Multiplies seconds by 1000 for Date; e.g. 60 becomes 60000 ms. It formats as two-digit
         * day plus short month name in the default locale and time zone, without a year.
         */
        private String getData(long created_date) {
            Long dv = Long.valueOf(created_date) * 1000;// its need to be in milisecond
            Date df = new Date(dv);
            String vv = new SimpleDateFormat("dd MMM").format(df);
            return vv;
        }
    }

}
