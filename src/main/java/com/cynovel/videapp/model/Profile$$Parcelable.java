/*
 * Serializes a Profile and its option list into an Android Parcel and rebuilds an identical
 * Profile from one. writeToParcel and the Parcel constructor form a matched pair, and writeOption
 * and readOption are a second pair for each list element. Both sides must read and write the same
 * fields in the same order. Nullable wrappers and the list carry an int marker ahead of their
 * payload. The CREATOR field is how Android rebuilds the wrapper, and getParcel hands the rebuilt
 * Profile back to the caller.
 */
package com.cynovel.videapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

/**
 * Holds a single Profile for one write or one read, and implements Parcelable so that Profile can
 * cross Android component boundaries.
 */
public class Profile$$Parcelable implements Parcelable, ParcelWrapper<Profile> {

    /**
     * Set by whichever constructor ran. writeToParcel dereferences it without a check, so wrapping
     * null makes writing throw a NullPointerException.
     */
    private Profile profile$$0;

    public Profile$$Parcelable(Profile profile$$2) {
        profile$$0 = profile$$2;
    }

    @Override
    public void writeToParcel(Parcel parcel$$0, int flags) {
        // Each nullable Long or Boolean is written as a marker: -1 means null, and 1 means the
        // value follows. For example, imageBookId 7 with isCheck null writes 1, 7L, -1.
        if (profile$$0.imageBookId == null) {
            parcel$$0.writeInt(-1);
        } else {
            parcel$$0.writeInt(1);
            parcel$$0.writeLong(profile$$0.imageBookId.longValue());
        }
        if (profile$$0.isCheck == null) {
            parcel$$0.writeInt(-1);
        } else {
            parcel$$0.writeInt(1);
            parcel$$0.writeInt(profile$$0.isCheck.booleanValue() ? 1 : 0);
        }
        // Strings carry no marker because Parcel.writeString accepts null and readString returns
        // it.
        parcel$$0.writeString(profile$$0.mLastName);
        parcel$$0.writeString(profile$$0.internal_id);
        if (profile$$0.mContactBookId == null) {
            parcel$$0.writeInt(-1);
        } else {
            parcel$$0.writeInt(1);
            parcel$$0.writeLong(profile$$0.mContactBookId.longValue());
        }
        parcel$$0.writeString(profile$$0.mPhone);
        parcel$$0.writeString(profile$$0.mFirstName);
        // The list is written as -1 for null or as its size, and each element then gets its own -1
        // or 1 marker. For example, a list of [null, x] writes 2, -1, 1, followed by x's fields.
        if (profile$$0.mOptions == null) {
            parcel$$0.writeInt(-1);
        } else {
            parcel$$0.writeInt(profile$$0.mOptions.size());
            for (Option option$$0 : profile$$0.mOptions) {
                if (option$$0 == null) {
                    parcel$$0.writeInt(-1);
                } else {
                    parcel$$0.writeInt(1);
                    writeOption(option$$0, parcel$$0, flags);
                }
            }
        }
    }

    /**
     * Must stay in lockstep with readOption. Adding, removing or reordering a field here without
     * the same change there makes every later read consume the wrong bytes.
     */
    private void writeOption(Option option$$0, Parcel parcel$$0, int flags) {
        if (option$$0.mPosition == null) {
            parcel$$0.writeInt(-1);
        } else {
            parcel$$0.writeInt(1);
            parcel$$0.writeLong(option$$0.mPosition.longValue());
        }
        if (option$$0.isSubFriend == null) {
            parcel$$0.writeInt(-1);
        } else {
            parcel$$0.writeInt(1);
            parcel$$0.writeInt(option$$0.isSubFriend.booleanValue() ? 1 : 0);
        }
        if (option$$0.mOptionId == null) {
            parcel$$0.writeInt(-1);
        } else {
            parcel$$0.writeInt(1);
            parcel$$0.writeLong(option$$0.mOptionId.longValue());
        }
        parcel$$0.writeString(option$$0.mTitle);
        // mSelected is a primitive boolean, so it is written as a bare 1 or 0 with no null marker.
        parcel$$0.writeInt(option$$0.mSelected ? 1 : 0);
        if (option$$0.isNew == null) {
            parcel$$0.writeInt(-1);
        } else {
            parcel$$0.writeInt(1);
            parcel$$0.writeInt(option$$0.isNew.booleanValue() ? 1 : 0);
        }
        if (option$$0.mSenderId == null) {
            parcel$$0.writeInt(-1);
        } else {
            parcel$$0.writeInt(1);
            parcel$$0.writeLong(option$$0.mSenderId.longValue());
        }
        parcel$$0.writeString(option$$0.mType);
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel contains no file descriptors.
        return 0;
    }

