/*
 * Looks up the section name text view of a header row once, so binding code can set it without
 * searching again.
 */
package com.cynovel.videapp.view.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import com.cynovel.videapp.R;

/**
 * Views of a section header row (view_related_option_section).
 */
public class RelatedOptionSectionViewHolder {

    public TextView mSectionName;

    public RelatedOptionSectionViewHolder(View v) {
        mSectionName = (TextView) v.findViewById(R.id.text_section_name);
    }
}
