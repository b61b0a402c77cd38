/*
 * Keeps a list of Option objects and shows each one's title in the text view of a
 * view_add_contact_option row. When the list hands back a recycled row, that row is reused instead
 * of being inflated again. addAll appends to the list and clear empties it.
 */
package com.cynovel.videapp.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.model.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the titles of the options an added contact already has. Call notifyDataSetChanged after
 * addAll or clear.
 */
public class AddContactListAdapter extends BaseAdapter {

    private static final String LOG_TAG = AddContactListAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private List<Option> mOptions = new ArrayList<>();

    public AddContactListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addAll(List<Option> options) {
        // A null list is ignored, so the contents stay as they were.
        if (options != null) {
            mOptions.addAll(options);
        }
    }

    public void clear() {
        mOptions.clear();
    }

    @Override
    public int getCount() {
        return mOptions.size();
    }

    @Override
    public Option getItem(int position) {
        return mOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids move whenever options are added or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with attachToRoot false takes the parent's layout params but leaves
            // attaching the row to the list.
            convertView = mInflater.inflate(R.layout.view_add_contact_option, parent, false);
        }
        TextView titleView = (TextView) convertView.findViewById(R.id.text);
        titleView.setText(getItem(position).getTitle());
        return convertView;
    }
}
