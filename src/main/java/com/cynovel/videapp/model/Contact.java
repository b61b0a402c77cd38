/*
 * A Contact is a Profile with an extra server identifier, which Gson maps from JSON "identifier";
 * the class is marked for Parcelable wrapping. Two contacts count as equal when both their phone
 * and their contact id match, with null matching null. hashCode uses the same two fields, so equal
 * contacts hash alike.
 */
package com.cynovel.videapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class Contact extends Profile {

    @SerializedName("identifier")
    @Expose
    Long mContactId;

    public Long getContactId() {
        return mContactId;
    }

    public void setContactId(Long mContactId) {
        this.mContactId = mContactId;
    }

    /**
     * Lists only some of the fields; internal_id, imageBookId and isCheck are left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Contact{");
        sb.append("mContactId=").append(mContactId);
        sb.append(", mFirstName='").append(mFirstName).append('\'');
        sb.append(", mLastName='").append(mLastName).append('\'');
        sb.append(", mPhone='").append(mPhone).append('\'');
        sb.append(", mOptions=").append(mOptions);
        sb.append(", mContactBookId=").append(mContactBookId);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Contact))
            return false;

        Contact contact = (Contact) obj;
        if (mPhone != null ? !mPhone.equals(contact.mPhone) : contact.mPhone != null)
            return false;

        return mContactId != null ? mContactId.equals(contact.mContactId) : contact.mContactId == null;
    }

    /**
     * With contact id 5 and a null phone this gives 31 * 5 + 0 = 155.
     */
    @Override
    public int hashCode() {
        int result = mContactId != null ? mContactId.hashCode() : 0;
        result = 31 * result + (mPhone != null ? mPhone.hashCode() : 0);
        return result;
    }
}
