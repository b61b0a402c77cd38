/*
 * Finds a row's contact name text and its message and call buttons once, when the holder is built.
 * findViewById gives null for any id the layout lacks.
 */
package com.cynovel.videapp.view.adapter.viewholder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cynovel.videapp.R;

/**
 * Views of a related user row (view_related_option).
 */
public class RelatedOptionViewHolder {

    public TextView mContactNameText;
    public ImageButton mMessageButton;
    public ImageButton mCallButton;

    public RelatedOptionViewHolder(View v) {
        mContactNameText = (TextView) v.findViewById(R.id.text_contact_name);
        mMessageButton = (ImageButton) v.findViewById(R.id.btn_message);
        mCallButton = (ImageButton) v.findViewById(R.id.btn_call);
    }
}
