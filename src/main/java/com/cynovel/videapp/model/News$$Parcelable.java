package com.cynovel.videapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Wraps a News for a Parcel. The Parcel constructor and writeToParcel must handle the same
 * fields in the same order; moving one step in either misreads every later field.
 */
public class News$$Parcelable implements Parcelable, ParcelWrapper<News> {

    private News news;

    public News$$Parcelable(News news) {
        this.news = news;
    }

    public News$$Parcelable(Parcel parcel) {
        news = new News();
        // A nullable number is a marker int, -1 for null or 1 for present, then the value.
        if (parcel.readInt() < 0) {
            news.mIdentifier = null;
        } else {
            news.mIdentifier = parcel.readInt();
        }
        news.mTitle = parcel.readString();
        news.mText = parcel.readString();
        news.mDescr = parcel.readString();
        if (parcel.readInt() < 0) {
            news.mDate = null;
        } else {
            news.mDate = parcel.readLong();
        }
    }

    @Override
    public News getParcel() {
        return news;
    }

    @Override
    public void writeToParcel(Parcel dest, int how) {
        // Writes in exactly the order the Parcel constructor reads.
        if (news.mIdentifier == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeInt(news.mIdentifier);
        }
        dest.writeString(news.mTitle);
        dest.writeString(news.mText);
        dest.writeString(news.mDescr);
        if (news.mDate == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(news.mDate);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator CREATOR = new Creator();

    private static final class Creator implements Parcelable.Creator<News$$Parcelable> {

        @Override
        public News$$Parcelable createFromParcel(Parcel source) {
            return new News$$Parcelable(source);
        }

        @Override
        public News$$Parcelable[] newArray(int size) {
            return new News$$Parcelable[size];
        }
    }

}
