/*
 * A Friend is a User with an int sub-friend flag, which Gson fills from JSON "is_sub_friend"; the
 * class is marked for Parcelable wrapping.
 */
package com.cynovel.videapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class Friend extends User {
    @SerializedName("is_sub_friend")
    @Expose
    int isSubFriend;

    public int getIsSubFriend() {
        return isSubFriend;
    }

    public void setIsSubFriend(int isSubFriend) {
        this.isSubFriend = isSubFriend;
    }
}
