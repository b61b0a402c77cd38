package com.cynovel.videapp.view.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import com.cynovel.videapp.R;

/**
 * Views of a contact list section header (view_contact_section).
 */
public class SectionViewHolder {

    public TextView mSectionText;

    public SectionViewHolder(View v) {
        mSectionText = (TextView) v.findViewById(R.id.section_title);
    }
}
