package com.cynovel.videapp.model;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * A news item. In the news table the identifier is the _id column and the date is created_date.
 */
@Parcel
public class News {

    @Expose
    @SerializedName("identifier")
    Integer mIdentifier;

    @Expose
    @SerializedName("title")
    String mTitle;

    @Expose
    @SerializedName("text")
    String mText;

    @Expose
    @SerializedName("descr")
    String mDescr;

    @Expose
    @SerializedName("created_date")
    Long mDate;

    public News() {
    }

    public News(Cursor cursor) {
        init(cursor);
    }

    /**
     * Fills every field from the current row of a news table cursor.
     */
    public void init(Cursor cursor) {
        mIdentifier = cursor.getInt(cursor.getColumnIndex("_id"));
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mText = cursor.getString(cursor.getColumnIndex("text"));
        mDescr = cursor.getString(cursor.getColumnIndex("descr"));
        mDate = cursor.getLong(cursor.getColumnIndex("created_date"));
    }

    public Integer getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getDescr() {
        return mDescr;
    }

    public Long getDate() {
        return mDate;
    }
}
