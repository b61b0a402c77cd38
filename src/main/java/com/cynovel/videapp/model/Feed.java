/*
 * Holds a feed entry that can be filled from JSON by Gson, from the current row of a database
 * cursor, or built up by hand. Besides the single option and user from the server, it collects
 * lists of options, users and friend ids that callers grow one item at a time.
 */
package com.cynovel.videapp.model;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Feed {
    @SerializedName("identifier")
    @Expose
    public Integer identifier;
    @SerializedName("created_date")
    @Expose
    public Integer created_date;
    @SerializedName("friend_id")
    @Expose
    public Integer friend_id;
    @SerializedName("option")
    @Expose
    public Option option;
    @SerializedName("user")
    @Expose
    public User user;

    private List<User> mUsers;
    private List<Option> mOptions;
    private List<Integer> friends_id;

    /**
     * The cursor must already sit on a row, because this constructor does not move it; the same
     * row is handed to the Option and User constructors. A null cursor leaves every field null.
     */
    public Feed(Cursor cursor) {
        if (cursor != null) {
            created_date = cursor.getInt(cursor.getColumnIndex("created_date"));
            friend_id = cursor.getInt(cursor.getColumnIndex("friend_id"));
            option = new Option(cursor);
            user = new User(cursor);
        }
    }

    public Feed() {
    }

    public void addOption(Option option) {
        if(mOptions == null) {
            mOptions = new ArrayList<>();
        }

        mOptions.add(option);
    }

    public void addUser(User user) {
        if(mUsers == null) {
            mUsers = new ArrayList<>();
        }

        mUsers.add(user);
    }



    /**
     * Returns null when no option was ever added, unlike getUsers and getFriends_id.
     */
    public List<Option> getOptions() {
        return mOptions == null ? null : mOptions;
    }

    /**
     * The empty list returned when nothing was added is not stored, so adding to it does not
     * change this feed.
     */
    public List<User> getUsers() {
        return mUsers == null ? new ArrayList<User>() : mUsers;
    }

    public List<Integer> getFriends_id() {
        return friends_id == null ? new ArrayList<Integer>() : friends_id;
    }

    public void setFriends_id(final List<Integer> friends_id) {
        this.friends_id = friends_id;
    }

    /**
     * Skips the id when it equals notAddId cut to an int; for id 7 and notAddId 7L nothing is
     * added. Neither argument may be null, since both are dereferenced.
     */
    public void addFriendsId(final Integer id, final Long notAddId) {
        if(!id.equals(notAddId.intValue())) {
            if(friends_id == null) {
                friends_id = new ArrayList<>();
            }

            friends_id.add(id);
        }
    }
}
