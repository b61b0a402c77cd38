package com.cynovel.videapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The reply to a sign-in or resend request, holding the sent SMS code.
 */
public class Sms {

    @Expose
    @SerializedName("code")
    String mCode;

    public String getCode() {
        return mCode;
    }
}
