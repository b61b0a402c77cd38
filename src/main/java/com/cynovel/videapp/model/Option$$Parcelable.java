/*
 * Converts a single Option into an Android Parcel and back. writeToParcel and the parcel
 * constructor handle the same seven values in the same order: position, isSubFriend, id, title,
 * selected, isNew and sender id, followed by type. Each nullable boxed value is preceded by -1
 * when null or 1 when present. Strings rely on Parcel's own null handling, and mSelected is a bare
 * int. The layout matches the Option part of FriendOption$$Parcelable, so both must change
 * together.
 */
package com.cynovel.videapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class Option$$Parcelable
    implements Parcelable, ParcelWrapper<com.cynovel.videapp.model.Option>
{

    /**
     * Either a fresh Option filled from a parcel or the caller's own instance, kept without
     * copying.
     */
    private com.cynovel.videapp.model.Option option$$0;

    public Option$$Parcelable(Parcel parcel$$125) {
        option$$0 = new Option();
        // A negative flag means null and no long follows. Otherwise exactly one long is read.
        int int$$126 = parcel$$125.readInt();
        Long long$$130;
        if (int$$126 < 0) {
            long$$130 = null;
        } else {
            long$$130 = Long.valueOf(parcel$$125.readLong());
        }
        option$$0.mPosition = long$$130;
        int int$$131 = parcel$$125.readInt();
        Boolean boolean$$134;
        if (int$$131 < 0) {
            boolean$$134 = null;
        } else {
            boolean$$134 = Boolean.valueOf(parcel$$125.readInt() == 1);
        }
        option$$0.isSubFriend = boolean$$134;
        int int$$135 = parcel$$125.readInt();
        Long long$$139;
        if (int$$135 < 0) {
            long$$139 = null;
        } else {
            long$$139 = Long.valueOf(parcel$$125.readLong());
        }
        option$$0.mOptionId = long$$139;
        option$$0.mTitle = parcel$$125.readString();
        // This is a single int with no presence flag, because mSelected is a primitive boolean.
        // Only 1 gives true.
        option$$0.mSelected = (parcel$$125.readInt() == 1);
        int int$$140 = parcel$$125.readInt();
        Boolean boolean$$143;
        if (int$$140 < 0) {
            boolean$$143 = null;
        } else {
            boolean$$143 = Boolean.valueOf(parcel$$125.readInt() == 1);
        }
        option$$0.isNew = boolean$$143;
        int int$$144 = parcel$$125.readInt();
        Long long$$148;
        if (int$$144 < 0) {
            long$$148 = null;
        } else {
            long$$148 = Long.valueOf(parcel$$125.readLong());
        }
        option$$0.mSenderId = long$$148;
        option$$0.mType = parcel$$125.readString();
    }

    public Option$$Parcelable(
        com.cynovel.videapp.model.Option option$$123)
    {
        option$$0 = option$$123;
    }

    @Override
    public void writeToParcel(Parcel parcel$$117, int flags) {
        // For example, mPosition 3L writes 1 and then 3, while null writes only -1. The
        // constructor's "< 0" check depends on this.
        if (option$$0.mPosition == null) {
            parcel$$117.writeInt(-1);
        } else {
            parcel$$117.writeInt(1);
            parcel$$117.writeLong(option$$0.mPosition.longValue());
        }
        if (option$$0.isSubFriend == null) {
            parcel$$117.writeInt(-1);
        } else {
            parcel$$117.writeInt(1);
            parcel$$117.writeInt(((boolean) option$$0.isSubFriend? 1 : 0));
        }
        if (option$$0.mOptionId == null) {
            parcel$$117.writeInt(-1);
        } else {
            parcel$$117.writeInt(1);
            parcel$$117.writeLong(option$$0.mOptionId.longValue());
        }
        parcel$$117.writeString(option$$0.mTitle);
        // Must stay a single int to line up with the bare readInt in the constructor.
        parcel$$117.writeInt(((boolean) option$$0.mSelected? 1 : 0));
        if (option$$0.isNew == null) {
            parcel$$117.writeInt(-1);
        } else {
            parcel$$117.writeInt(1);
            parcel$$117.writeInt(((boolean) option$$0.isNew? 1 : 0));
        }
        if (option$$0.mSenderId == null) {
            parcel$$117.writeInt(-1);
        } else {
            parcel$$117.writeInt(1);
            parcel$$117.writeLong(option$$0.mSenderId.longValue());
        }
        parcel$$117.writeString(option$$0.mType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public com.cynovel.videapp.model.Option getParcel() {
        return option$$0;
    }

    /**
     * The static field Android resolves by name to rebuild Option$$Parcelable instances.
     */
    public final static Option$$Parcelable.Creator$$6 CREATOR = new Option$$Parcelable.Creator$$6();

    private final static class Creator$$6
        implements Parcelable.Creator<Option$$Parcelable>
    {

        @Override
        public Option$$Parcelable createFromParcel(Parcel parcel$$124)
        {
            return new Option$$Parcelable(parcel$$124);
        }

        @Override
        public Option$$Parcelable[] newArray(int size) {
            return new Option$$Parcelable[size];
        }
    }
}
