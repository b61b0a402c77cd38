/*
 * Binds option rows from a cursor to TagButtons and keeps an in-memory list of selected options
 * that outlives the cursor rows. Each bind builds a fresh Option from the row, swaps in the
 * matching instance from the selected list so its state carries over, then decides whether the
 * current app user may toggle it. A toggle updates that list and stamps the current user as sender
 * on new selections. Each toggle is reported to two optional listeners: the per-click
 * OptionSelectCallBack and the OnSelectOptionCursorAdapterListener, which mirrors additions and
 * removals.
 */
package com.cynovel.videapp.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.view.OnSelectOptionCursorAdapterListener;
import com.cynovel.videapp.view.OnTagButtonAction;
import com.cynovel.videapp.view.TagButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Class OptionsCursorAdapter
 */
public class OptionsCursorAdapter extends CursorAdapter {

    /**
     * Sentinel for "no user id set"; while mUserId holds it, every option is bound as clearable.
     */
    public static final long INCORRECT_USER_ID = -1L;
    private static final String LOG_TAG = OptionsCursorAdapter.class.getSimpleName();

    OptionSelectCallBack mListener;

    

    /**
     * Receives the raw TagButton events for an option; onClick fires before the adapter changes
     * the option's selected state.
     */
    public interface OptionSelectCallBack {
        void onPressConfirm(View v, Option option);

        void onPressDecline(View v, Option option);

        void onClick(View v, Boolean checked, Option option);
    }

    /**
     * user id
     */
    private long mUserId = INCORRECT_USER_ID;



    private Context mContext;

    /**
     * Selected options list
     */
    private List<Option> mSelectedOptions;

    /**
     * Listener for selected options
     */
    private OnSelectOptionCursorAdapterListener mSelectOptionListener;

    /**
     * User profile
     */
    private Profile mProfile;

    /**
     * Current root user id
     */
    private long mCurrentUserId;

    private Boolean isEquals = false;

    /**
     * Layout resource id
     */
    private int mLayoutResId;


    /**
     * Constructor
     * @param context Context
     * @param c Cursor
     * @param resource Layout resource id
     * @param flags Flags
     */
    public OptionsCursorAdapter(Context context, Cursor c, int resource, int flags) {
        super(context, c, flags);
        mContext = context;
        mSelectedOptions = new ArrayList<>();
        // Read once here, so a later change to the stored id is not seen by this adapter.
        mCurrentUserId = VideApplication.getInstance()
                .getPreferenceHelper()
                .restoreUserId();
        mLayoutResId = resource;
    }

    /**
     * Add to selected options list
     * @param option
     */
    public void addToSelectedOptions(Option option){
        // There is no duplicate check: adding an equal option twice stores it twice, and indexOf
        // in bindView finds the first copy.
        option.setSelected(true);
        mSelectedOptions.add(option);
    }

    /**
     * Set user id
     * @param userId
     */
    public void setUserId(long userId){
        mUserId = userId;
    }


    /**
     * Set user profile entity
     * @param profile
     */
    public void setProfile(Profile profile){
        mProfile = profile;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(mLayoutResId, parent, false);
        ViewHolder viewHolder = new ViewHolder(row);
        row.setTag(viewHolder);
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        Option option = getOption(cursor);
        // The cursor-built option is always a new object, so matching relies on Option's equals.
        // On a hit the stored instance replaces it, so the selected flag and sender id survive
        // rebinding.
        int optionPosition = mSelectedOptions.indexOf(option);
        if(optionPosition >= 0){
            option = mSelectedOptions.get(optionPosition);
        }
        // On the user's own profile, or when no user id is set, the current user may toggle every
        // option.
        if(mUserId == mCurrentUserId || mUserId == INCORRECT_USER_ID){
            setCleableOptionButton(viewHolder, option);
        } else if((option.getSenderId() != null && option.getSenderId().equals(mCurrentUserId)) || !mSelectedOptions.contains(option)){
            setCleableOptionButton(viewHolder, option);
        } else {
            setUnclearableOptionButton(viewHolder, option);
        }

    }

    private void setUnclearableOptionButton(ViewHolder viewHolder, Option option){
        viewHolder.mOptionButton.setText(option.getTitle());
        viewHolder.mOptionButton.setChecked(option.isSelected());
        // Drops the plain click listener, so the button only shows the stored checked state.
        viewHolder.mOptionButton.setOnClickListener(null);
    }

    public void setOptionClick(OptionSelectCallBack click){
        mListener = click;
    }

    private void setCleableOptionButton(final ViewHolder viewHolder, final Option finalOption){
        viewHolder.mOptionButton.setText(finalOption.getTitle());
        viewHolder.mOptionButton.setChecked(finalOption.isSelected());
        // The handlers close over finalOption, the instance chosen in bindView, so a toggle
        // changes the same object held in mSelectedOptions.
        viewHolder.mOptionButton.setIsCheck(true);
        viewHolder.mOptionButton.setOnTagButtonAction(new OnTagButtonAction() {
            @Override
            public void onPressConfirm(View v) {
               if (mListener != null) mListener.onPressConfirm(v, finalOption);
            }

            @Override
            public void onPressDecline(View v) {
                if (mListener != null) mListener.onPressDecline(v, finalOption);
            }

            @Override
            public void onClick(View v,Boolean checked) {
                // Forwarded first, so the callback still sees the option's previous selected state
                // and sender id.
                if (mListener != null) mListener.onClick(v, checked, finalOption);
                // The selected state is taken from the button after the click, not from the
                // checked argument.
                finalOption.setSelected(viewHolder.mOptionButton.getChecked());
                finalOption.isNew = true;
                if(mSelectedOptions != null){
                    if(finalOption.isSelected()){
                        // New selections are stamped with the current user and put at the front of
                        // the list, which keeps them clearable on this user's later binds.
                        finalOption.setSenderId(mCurrentUserId);
                        mSelectedOptions.add(0, finalOption);
                        if(mSelectOptionListener != null){
                            mSelectOptionListener.addToSelectedOptions(finalOption);
                        }
                    } else{
                        // Removal uses Option's equals, so it removes the first equal entry.
                        mSelectedOptions.remove(finalOption);
                        if(mSelectOptionListener != null){
                            mSelectOptionListener.removeFromSelectedOptions(finalOption);
                        }
                    }
                }
            }
        });
    }

    /**
     * Set OnSelectOptionCursorAdapterListener listener
     * @param listener
     */
    public void setOnSelectOptionListener(OnSelectOptionCursorAdapterListener listener){
        mSelectOptionListener = listener;
    }

    /**
     * Parse optionId, title, type from db and return new Option
     * @param cursor
     * @return new Option
     */
    private Option getOption(Cursor cursor) {
        Option option = new Option();
        // Columns are looked up by name, so the cursor must expose identifier, title and type
        // columns.
        option.setOptionId(cursor.getLong(cursor.getColumnIndex("identifier")));
        option.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        option.setType(cursor.getString(cursor.getColumnIndex("type")));
        return option;
    }

    /**
     * get selected options
     * @return list of selected options
     */
    public List<Option> getSelectedOptions() {
        // Returns the live list, so changes made by the caller show up in later binds.
        return mSelectedOptions;
    }

    /**
     * {@link TagButton} holder used in adapter layout
     */
    private static class ViewHolder {
        TagButton mOptionButton;
        public ViewHolder(View v) {
            mOptionButton = (TagButton) v.findViewById(R.id.optionButton);
        }
    }
}
