/*
 * An Option that also carries a list of Friend objects, mapped from the JSON key "friends" and
 * moved through a Parcel by FriendOption$$Parcelable.
 */
package com.cynovel.videapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.parceler.Parcel;

@Parcel
public class FriendOption extends Option {

    @Expose
    @SerializedName("friends")
    List<Friend> mFriendList;

    public List<Friend> getFriendList() {
        return mFriendList;
    }

    public void setFriendList(List<Friend> friendList) {
        mFriendList = friendList;
    }

    @Override
    public String toString() {
        // Prefixes the inherited Option text, which leaves out isNew and isSubFriend, and then
        // appends the friend list.
        final StringBuilder sb = new StringBuilder("FriendOption{");
        sb.append(super.toString());
        sb.append("mFriendList=").append(mFriendList);
        sb.append('}');
        return sb.toString();
    }
}