    @Override
    public Profile getParcel() {
        return profile$$0;
    }

    /**
     * Android looks up this static field to rebuild the wrapper. createFromParcel delegates to the
     * Parcel-reading constructor below.
     */
    public static final Parcelable.Creator<Profile$$Parcelable> CREATOR = new Parcelable.Creator<Profile$$Parcelable>() {

        @Override
        public Profile$$Parcelable createFromParcel(Parcel parcel$$2) {
            return new Profile$$Parcelable(parcel$$2);
        }

        @Override
        public Profile$$Parcelable[] newArray(int size) {
            return new Profile$$Parcelable[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them. The -1 marker becomes null, so a
     * null Long or Boolean survives the round trip unchanged.
     */
    public Profile$$Parcelable(Parcel parcel$$1) {
        Profile profile$$1 = new Profile();
        int index$$2 = parcel$$1.readInt();
        profile$$1.imageBookId = index$$2 < 0 ? null : Long.valueOf(parcel$$1.readLong());
        int index$$4 = parcel$$1.readInt();
        // Booleans travel as ints, and only 1 reads back as true.
        profile$$1.isCheck = index$$4 < 0 ? null : parcel$$1.readInt() == 1;
        profile$$1.mLastName = parcel$$1.readString();
        profile$$1.internal_id = parcel$$1.readString();
        int index$$6 = parcel$$1.readInt();
        profile$$1.mContactBookId = index$$6 < 0 ? null : Long.valueOf(parcel$$1.readLong());
        profile$$1.mPhone = parcel$$1.readString();
        profile$$1.mFirstName = parcel$$1.readString();
        int index$$8 = parcel$$1.readInt();
        // A negative count restores a null list, while a count of 0 restores an empty ArrayList,
        // so null and empty stay distinct.
        profile$$1.mOptions = index$$8 < 0 ? null : new ArrayList<Option>();
        if (index$$8 >= 0) {
            int count$$0 = index$$8;
            for (int i$$0 = 0; i$$0 < count$$0; i$$0++) {
                Option option$$1;
                int index$$5 = parcel$$1.readInt();
                // The writer only ever emits -1 or 1 here, so this test agrees with the "< 0"
                // tests used for the fields.
                option$$1 = index$$5 == -1 ? null : readOption(parcel$$1);
                profile$$1.mOptions.add(option$$1);
            }
        }
        profile$$0 = profile$$1;
    }

    /**
     * Mirror of writeOption. It returns a new Option with every field read in the written order.
     */
    private Option readOption(Parcel parcel$$2) {
        Option option$$2 = new Option();
        int index$$9 = parcel$$2.readInt();
        option$$2.mPosition = index$$9 < 0 ? null : Long.valueOf(parcel$$2.readLong());
        int index$$10 = parcel$$2.readInt();
        option$$2.isSubFriend = index$$10 < 0 ? null : parcel$$2.readInt() == 1;
        int index$$11 = parcel$$2.readInt();
        option$$2.mOptionId = index$$11 < 0 ? null : Long.valueOf(parcel$$2.readLong());
        option$$2.mTitle = parcel$$2.readString();
        option$$2.mSelected = parcel$$2.readInt() == 1;
        int index$$12 = parcel$$2.readInt();
        option$$2.isNew = index$$12 < 0 ? null : parcel$$2.readInt() == 1;
        int index$$13 = parcel$$2.readInt();
        option$$2.mSenderId = index$$13 < 0 ? null : Long.valueOf(parcel$$2.readLong());
        option$$2.mType = parcel$$2.readString();
        return option$$2;
    }
}
