/*
 * Converts a User and its list of Option entries to and from an Android Parcel. The Parcel
 * constructor and readOption read what writeToParcel and writeOption write. Each nullable number
 * or Boolean is preceded by a marker int, -1 for null and 1 for present. The Creator gives the
 * platform a way to rebuild the wrapper from a parcel.
 */
package com.cynovel.videapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

/**
 * Wraps a User for a Parcel. The Parcel constructor and writeToParcel must handle the same
 * fields in the same order; moving one step in either misreads every later field.
 */
public class User$$Parcelable implements Parcelable, ParcelWrapper<User> {

    private User user;

    public User$$Parcelable(User user) {
        this.user = user;
    }

    public User$$Parcelable(Parcel parcel) {
        user = new User();
        // The reader checks only for a negative marker, so any marker of zero or more means a long
        // value follows.
        if (parcel.readInt() < 0) {
            user.mUserId = null;
        } else {
            user.mUserId = parcel.readLong();
        }
        if (parcel.readInt() < 0) {
            user.imageBookId = null;
        } else {
            user.imageBookId = parcel.readLong();
        }
        // A Boolean takes two ints: the marker, then 1 for true or 0 for false. For example, false
        // is written as 1, 0: the marker 1 is not negative, and 0 == 1 gives false.
        user.isCheck = parcel.readInt() < 0 ? null : parcel.readInt() == 1;
        user.mLastName = parcel.readString();
        user.internal_id = parcel.readString();
        if (parcel.readInt() < 0) {
            user.mContactBookId = null;
        } else {
            user.mContactBookId = parcel.readLong();
        }
        user.mPhone = parcel.readString();
        user.mFirstName = parcel.readString();
        {
            int size;
            // The option list is a single int, -1 for a null list or else its size, followed by
            // each element. A size of 0 gives an empty list, not null.
            size = parcel.readInt();
            ArrayList<Option> list;
            if (size < 0) {
                list = null;
            } else {
                list = new ArrayList<Option>();
                Option option;
                for (int i = 0; i < size; i++) {
                    // A null element is added as null, so the list keeps its size and its
                    // positions.
                    option = (parcel.readInt() == -1) ? null : readOption(parcel);
                    list.add(option);
                }
            }
            user.mOptions = list;
        }
    }

    @Override
    public User getParcel() {
        return user;
    }

    @Override
    public void writeToParcel(Parcel dest, int how) {
        // Writes in exactly the order the Parcel constructor reads: the same order as the User
        // part of Friend$$Parcelable, which has only isSubFriend in front.
        if (user.mUserId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(user.mUserId);
        }
        if (user.imageBookId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(user.imageBookId);
        }
        if (user.isCheck == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeInt((user.isCheck) ? 1 : 0);
        }
        dest.writeString(user.mLastName);
        dest.writeString(user.internal_id);
        if (user.mContactBookId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(user.mContactBookId);
        }
        dest.writeString(user.mPhone);
        dest.writeString(user.mFirstName);
        // A null list writes only the -1, with no elements after it.
        if (user.mOptions == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(user.mOptions.size());
            for (Option option : user.mOptions) {
                if (option == null) {
                    dest.writeInt(-1);
                } else {
                    dest.writeInt(1);
                    writeOption(option, dest, how);
                }
            }
        }
    }

    /**
     * Must read fields in exactly the order writeOption writes them, since the parcel has no field
     * names.
     */
    private Option readOption(Parcel in) {
        Option option = new Option();
        if (in.readInt() < 0) {
            option.mPosition = null;
        } else {
            option.mPosition = in.readLong();
        }
        option.isSubFriend = in.readInt() < 0 ? null : in.readInt() == 1;
        if (in.readInt() < 0) {
            option.mOptionId = null;
        } else {
            option.mOptionId = in.readLong();
        }
        option.mTitle = in.readString();
        // mSelected is a plain boolean with no marker, so it takes one int where the Boolean
        // fields take two.
        option.mSelected = in.readInt() == 1;
        option.isNew = in.readInt() < 0 ? null : in.readInt() == 1;
        if (in.readInt() < 0) {
            option.mSenderId = null;
        } else {
            option.mSenderId = in.readLong();
        }
        option.mType = in.readString();
        return option;
    }

    /**
     * Writes position, isSubFriend, optionId, title, selected, isNew, senderId and type in that
     * order, the same order readOption reads.
     */
    private void writeOption(Option option, Parcel dest, int how) {
        if (option.mPosition == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(option.mPosition);
        }
        if (option.isSubFriend == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeInt((option.isSubFriend) ? 1 : 0);
        }
        if (option.mOptionId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(option.mOptionId);
        }
        dest.writeString(option.mTitle);
        // No null marker here, matching the single readInt for mSelected in readOption.
        dest.writeInt((option.mSelected) ? 1 : 0);
        if (option.isNew == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeInt((option.isNew) ? 1 : 0);
        }
        if (option.mSenderId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(option.mSenderId);
        }
        dest.writeString(option.mType);
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written here is a file descriptor.
        return 0;
    }

    /**
     * Android looks up this public static field named CREATOR to unparcel the class.
     */
    public static final Creator CREATOR = new Creator();

    private static final class Creator implements Parcelable.Creator<User$$Parcelable> {

        @Override
        public User$$Parcelable createFromParcel(Parcel source) {
            // Reads the parcel at its current position, so the parcel must start at this wrapper's
            // first marker.
            return new User$$Parcelable(source);
        }

        @Override
        public User$$Parcelable[] newArray(int size) {
            // Slots start out null, and the platform fills them as it reads the wrappers.
            return new User$$Parcelable[size];
        }
    }

}
