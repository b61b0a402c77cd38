/*
 * Shows a contact list split into two sections, friends and sub-friends, with a call button and a
 * message button for each contact. SectionCursorAdapter groups rows by the Integer from
 * getSectionFromCursor. It builds header holders bound to a localized section label and item
 * holders bound to a Friend read from the row. Button icons are tinted by the option type set on
 * the adapter, which must be set before any item is bound.
 */
package com.cynovel.videapp.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cynovel.videapp.R;
import com.cynovel.videapp.model.Friend;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.view.adapter.viewholder.RelatedOptionSectionViewHolder;
import com.cynovel.videapp.view.adapter.viewholder.RelatedOptionViewHolder;
import com.twotoasters.sectioncursoradapter.adapter.SectionCursorAdapter;

/**
 * Class RelatedOptionSectionCursorAdapter
 */
public class RelatedOptionSectionCursorAdapter extends SectionCursorAdapter<Integer, RelatedOptionSectionViewHolder, RelatedOptionViewHolder> {

    /**
     * Code for friend section
     */
    public static final int FRIEND = 0;

    /**
     * Code for subfriend section
     */
    public static final int SUB_FRIEND = 1;


    private Context mContext;

    /**
     * The option type string picks the icon tint: "SKILL" gives blue, "DISCOUNT" gives yellow, and
     * any other value leaves the icons untinted.
     */
    private String mOptionType;



    /**
     * Constructor
     * @param context context
     * @param cursor cursor
     * @param flags flags
     * @param sectionHeaderLayoutId layout id of section title
     * @param itemLayoutId layout id of item in section's group
     */
    public RelatedOptionSectionCursorAdapter(Context context, Cursor cursor, int flags, int sectionHeaderLayoutId, int itemLayoutId) {
        super(context, cursor, flags, sectionHeaderLayoutId, itemLayoutId);
        mContext = context;
    }

    public String getOptionType() {
        return mOptionType;
    }

    public void setOptionType(String optionType) {
        this.mOptionType = optionType;
    }

    @Override
    protected Integer getSectionFromCursor(Cursor c) {
        // The section key is the row's is_sub_friend value, compared against FRIEND (0) and
        // SUB_FRIEND (1) when headers are bound.
        return c.getInt(c.getColumnIndex("is_sub_friend"));
    }

    @Override
    protected RelatedOptionSectionViewHolder createSectionViewHolder(View convertView, Integer section) {
        return new RelatedOptionSectionViewHolder(convertView);
    }

    @Override
    protected void bindSectionViewHolder(int position, RelatedOptionSectionViewHolder holder, ViewGroup parent, Integer section) {
        // Any other section value leaves the header text unchanged.
        switch (section) {
            case FRIEND:
                holder.mSectionName.setText(mContext.getResources().getText(R.string.label_friends_section));
                break;
            case SUB_FRIEND:
                holder.mSectionName.setText(mContext.getResources().getText(R.string.label_sub_friends_section));
                break;
        }
    }

    @Override
    protected RelatedOptionViewHolder createItemViewHolder(Cursor cursor, View view) {
        return new RelatedOptionViewHolder(view);
    }

    @Override
    @SuppressLint("NewApi")
    protected void bindItemViewHolder(RelatedOptionViewHolder holder, Cursor cursor, ViewGroup viewGroup) {
        final Friend contact = getContact(cursor);
        String contactName = Utils.getUserFullname(contact);
        if(TextUtils.isEmpty(contactName)){
            // With no name, the contact falls back to its phone number formatted for the "RU"
            // region. This two-argument formatNumber exists only from API 21, which is why NewApi
            // is suppressed.
            contactName = PhoneNumberUtils.formatNumber(contact.getPhone(),"RU");
        }
        holder.mContactNameText.setText(contactName);
        // Fresh drawables are fetched on each bind. mutate() below gives each its own state, so
        // the color filter does not tint other users of the same resource.
        Drawable message = mContext.getResources().getDrawable(R.drawable.btn_contact_message);
        Drawable call = mContext.getResources().getDrawable(R.drawable.btn_contact_call);
        // Switching on a String throws NullPointerException when mOptionType is null, so
        // setOptionType must be called before the first item binds.
        switch(mOptionType) {
            case "SKILL":
            message.mutate().setColorFilter(mContext.getResources().getColor(R.color.icon_call_contact_blue), PorterDuff.Mode.MULTIPLY);
            call.mutate().setColorFilter(mContext.getResources().getColor(R.color.icon_call_contact_blue), PorterDuff.Mode.MULTIPLY);
            break;
            case "DISCOUNT":
            message.mutate().setColorFilter(mContext.getResources().getColor(R.color.icon_call_contact_yellow), PorterDuff.Mode.MULTIPLY);
            call.mutate().setColorFilter(mContext.getResources().getColor(R.color.icon_call_contact_yellow), PorterDuff.Mode.MULTIPLY);
            break;
        }
        holder.mMessageButton.setImageDrawable(message);
        holder.mCallButton.setImageDrawable(call);
        // The listeners capture this row's contact, so rebinding a recycled row replaces them with
        // listeners for the new contact.
        holder.mMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.sendSms(contact);
            }
        });
        holder.mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.callUser(contact);
            }
        });
    }

    /**
     * Parse friends data from db and create new {@link Friend}
     * @param cursor
     * @return new {@link Friend}
     */
    private Friend getContact(Cursor cursor) {
        Friend user = new Friend();
        // Columns are looked up by name; is_sub_friend is the same column used as the section key.
        user.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
        user.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        user.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        user.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        user.setContactBookId(cursor.getLong(cursor.getColumnIndex("contactbook_id")));
        user.setIsSubFriend(cursor.getInt(cursor.getColumnIndex("is_sub_friend")));
        return user;
    }
}
