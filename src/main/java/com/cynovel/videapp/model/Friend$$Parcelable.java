/*
 * Wraps a Friend so it can travel in an Android Parcel, writing its fields in a fixed order that
 * the Parcel constructor reads back in the same order. The stream starts with isSubFriend as a
 * plain int. Next come the user id and the other nullable Long and Boolean fields, each as a
 * marker int (-1 for null, 1 for present) plus its value, then the strings. Last is the Option
 * list as a size or -1, followed by marker-prefixed elements. Reader and writer have no field
 * names to match on, so any change to one needs the same change to the other.
 */
package com.cynovel.videapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

public class Friend$$Parcelable implements Parcelable, ParcelWrapper<Friend> {

    /**
     * The wrapped friend; the first constructor keeps the caller's object as given, the second
     * builds a new one from the parcel.
     */
    private Friend friend;

    public Friend$$Parcelable(Friend friend) {
        this.friend = friend;
    }

    /**
     * Read order: isSubFriend, user id, image book id, isCheck, last name, internal id, contact
     * book id, phone, first name, options. Changing this order without changing writeToParcel
     * misreads every later field.
     */
    public Friend$$Parcelable(Parcel parcel) {
        friend = new Friend();
        // isSubFriend is a primitive int, so it is read directly with no null marker in front.
        friend.isSubFriend = parcel.readInt();
        if (parcel.readInt() < 0) {
            friend.mUserId = null;
        } else {
            friend.mUserId = parcel.readLong();
        }
        if (parcel.readInt() < 0) {
            friend.imageBookId = null;
        } else {
            friend.imageBookId = parcel.readLong();
        }
        // The marker comes first, and only a non-negative marker is followed by a 0/1 value. A
        // null isCheck is stored as the single int -1.
        friend.isCheck = parcel.readInt() < 0 ? null : parcel.readInt() == 1;
        friend.mLastName = parcel.readString();
        friend.internal_id = parcel.readString();
        if (parcel.readInt() < 0) {
            friend.mContactBookId = null;
        } else {
            friend.mContactBookId = parcel.readLong();
        }
        friend.mPhone = parcel.readString();
        friend.mFirstName = parcel.readString();
        {
            int size;
            // -1 means a null list; otherwise this is the count of marker-prefixed options that
            // follow, so a size of 0 gives an empty list.
            size = parcel.readInt();
            ArrayList<Option> list;
            if (size < 0) {
                list = null;
            } else {
                list = new ArrayList<Option>();
                Option option;
                for (int i = 0; i < size; i++) {
                    // The per-element marker lets null entries in the list come back as nulls.
                    option = (parcel.readInt() == -1) ? null : readOption(parcel);
                    list.add(option);
                }
            }
            friend.mOptions = list;
        }
    }

    @Override
    public Friend getParcel() {
        return friend;
    }

    /**
     * Writes in the order the Parcel constructor reads; how is only handed on to writeOption.
     */
    @Override
    public void writeToParcel(Parcel dest, int how) {
        dest.writeInt(friend.isSubFriend);
        if (friend.mUserId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(friend.mUserId);
        }
        if (friend.imageBookId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(friend.imageBookId);
        }
        if (friend.isCheck == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeInt((friend.isCheck) ? 1 : 0);
        }
        dest.writeString(friend.mLastName);
        dest.writeString(friend.internal_id);
        if (friend.mContactBookId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(friend.mContactBookId);
        }
        dest.writeString(friend.mPhone);
        dest.writeString(friend.mFirstName);
        if (friend.mOptions == null) {
            dest.writeInt(-1);
        } else {
            // The count goes first so the reader knows how many option groups to consume.
            dest.writeInt(friend.mOptions.size());
            for (Option option : friend.mOptions) {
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
     * Mirrors writeOption field for field. mSelected is a primitive boolean with no null marker,
     * read as one int where 1 means true.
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
     * Order: position, isSubFriend, option id, title, selected, isNew, sender id, type; readOption
     * must consume them in the same sequence.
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
        return 0;
    }

    /**
     * The platform looks up this public static CREATOR to rebuild the wrapper from a parcel.
     */
    public static final Creator CREATOR = new Creator();

    private static final class Creator implements Parcelable.Creator<Friend$$Parcelable> {

        @Override
        public Friend$$Parcelable createFromParcel(Parcel source) {
            return new Friend$$Parcelable(source);
        }

        @Override
        public Friend$$Parcelable[] newArray(int size) {
            return new Friend$$Parcelable[size];
        }
    }

}
