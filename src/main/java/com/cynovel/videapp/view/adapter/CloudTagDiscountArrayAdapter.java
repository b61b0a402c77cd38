/*
 * Shows the list handed to setOptions as TagButtons and forwards each button's confirm, decline
 * and click presses to an OptionClickListener, passing the option at that row. The list itself,
 * not ArrayAdapter's own storage, drives both getCount and getView. Whether a button offers
 * decline depends on the shown user, the option's sender and the user id saved in preferences. The
 * confirm flag is fixed for each adapter instance.
 */
package com.cynovel.videapp.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.view.OnTagButtonAction;
import com.cynovel.videapp.view.TagButton;
import com.wefika.flowlayout.FlowLayout;

import java.util.List;

public class CloudTagDiscountArrayAdapter extends ArrayAdapter {

    int mLayoutResId;
    List<Option> mOptions;
    /**
     * Applied to every button. Only the four-argument constructor changes it from false.
     */
    Boolean mIsConfirm = false;
    /**
     * The current user's id, read from preferences once at construction. Later changes to the
     * saved id are not seen here.
     */
    long mCurrentId;
    /**
     * The user whose options are listed. If it is null, decline is enabled on every button.
     */
    User mUser;

	OptionClickListener mListener;
	
	Context mContext;

    public interface OptionClickListener {
        public void confirm(Option option);
        public void decline(Option option);
        public void click(Option option);
    }
	
	public CloudTagDiscountArrayAdapter(Context context, int res, User user) {
		super(context, res);
		mContext = context;
		mLayoutResId = res;
		mCurrentId = VideApplication.getInstance().getPreferenceHelper().restoreUserId();
		mUser = user;
	}

    public CloudTagDiscountArrayAdapter(Context context, int res, User user, Boolean isConfirm) {
        super(context, res);
        mContext = context;
        mLayoutResId = res;
        mCurrentId = VideApplication.getInstance().getPreferenceHelper().restoreUserId();
        mUser = user;
        mIsConfirm = isConfirm;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view gets this position's text, flags and listener too.
		if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mLayoutResId, parent, false);
		}
        TagButton optionButton = (TagButton) convertView.findViewById(R.id.optionButton);
        optionButton.setText(mOptions.get(position).getTitle());
        // Decline is on when there is no user, when the user is the current user, or when the
        // current user sent the option. Example: with current id 5 and user id 9, an option from
        // sender 5 gives true and one from sender 7 gives false.
        optionButton.setIsDecline( mUser == null || mUser.getUserId() == mCurrentId || mOptions.get(position).getSenderId() == mCurrentId);
        optionButton.setIsConfirm(mIsConfirm);

        // The listener is replaced on every bind. It reads mOptions at press time using the
        // captured position, so after setOptions the press resolves against the new list.
        optionButton.setOnTagButtonAction(new OnTagButtonAction() {

            @Override
            public void onPressConfirm(View view) {
                if ( mListener != null)
                    mListener.confirm(mOptions.get(position));
            }

            @Override
            public void onPressDecline(View view) {
                if ( mListener != null)
                    mListener.decline(mOptions.get(position));
            }

            @Override
            public void onClick(View view, Boolean checked) {
                if ( mListener != null)
                    mListener.click(mOptions.get(position));
            }
        });

		return convertView;
	}
	
	/**
	 * This can be set after views are bound, because the handlers read mListener only when
	 * pressed.
	 */
	public void setOnTagButtonAction(OptionClickListener action) {
		mListener = action;
	}
	
	/**
	 * Builds a standalone TagButton with right and bottom margins of 10. Its colour is blue for
	 * "SKILL" and yellow for any other type. The text colour is then overwritten with black, so
	 * only the button colour keeps the type colour.
	 */
	private View createTagView(Context context, Option option, long currentId) {
		FlowLayout.LayoutParams tagLayoutParams = new FlowLayout.LayoutParams(
				FlowLayout.LayoutParams.WRAP_CONTENT,
				FlowLayout.LayoutParams.WRAP_CONTENT);
        tagLayoutParams.setMargins(0, 0, 10, 10);

        TagButton tagButton = new TagButton(context, false, false, true);
		tagButton.setLayoutParams(tagLayoutParams);

        int colorDef = R.color.black_color;
        if (option.getType().equals("SKILL")) {
            colorDef = R.color.icon_call_contact_blue;
        } else {
            colorDef = R.color.icon_call_contact_yellow;
        }

        tagButton.setTextColor(context.getResources().getColor(colorDef));
        tagButton.setColor(context.getResources().getColor(colorDef));

        tagButton.setTextColor(context.getResources().getColor(R.color.black_color));
        tagButton.setText(option.getTitle());

		return tagButton;
	}
	
	@Override
	public int getCount() {
		// A list that was never set counts as empty, so getView is not asked for rows before
		// setOptions.
		return mOptions == null ? 0 : mOptions.size();
	}
	
	/**
	 * Keeps the caller's list reference and does not notify observers itself.
	 */
	public void setOptions( List<Option> options) {
		mOptions = options;
	}
}
