/*
 * Lists contact rows from a cursor, grouped under section headers that show the first letter of
 * first_name, on top of the generic SectionCursorAdapter. Each row becomes a User, a Contact or a
 * plain Profile, depending on which id column is set. That type picks the action icon, decides
 * which callback the icon fires and decides whether setDisableUser dims the row. A checked state
 * per position is kept in clickItems, changed through check and unCheck, and read on the next
 * bind. A tap on a row posts an EventBus event and then calls the listener with the profile, the
 * holder and the position.
 */
package com.cynovel.videapp.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;

import com.cynovel.videapp.CommonDeff;
import com.cynovel.videapp.R;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.AvatarGenerator;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.view.adapter.viewholder.ContactViewHolder;
import com.cynovel.videapp.view.adapter.viewholder.SectionViewHolder;

import java.util.HashMap;

import de.greenrobot.event.EventBus;

public class ContactSectionCursorAdapter extends
        SectionCursorAdapter<String, SectionViewHolder, ContactViewHolder> {

    private static final String LOG_TAG = ContactSectionCursorAdapter.class.getSimpleName();

    /**
     * May be null; the icon and row taps then only do what needs no listener.
     */
    onContactClickListener mCallback;

    public interface onContactClickListener {
        public void onClickConch(User user);

        public void onClickAdd(Profile profile);

        /**
         * Receives the holder and position so the caller can, for example, call check(position)
         * and refresh that row.
         */
        public void onClickItem(Profile profile, ContactViewHolder viewHolder, Integer position);
    }

    /**
     * When true, rows whose profile is a User are shown at half alpha and cannot be clicked.
     */
    private Boolean disableUser = false;
    /**
     * Keyed by the position given to bindItemViewHolder. A key being present means checked, and
     * the value is not read. Marks stay tied to positions, not contacts, if the cursor changes.
     */
    private HashMap<Integer, Boolean> clickItems = new HashMap<>();

    public ContactSectionCursorAdapter(Context context, Cursor c, int flags, int sectionLayoutResId, int titleTextViewResId, onContactClickListener callback) {
        super(context, c, flags, sectionLayoutResId, titleTextViewResId);

        mCallback = callback;
    }

    @Override
    protected String getSectionFromCursor(Cursor cursor) {
        String letter = null;
        letter = cursor.getString(cursor.getColumnIndex("first_name"));
        if (TextUtils.isEmpty(letter) || !Character.isLetter(letter.charAt(0))) {
            letter = "#";
        } else {
            letter = letter.substring(0, 1).toUpperCase();
        }
        return letter;
    }

    @Override
    protected SectionViewHolder createSectionViewHolder(View view, String item) {
        return new SectionViewHolder(view);
    }

    @Override
    protected void bindSectionViewHolder(int position, SectionViewHolder viewHolder, ViewGroup parent, String item) {
        // Makes the whole section letter bold.
        SpannableString str = new SpannableString(item);
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), 0);
        viewHolder.mSectionText.setText(str);
    }

    @Override
    protected ContactViewHolder createItemViewHolder(Cursor cursor, View view) {
        return new ContactViewHolder(view);
    }

    @Override
    protected View newItemView(Cursor cursor, ViewGroup parent) {
        // The holder is stored as the view's tag.
        final View view = getInflater().inflate(R.layout.view_contact, parent, false);
        view.setTag(createItemViewHolder(cursor, view));
        return view;
    }

    @Override
    protected void bindItemViewHolder(final int position, final ContactViewHolder viewHolder, Cursor cursor, ViewGroup parent) {

        final Profile profile = getProfile(cursor);
        final Boolean isUser = profile instanceof User;

        // Both branches set enabled and alpha, so a recycled view never keeps the previous row's
        // state.
        if (disableUser && isUser) {
            viewHolder.mLinearLayout.setEnabled(false);
            viewHolder.mLinearLayout.setAlpha(.5f);
        } else {
            viewHolder.mLinearLayout.setEnabled(true);
            viewHolder.mLinearLayout.setAlpha(1f);
        }

        // The check mark takes priority over the type icon. When unchecked, users get the rakushka
        // icon and everyone else gets the add icon.
        if (clickItems.get(position) != null) {
            viewHolder.mPlusView.setImageResource(R.drawable.ic_check);
        } else {
            if (profile instanceof User)
                viewHolder.mPlusView.setImageResource(R.drawable.rakushka);
            else
                viewHolder.mPlusView.setImageResource(R.drawable.ic_add);
        }

        AvatarGenerator.genAvatar(mContext, viewHolder.mAva, profile, CommonDeff.AVA_IMAGE_MEDIUM_SIZE);

        // For a User the icon tap calls onClickConch; for a Contact or a plain Profile it calls
        // onClickAdd.
        viewHolder.mPlusView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    if (isUser)
                        mCallback.onClickConch((User) profile);
                    else
                        mCallback.onClickAdd(profile);
                }
            }
        });

        viewHolder.mNameText.setText(Utils.getUserFullname(profile));

        // The options line is hidden when the column is null or empty, so recycled rows lose old
        // text.
        String optionText = cursor.getString(cursor.getColumnIndex("options_text"));
        if (!TextUtils.isEmpty(optionText)) {
            viewHolder.mOptionsText.setVisibility(View.VISIBLE);
            viewHolder.mOptionsText.setText(optionText);
        } else {
            viewHolder.mOptionsText.setVisibility(View.GONE);
        }
        setUserCellDivider(position, viewHolder);

        // The EventBus event is posted even when no listener is set, and it is posted before the
        // listener runs.
        viewHolder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Events.OnContactClickEvent(profile));
                if (mCallback != null)
                    mCallback.onClickItem(profile, viewHolder, position);
            }
        });
    }

    public void setDisableUser(Boolean isDisable) {
        disableUser = isDisable;
    }

    public void check(int position) {
        clickItems.put(position, true);
    }

    public void unCheck(int position) {
        clickItems.remove(position);
    }

    private void setUserCellDivider(int position, ContactViewHolder viewHolder) {
        int paddingTop = viewHolder.mLinearLayout.getPaddingTop();
        int paddingBottom = viewHolder.mLinearLayout.getPaddingBottom();
        int paddingLeft = viewHolder.mLinearLayout.getPaddingLeft();
        int paddingRight = viewHolder.mLinearLayout.getPaddingRight();

        // A view type of 0 at the next position is taken as a section header following this row,
        // so the row gets no divider background. The padding is read first and re-applied, because
        // setting a background can change a view's padding.
        if (getItemViewType(position + 1) == 0) {
            // last item in section
            Utils.setBackground(viewHolder.mLinearLayout, null);
            viewHolder.mLinearLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } else {
            Utils.setBackground(viewHolder.mLinearLayout, mContext.getResources().getDrawable(R.drawable.bg_contacts));
            viewHolder.mLinearLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * user_id is checked before contact_id, so a row with both set becomes a User. A row with
     * neither becomes a plain Profile.
     */
    private Profile getProfile(Cursor cursor) {
        Profile profile = null;

        if (!cursor.isNull(cursor.getColumnIndex("user_id"))) {
            User user = new User();
            user.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
            profile = user;
            setCommonFields(user, cursor);
        } else if (!cursor.isNull(cursor.getColumnIndex("contact_id"))) {
            Contact contact = new Contact();
            contact.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
            profile = contact;
            setCommonFields(contact, cursor);
        } else {
            profile = new Profile();
            setCommonFields(profile, cursor);
        }
        return profile;
    }

    /**
     * Fills the fields shared by all three profile kinds. The columns must exist in the cursor,
     * because getColumnIndex is used directly.
     */
    private void setCommonFields(Profile profile, Cursor cursor) {
        profile.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        profile.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        profile.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        profile.setContactBookId(cursor.getLong(cursor.getColumnIndex("contactbook_id")));
        profile.setImageBookId(cursor.getLong(cursor.getColumnIndex("image_book_id")));
    }

}
