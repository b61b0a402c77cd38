/*
 * Lists the options already chosen for a profile, with one row per option showing its title and a
 * clear icon. ArrayAdapter keeps the list passed to the constructor, so getItem and
 * mSelectedOptions read the same entries. The clear icon is hidden for options another user added
 * while someone else's profile is shown. Tapping the icon only reports the option to an
 * OnDeleteOptionArrayAdapterListener, which is left to change the list.
 */
package com.cynovel.videapp.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.view.OnDeleteOptionArrayAdapterListener;
import com.cynovel.videapp.view.TagButton;

import java.util.List;

/**
 * Class SelectedOptionsArrayAdapter
 */
public class SelectedOptionsArrayAdapter extends ArrayAdapter<Option> {

    public static final long INCORRECT_USER_ID = -1L;
    private static final String LOG_TAG = SelectedOptionsArrayAdapter.class.getSimpleName();

    /**
     * User id
     */
    private long mUserId = INCORRECT_USER_ID;

    /**
     * Context
     */
    private Context mContext;

    /**
     * Layout id
     */
    private int mLayoutResId;

    /**
     * Selected options list
     */
    private List<Option> mSelectedOptions;

    /**
     * {@link com.cynovel.videapp.model.Profile}
     */
    private Profile mProfile;

    /**
     * {@link com.cynovel.videapp.view.OnDeleteOptionArrayAdapterListener}
     */
    private OnDeleteOptionArrayAdapterListener mDeleteOptionListener;

    /**
     * Current root user id
     */
    private long mCurrentUserId;


    /**
     * Constructor
     * @param context {@link Context}
     * @param resource layout id
     * @param objects selected options
     * @param profile user profile
     */
    public SelectedOptionsArrayAdapter(Context context, int resource, List<Option> objects, Profile profile) {
        super(context, resource, objects);
        mContext = context;
        mLayoutResId = resource;
        mSelectedOptions = objects;
        mProfile = profile;
        // Read once at construction, so later changes to the stored id are not seen.
        mCurrentUserId = VideApplication.getInstance()
                .getPreferenceHelper()
                .restoreUserId();
    }

    /**
     * Set user id
     * @param userId user id
     */
    public void setUserId(long userId){
        mUserId = userId;
    }

    /**
     * Set user profile
     * @param profile user profile
     */
    public void setProfile(Profile profile){
        mProfile = profile;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused. mContext must be an
        // Activity, or this cast throws ClassCastException.
        LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
        View rowView = inflater.inflate(mLayoutResId, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.text);
        textView.setText(mSelectedOptions.get(position).getTitle());
        ImageView imageView = (ImageView) rowView.findViewById(R.id.decline);
        // The clear icon is hidden only when all three conditions hold: the option has a sender,
        // that sender is not the current user, and the shown profile is a User other than the
        // current user. For example, with current user 7 viewing user 5, an option sent by 5 is
        // hidden, while one sent by 7 or with no sender is shown.
        if(getItem(position).getSenderId() != null && !getItem(position).getSenderId().equals(mCurrentUserId) &&
                mProfile instanceof User && ((User) mProfile).getUserId() != mCurrentUserId){
            imageView.setVisibility(View.GONE);
        }
        // mutate() keeps the tint on this copy, so other users of the same drawable resource are
        // not colored.
        Drawable d = getContext().getResources().getDrawable(R.drawable.abc_ic_clear_mtrl_alpha);
        d.mutate().setColorFilter(getContext().getResources().getColor(R.color.stroke_select_option_color), PorterDuff.Mode.MULTIPLY);
        imageView.setImageDrawable(d);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured when this row was built; an empty list yields null
                // for the listener.
                Option option = (mSelectedOptions == null || mSelectedOptions.size() == 0) ? null : mSelectedOptions.get(position);
                // A redraw is requested before the listener runs, and the adapter itself removes
                // nothing.
                SelectedOptionsArrayAdapter.this.notifyDataSetChanged();
                if(mDeleteOptionListener != null) {
                    mDeleteOptionListener.onDeleteOption(option);
                }
            }
        });
        return rowView;
    }

    /**
     * Get count of selected options
     * @return count of selected options
     */
    public Integer getSize(){
        // Reads the same list that getCount reads, boxed into an Integer.
        return mSelectedOptions.size();
    }

    /**
     * @return selected options
     */
    public List<Option> getSelectedOptions() {
        return mSelectedOptions;
    }

    /**
     * Set listener on deleting option
     * @param listener {@link OnDeleteOptionArrayAdapterListener}
     */
    public void setDeleteOptionListener(OnDeleteOptionArrayAdapterListener listener){
        mDeleteOptionListener = listener;
    }

    /**
     * {@link TagButton} holder
     */
    private static class ViewHolder {
        TagButton mOptionButton;
    }
}
