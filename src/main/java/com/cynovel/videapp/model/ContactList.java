/*
 * Holds a contacts response from the server: a hash string, a list of registered users and a list
 * of plain contacts, each bound to its JSON key by Gson. getProfiles merges both lists into one
 * list of their common Profile type, with users first.
 */
package com.cynovel.videapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ContactList {

    @SerializedName("hash")
    @Expose
    String mHash;

    @SerializedName("users")
    @Expose
    List<User> mUserList;

    @SerializedName("contacts")
    @Expose
    List<Contact> mContactList;

    public String getHash() {
        return mHash;
    }

    public void setHash(String mHash) {
        this.mHash = mHash;
    }

    public List<User> getUserList() {
        return mUserList;
    }

    public void setUserList(List<User> mUserList) {
        this.mUserList = mUserList;
    }

    public List<Contact> getContactList() {
        return mContactList;
    }

    /**
     * Returns a new list, so changes to it leave the two stored lists untouched. Both stored lists
     * must be non-null, because ArrayList.addAll throws on a null argument.
     */
    public List<Profile> getProfiles() {
        List<Profile> profileList = new ArrayList<>();
        profileList.addAll(mUserList);
        profileList.addAll(mContactList);
        return profileList;
    }

    public void setContactList(List<Contact> mContactList) {
        this.mContactList = mContactList;
    }

    /**
     * mHash is not included.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ContactList{");
        sb.append("mUserList=").append(mUserList);
        sb.append(", mContactList=").append(mContactList);
        sb.append('}');
        return sb.toString();
    }
}
