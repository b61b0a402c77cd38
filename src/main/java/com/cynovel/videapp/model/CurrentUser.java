package com.cynovel.videapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The reply to a confirmed sign-in: the signed-in user and the token for later requests.
 */
public class CurrentUser {

    @Expose
    @SerializedName("user")
    User mUser;

    @Expose
    @SerializedName("access_token")
    String mAccessToken;

    public User getUser() {
        return mUser;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
