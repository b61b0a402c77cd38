/*
 * Wraps a Contact so Android can pass it inside a Parcel, writing each field in a fixed order and
 * reading it back in that same order. Nullable Long and Boolean fields go as a marker int (-1 for
 * null, 1 for present) followed by the value, strings go through writeString, and the Option list
 * goes as a size (or -1 for null) followed by each element with its own marker. The stream holds
 * no field names, so the Parcel constructor and writeToParcel must stay in step field by field.
 * CREATOR is what the platform calls to rebuild the wrapper.
 */
package com.cynovel.videapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

public class Contact$$Parcelable implements Parcelable, ParcelWrapper<Contact> {

    /**
     * The wrapped contact; the first constructor keeps the caller's object as given, the second
     * builds a fresh one from the parcel.
     */
    private Contact contact;

    public Contact$$Parcelable(Contact contact) {
        this.contact = contact;
    }

    /**
     * Reads in exactly the order writeToParcel writes: contact id, image book id, isCheck, last
     * name, internal id, contact book id, phone, first name, options. Swapping any two reads would
     * shift every later field.
     */
    public Contact$$Parcelable(Parcel parcel) {
        contact = new Contact();
        if (parcel.readInt() < 0) {
            contact.mContactId = null;
        } else {
            contact.mContactId = parcel.readLong();
        }
        if (parcel.readInt() < 0) {
            contact.imageBookId = null;
        } else {
            contact.imageBookId = parcel.readLong();
        }
        // The first int is the null marker; only when it is not negative is a second int read,
        // with 1 meaning true. For isCheck = false the stream holds 1, 0, which gives false.
        contact.isCheck = parcel.readInt() < 0 ? null : parcel.readInt() == 1;
        contact.mLastName = parcel.readString();
        contact.internal_id = parcel.readString();
        if (parcel.readInt() < 0) {
            contact.mContactBookId = null;
        } else {
            contact.mContactBookId = parcel.readLong();
        }
        contact.mPhone = parcel.readString();
        contact.mFirstName = parcel.readString();
        {
            int size;
            // -1 stands for a null list and 0 for an empty one; a size of 2 is followed by two
            // marker-prefixed options.
            size = parcel.readInt();
            ArrayList<Option> list;
            if (size < 0) {
                list = null;
            } else {
                list = new ArrayList<Option>();
                Option option;
                for (int i = 0; i < size; i++) {
                    // Each element carries its own marker, so null entries come back as nulls in
                    // the list.
                    option = (parcel.readInt() == -1) ? null : readOption(parcel);
                    list.add(option);
                }
            }
            contact.mOptions = list;
        }
    }

    @Override
    public Contact getParcel() {
        return contact;
    }

    /**
     * The flags argument is passed down to writeOption and not otherwise used.
     */
    @Override
    public void writeToParcel(Parcel dest, int how) {
        if (contact.mContactId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(contact.mContactId);
        }
        if (contact.imageBookId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(contact.imageBookId);
        }
        if (contact.isCheck == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeInt((contact.isCheck) ? 1 : 0);
        }
        dest.writeString(contact.mLastName);
        dest.writeString(contact.internal_id);
        if (contact.mContactBookId == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(contact.mContactBookId);
        }
        dest.writeString(contact.mPhone);
        dest.writeString(contact.mFirstName);
        if (contact.mOptions == null) {
            dest.writeInt(-1);
        } else {
            // The size goes first so the reader knows how many marker-and-option groups follow.
            dest.writeInt(contact.mOptions.size());
            for (Option option : contact.mOptions) {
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
     * Mirrors writeOption. mSelected is a primitive boolean, so it has no null marker and is read
     * as a single int, with 1 meaning true.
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
     * Writes the Option fields in the order readOption expects: position, isSubFriend, option id,
     * title, selected, isNew, sender id, type.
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
     * A Parcelable class needs a public static CREATOR; the platform uses it to turn a parcel back
     * into this wrapper.
     */
    public static final Creator CREATOR = new Creator();

    private static final class Creator implements Parcelable.Creator<Contact$$Parcelable> {

        @Override
        public Contact$$Parcelable createFromParcel(Parcel source) {
            return new Contact$$Parcelable(source);
        }

        @Override
        public Contact$$Parcelable[] newArray(int size) {
            return new Contact$$Parcelable[size];
        }
    }

}
