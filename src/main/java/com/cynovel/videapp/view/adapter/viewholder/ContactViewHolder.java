package com.cynovel.videapp.view.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;

/**
 * Views of a contact row (view_contact).
 */
public class ContactViewHolder {

    public ImageView mAva;
    public ImageView mPlusView;
    public LinearLayout mLinearLayout;
    public TextView mNameText;
    public TextView mOptionsText;

    public ContactViewHolder(View v) {
        mLinearLayout = (LinearLayout) v.findViewById(R.id.contact_layout);
        mAva = (ImageView) v.findViewById(R.id.contact_ava);
        mPlusView = (ImageView) v.findViewById(R.id.contact_plus);
        mNameText = (TextView) v.findViewById(R.id.contact_name);
        mOptionsText = (TextView) v.findViewById(R.id.contact_options);
    }

    /**
     * Shows the row as checked or not at once, with the same icons as the adapter binds: the check
     * mark when checked, otherwise the user or the contact icon.
     */
    public void onClick(boolean checked, Profile profile) {
        if (checked)
            mPlusView.setImageResource(R.drawable.ic_check);
        else if (profile instanceof User)
            mPlusView.setImageResource(R.drawable.rakushka);
        else
            mPlusView.setImageResource(R.drawable.ic_add);
    }
}
