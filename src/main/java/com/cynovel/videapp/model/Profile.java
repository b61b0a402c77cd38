/*
 * Holds one person's name, phone, option list and contact-book identifiers. Gson maps the
 * annotated fields from and to JSON, and Profile$$Parcelable copies the fields in and out of
 * parcels. When the two book ids are not set directly, they are derived by splitting internal_id
 * on ":". The option helpers either replace the list, append to it, or merge it with
 * de-duplication by option id. equals compares names, phone, options and contact-book id.
 */
package com.cynovel.videapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class Profile {
    @Expose
    @SerializedName("first_name")
    String mFirstName;
    @Expose
    @SerializedName("last_name")
    String mLastName;
    @Expose
    @SerializedName("phone")
    String mPhone;
    @Expose
    @SerializedName("options")
    List<Option> mOptions;
    Long mContactBookId;
    @Expose
    @SerializedName("internal_id")
    String internal_id;
    protected Long imageBookId;
    /**
     * Starts as false, but the parcel reader can restore it as null.
     */
    public Boolean isCheck = false;

    /**
     * Flips isCheck and returns the new value. If isCheck is null, unboxing it throws a
     * NullPointerException.
     */
    public Boolean onClick() {
        return  isCheck= (isCheck = !isCheck);
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        // Returns "" instead of null. equals reads the field itself, so a null last name and "" do
        // not compare equal.
        return mLastName == null ? "" : mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setInternalId(String internal) {
        internal_id = internal;
    }

    public String getInternalId() {
        return internal_id;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public List<Option> getOptions() {
        return mOptions;
    }

    /**
     * Looks up type in the result of Option.splitOption(mOptions) and casts it to a raw List.
     */
    public List<Option> getOptions(String type) {
        return (List) Option.splitOption(mOptions).get(type);
    }

    public void setOptions(List<Option> options) {
        mOptions = options;
    }

    public void addOptions(List<Option> options) {
        if (mOptions == null) {
            mOptions = new ArrayList<>();
        }
        mOptions.addAll(options);
    }

    /**
     * Appends the current options to the caller's list, which is modified in place, then keys
     * everything by getOptionId. Later entries overwrite earlier ones, so an existing option
     * replaces an incoming one with the same id. For example, incoming [A#1, B#2] with existing
     * [C#1] yields {1:C, 2:B}. The result follows HashMap order, not the input order.
     */
    public void addUniqueOptions(List<Option> options) {
        if (mOptions == null) {
            mOptions = new ArrayList<>();
        }
        options.addAll(mOptions);
        HashMap<Long, Option> optionsMap = new HashMap<>();
        for (Option opt : options) {
            optionsMap.put(opt.getOptionId(), opt);
        }
        List<Option> optfoundOptions = new ArrayList<>();
        for (Option opt : optionsMap.values()) {
            optfoundOptions.add(opt);
        }
        mOptions = optfoundOptions;
    }

    /**
     * A set mContactBookId takes precedence. A non-numeric first part of internal_id throws
     * NumberFormatException.
     */
    public Long getContactBookId() {
        // falls back to the first part of "contactBookId:imageBookId"
        if (mContactBookId == null && internal_id != null)
            return Long.valueOf(internal_id.split(":")[0]);
        return mContactBookId;
    }

    public void setContactBookId(Long contactBookId) {
        mContactBookId = contactBookId;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Profile) {
            Profile profile = (Profile) o;
            Boolean firstName = mFirstName == null && profile.getFirstName() == null || mFirstName != null && profile.getFirstName() !=
                    null && mFirstName.equals(profile.getFirstName());
            Boolean lastName = mLastName == null && profile.mLastName == null || mLastName != null && profile.mLastName != null &&
                    mLastName.equals(profile.mLastName);
            Boolean phone = mPhone == null && profile.getPhone() == null || mPhone != null && profile.getPhone() != null &&
                    mPhone.equals(profile.getPhone());
            // Option lists match when they have the same size and one contains all of the other's
            // elements, which relies on Option.equals and ignores order.
            Boolean options = mOptions == null && profile.getOptions() == null || mOptions != null && profile.getOptions() != null &&
                    mOptions.size() == profile.getOptions().size() && mOptions.containsAll(profile.getOptions());
            Boolean contactBookId = mContactBookId == null && profile.mContactBookId == null || mContactBookId != null && profile
                    .mContactBookId != null && mContactBookId.equals(profile.mContactBookId);
            if (firstName && lastName && phone && options && contactBookId) {
                return true;
            }
        }
        return false;
    }

    public Long getImageBookId() {
        // For example, internal_id "12:34" with imageBookId unset returns 34. An internal_id
        // without ":" throws ArrayIndexOutOfBoundsException.
        if (imageBookId == null && internal_id != null) return Long.valueOf(internal_id.split(":")[1]);
        return imageBookId;
    }

    public void setImageBookId(Long imageBookId) {
        this.imageBookId = imageBookId;
    }
}
