package com.cynovel.videapp.model;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * A profile that has an account on the server. User$$Parcelable and Friend$$Parcelable write
 * mUserId before the Profile fields.
 */
@Parcel
public class User extends Profile {

    @Expose
    @SerializedName("identifier")
    Long mUserId;

    public User() {
    }

    /**
     * The cursor must have the users table columns user_id, first_name, last_name, phone,
     * contactbook_id and image_book_id. A NULL id column leaves its field null.
     */
    public User(Cursor cursor) {
        mUserId = getLong(cursor, "user_id");
        mFirstName = cursor.getString(cursor.getColumnIndex("first_name"));
        mLastName = cursor.getString(cursor.getColumnIndex("last_name"));
        mPhone = cursor.getString(cursor.getColumnIndex("phone"));
        mContactBookId = getLong(cursor, "contactbook_id");
        imageBookId = getLong(cursor, "image_book_id");
    }

    private static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    public Long getUserId() {
        return mUserId;
    }

    public void setUserId(Long userId) {
        mUserId = userId;
    }
}
