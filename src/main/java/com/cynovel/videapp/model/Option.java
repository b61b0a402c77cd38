/*
 * Option item that can be filled from JSON through Gson field names, from a database Cursor row,
 * or from a Parcel. Equality and hashing use only the id, title and type. splitOption sorts a list
 * into discount, skill and received-from-others groups by type and sender, compared with the
 * current user id from preferences. When any options from others are found, it also stores their
 * count and posts a sticky EventBus event.
 */
package com.cynovel.videapp.model;

import android.database.Cursor;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.Events;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class Option {

    public static final String TYPE_DISCOUNT = "DISCOUNT";
    public static final String TYPE_SKILL = "SKILL";
    public static final String TYPE_NEW = "NEW_SKILL";
    public static final String TYPE_ALL = "all_options";
    public static final String OPTION_TYPE = "type";

    public Boolean isSubFriend;
    public Boolean isNew = false;
    @Expose
    @SerializedName("pos")
    Long mPosition;
    boolean mSelected;

    @Expose
    @SerializedName("identifier")
    Long mOptionId;

    @Expose
    @SerializedName("title")
    String mTitle;

    @Expose
    @SerializedName("type")
    String mType;

    @Expose
    @SerializedName("sender_id")
    Long mSenderId;

    public Option() {
    }

    /**
     * Fills only the id, title and type from the columns named identifier, title and type. Every
     * other field keeps its default.
     */
    public Option(Cursor cursor) {
        mOptionId = cursor.getLong(cursor.getColumnIndex("identifier"));
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mType = cursor.getString(cursor.getColumnIndex("type"));
    }

    public Long getOptionId() {
        return mOptionId;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void setOptionId(Long optionId) {
        mOptionId = optionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public Long getSenderId() {
        return mSenderId;
    }

    public void setSenderId(Long senderId) {
        mSenderId = senderId;
    }

    public Long getPosition() {
        return mPosition;
    }

    public void setPosition(Long position) {
        mPosition = position;
    }

    /**
     * Does the same column reads as the Cursor constructor, but on an existing instance. The other
     * fields keep their current values.
     */
    public void setOption(Cursor cursor) {
        mOptionId = cursor.getLong(cursor.getColumnIndex("identifier"));
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mType = cursor.getString(cursor.getColumnIndex("type"));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Option{");
        sb.append("mSelected=").append(mSelected);
        sb.append(", mOptionId=").append(mOptionId);
        sb.append(", mTitle='").append(mTitle).append('\'');
        sb.append(", mType='").append(mType).append('\'');
        sb.append(", mSenderId=").append(mSenderId);
        sb.append(", mPosition=").append(mPosition);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means an Option never equals a FriendOption, even when the id, title
        // and type match.
        if (o == null || getClass() != o.getClass()) return false;

        Option option = (Option) o;
        return (mOptionId != null ? mOptionId.equals(option.mOptionId) : option.mOptionId == null)
                && (mTitle != null ? mTitle.equals(option.mTitle) : option.mTitle == null)
                && (mType != null ? mType.equals(option.mType) : option.mType == null);

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with 0 for any null. For example, a null id and
        // title with type SKILL hash to the hash of "SKILL".
        int result = mOptionId != null ? mOptionId.hashCode() : 0;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    public static HashMap<String, List<Option>> splitOption(List<Option> options) {
        // The current user's id is read once and compared against every sender id below.
        final long mCurrentId = VideApplication.getInstance().getPreferenceHelper().restoreUserId();
        HashMap<String, List<Option>> hashMap = new HashMap<>();
        // A null or empty input returns an empty map with no keys at all. Callers then get null
        // from get(TYPE_DISCOUNT), not an empty list.
        if (options != null && options.size() != 0) {

            List<Option> discount = new ArrayList<>();
            List<Option> skill = new ArrayList<>();
            List<Option> newSkend = new ArrayList<>();
            // Worked example with a current id of 7: DISCOUNT sent by 7 goes to discount, SKILL
            // sent by 0 goes to skill, and DISCOUNT sent by 9 goes to new. An option of any other
            // type with no sender matches no branch and is dropped.
            for (Option option : options) {

                // own options (no sender, or sent by the current user) go by type, the rest are new ones from others
                if (option.getType().equals(Option.TYPE_DISCOUNT) && (option.getSenderId() == null || option.getSenderId() == 0 || option.getSenderId() == mCurrentId)) {
                    discount.add(option);
                } else if (option.getType().equals(Option.TYPE_SKILL) && (option.getSenderId() == null || option.getSenderId() == 0 || option.getSenderId() == mCurrentId)) {
                    skill.add(option);
                } else if (option.getSenderId() != null && option.getSenderId() > 0 && option.getSenderId() != mCurrentId) {
                    newSkend.add(option);
                }
            }

            // The count and the sticky event are produced only when at least one option came from
            // another user. With none, the stored count is left untouched.
            if (newSkend.size() > 0) {
                VideApplication.getInstance().getPreferenceHelper().storeNewOption(newSkend.size());
                EventBus.getDefault().postSticky(new Events.GetCountNewOption(true));
            }
            // When the input was non-empty, all three keys are present even if their lists are
            // empty.
            hashMap.put(Option.TYPE_DISCOUNT, discount);
            hashMap.put(Option.TYPE_SKILL, skill);
            hashMap.put(Option.TYPE_NEW, newSkend);
        }
        return hashMap;
    }
}
