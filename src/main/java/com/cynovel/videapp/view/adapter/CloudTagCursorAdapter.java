/*
 * Shows each cursor row as a TagButton labelled with the title of an Option built from that row,
 * and opens DetailsActivity when a button is tapped. newView inflates the row layout and caches a
 * ViewHolder in the row's tag, which bindView reads back for every bind. The isClick flag is
 * shared by all rows: the first handled tap clears it, fires the optional callback and starts the
 * activity, and any further tap does nothing until setClick(true) is called. equals compares this
 * adapter's cursor with another cursor by the identifier values in each row.
 */
package com.cynovel.videapp.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynovel.videapp.R;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.ui.activity.DetailsActivity;
import com.cynovel.videapp.view.OnTagButtonAction;
import com.cynovel.videapp.view.TagButton;

import org.parceler.Parcels;

public class CloudTagCursorAdapter extends CursorAdapter {

	private static final String LOG_TAG = CloudTagCursorAdapter.class.getSimpleName();
    /**
     * Notified just before DetailsActivity is started; when it is null, the tap still launches the
     * activity.
     */
    CallbackAnimation callback;

    public interface CallbackAnimation{
        public void callbackCall();
    }

	private int mLayoutResId;
    /**
     * One gate shared by every row, so a second quick tap on any button cannot start a second
     * activity.
     */
    Boolean isClick = true;
	private Context mContext;
	
	/**
	 * The layout must contain a TagButton with id optionButton, because ViewHolder casts that
	 * view.
	 */
	public CloudTagCursorAdapter(Context context, Cursor c, int layout, int flags) {
		super(context, c, flags);
		mContext = context;
		mLayoutResId = layout;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(mLayoutResId, parent, false);
		ViewHolder viewHolder = new ViewHolder(row);
		row.setTag(viewHolder);
		return row;
	}
	
	public void setCallback(CallbackAnimation callback){
		this.callback = callback;
	}

    public void setClick(Boolean isClick){
        this.isClick = isClick;
    }

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// The Option is read while the cursor sits on this row, and the click listener captures
		// it, so the tap uses this row's data wherever the cursor has moved since.
		final Option option = new Option(cursor);
		viewHolder.mOptionButton.setText(option.getTitle());
		viewHolder.mOptionButton.setOnTagButtonAction(new OnTagButtonAction() {

			@Override
			public void onPressConfirm(View view) {
                // ignored
			}

			@Override
			public void onPressDecline(View view) {
                // ignored
			}

			@Override
			public void onClick(View view, Boolean checked) {
                if (isClick) {
                    isClick = false;
                    if(callback != null) {
                        callback.callbackCall();
                    }
                    Intent intent = new Intent(mContext, DetailsActivity.class);

                    // "SKILL" maps to 0 and then to "details_skill"; "DISCOUNT" maps to 1 and then
                    // to "details_discount". Any other type keeps -1, and the intent carries no
                    // fragment_show extra.
                    int fragmentIdx = -1;
                    String type = option.getType();
                    switch (type) {
                        case "SKILL":
                            fragmentIdx = 0;
                            break;
                        case "DISCOUNT":
                            fragmentIdx = 1;
                            break;
                    }

                    switch (fragmentIdx) {
                        case 0:
                            intent.putExtra("fragment_show", "details_skill");
                            break;
                        case 1:
                            intent.putExtra("fragment_show", "details_discount");
                            break;
                    }
                    // The option goes through Parceler, so the receiver must unwrap "option_sent"
                    // the same way.
                    intent.putExtra("option_sent", Parcels.wrap(option));
                    mContext.startActivity(intent);
                }
            }
		});
	}
	
	/**
	 * The argument is treated as a Cursor. The result is true only if this adapter has a cursor,
	 * both counts match and the identifier values match at each position. For example, rows [3,7]
	 * against [3,8] return false at position 1. Both cursors are left at the last position
	 * compared.
	 */
	@Override
	public boolean equals(Object obj) {
		Boolean result = false;
		Cursor tCursor = getCursor();
		Cursor cursor = (Cursor) obj;
		if ( tCursor != null && tCursor.getCount() == cursor.getCount() ){
			for ( int i = 0 ; i < tCursor.getCount() ; i++) {
				tCursor.moveToPosition(i);
				cursor.moveToPosition(i);
				int optId1 = tCursor.getInt(tCursor.getColumnIndex("identifier"));
				int optId2 = cursor.getInt(cursor.getColumnIndex("identifier"));
				if ( optId1 != optId2 )
					return result;
			}
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Holds the row's TagButton so it is looked up once per inflated row.
	 */
	private static class ViewHolder {
		TagButton mOptionButton;

		public ViewHolder(View view) {
			mOptionButton = (TagButton) view.findViewById(R.id.optionButton);
		}
	}
}
