/*
 * Converts a FriendOption into an Android Parcel and back, including its list of Friend objects
 * and each Friend's own list of Option objects. writeToParcel and its two private write helpers
 * emit the fields in a fixed order. The parcel constructor and its two read helpers consume them
 * in exactly that order, so any field that is added, removed or moved on one side must change on
 * the other in the same place. A nullable boxed value is preceded by an int flag, -1 for null and
 * 1 for present, and a list is preceded by its size, or -1 when the list is null. CREATOR lets
 * Android rebuild the wrapper, and getParcel returns the wrapped FriendOption.
 */
package com.cynovel.videapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.parceler.ParcelWrapper;

public class FriendOption$$Parcelable
    implements Parcelable, ParcelWrapper<com.cynovel.videapp.model.FriendOption>
{

    /**
     * The wrapped model. The parcel constructor fills a new instance, while the other constructor
     * keeps the caller's instance, so later changes to that object show up in writeToParcel.
     */
    private com.cynovel.videapp.model.FriendOption friendOption$$0;

    /**
     * Reads the friend list first, then the Option fields from position through type, mirroring
     * writeToParcel step for step.
     */
    public FriendOption$$Parcelable(Parcel parcel$$244) {
        friendOption$$0 = new FriendOption();
        // This is the list-size prefix. A negative value means the list was written as null, and 0
        // gives an empty but non-null list. For example, a prefix of 2 makes the loop read two
        // element markers.
        int int$$245 = parcel$$244.readInt();
        ArrayList arrayList$$246;
        if (int$$245 < 0) {
            arrayList$$246 = null;
        } else {
            arrayList$$246 = new ArrayList();
            for (int i$$247 = 0; i$$247 < int$$245; i$$247++) {
                Friend friend$$298;
                // Each element has its own marker. A marker of -1 becomes a null entry, and any
                // other value means a full Friend follows. Null slots are kept, so the list comes
                // back with its original size and positions.
                if (parcel$$244.readInt() == -1) {
                    friend$$298 = null;
                } else {
                    friend$$298 = readcom_cynovel_videapp_model_Friend(parcel$$244);
                }
                arrayList$$246.add(friend$$298);
            }
        }
        friendOption$$0.mFriendList = arrayList$$246;
        int int$$248 = parcel$$244.readInt();
        Long long$$252;
        if (int$$248 < 0) {
            long$$252 = null;
        } else {
            long$$252 = Long.valueOf(parcel$$244.readLong());
        }
        friendOption$$0.mPosition = long$$252;
        int int$$253 = parcel$$244.readInt();
        Boolean boolean$$256;
        if (int$$253 < 0) {
            boolean$$256 = null;
        } else {
            // After the presence flag, the boolean arrives as an int. Only 1 reads as true; any
            // other value reads as false.
            boolean$$256 = Boolean.valueOf(parcel$$244.readInt() == 1);
        }
        friendOption$$0.isSubFriend = boolean$$256;
        int int$$257 = parcel$$244.readInt();
        Long long$$261;
        if (int$$257 < 0) {
            long$$261 = null;
        } else {
            long$$261 = Long.valueOf(parcel$$244.readLong());
        }
        friendOption$$0.mOptionId = long$$261;
        // Strings carry no separate flag, because Parcel.readString returns null when writeString
        // was given null.
        friendOption$$0.mTitle = parcel$$244.readString();
        // mSelected is a primitive, so it is a single int with no presence flag. It must stay in
        // step with the single writeInt in writeToParcel.
        friendOption$$0.mSelected = (parcel$$244.readInt() == 1);
        int int$$262 = parcel$$244.readInt();
        Boolean boolean$$265;
        if (int$$262 < 0) {
            boolean$$265 = null;
        } else {
            boolean$$265 = Boolean.valueOf(parcel$$244.readInt() == 1);
        }
        friendOption$$0.isNew = boolean$$265;
        int int$$266 = parcel$$244.readInt();
        Long long$$270;
        if (int$$266 < 0) {
            long$$270 = null;
        } else {
            long$$270 = Long.valueOf(parcel$$244.readLong());
        }
        friendOption$$0.mSenderId = long$$270;
        friendOption$$0.mType = parcel$$244.readString();
    }

    public FriendOption$$Parcelable(
        com.cynovel.videapp.model.FriendOption friendOption$$242)
    {
        friendOption$$0 = friendOption$$242;
    }

    @Override
    public void writeToParcel(Parcel parcel$$236, int flags) {
        // Worked example: the list [A, null] is written as 2, then 1 followed by all of A's
        // fields, then -1. The constructor reads it back as a two-element list with a null second
        // entry.
        if (friendOption$$0.mFriendList == null) {
            parcel$$236.writeInt(-1);
        } else {
            parcel$$236.writeInt(friendOption$$0.mFriendList.size());
            Iterator iterator$$237 = friendOption$$0.mFriendList.iterator();
            while (iterator$$237.hasNext()) {
                Friend friend$$238 = ((Friend)iterator$$237.next());
                if (friend$$238 == null) {
                    parcel$$236.writeInt(-1);
                } else {
                    parcel$$236.writeInt(1);
                    writecom_cynovel_videapp_model_Friend(friend$$238,
                        parcel$$236, flags);
                }
            }
        }
        // Every nullable field follows this pattern. For example, a null mPosition writes only -1,
        // while 5L writes 1 and then the long 5. That is why the reader takes a long only after a
        // non-negative flag.
        if (friendOption$$0.mPosition == null) {
            parcel$$236.writeInt(-1);
        } else {
            parcel$$236.writeInt(1);
            parcel$$236.writeLong(friendOption$$0.mPosition.longValue());
        }
        if (friendOption$$0.isSubFriend == null) {
            parcel$$236.writeInt(-1);
        } else {
            parcel$$236.writeInt(1);
            // The unboxing cast runs only in the non-null branch, so a null isSubFriend never
            // reaches it.
            parcel$$236.writeInt(((boolean) friendOption$$0.isSubFriend? 1 :
                0));
        }
        if (friendOption$$0.mOptionId == null) {
            parcel$$236.writeInt(-1);
        } else {
            parcel$$236.writeInt(1);
            parcel$$236.writeLong(friendOption$$0.mOptionId.longValue());
        }
        parcel$$236.writeString(friendOption$$0.mTitle);
        // This mirrors the constructor's bare readInt for mSelected. Adding a null flag here
        // without adding one there would shift every later field.
        parcel$$236.writeInt(((boolean) friendOption$$0.mSelected? 1 : 0));
        if (friendOption$$0.isNew == null) {
            parcel$$236.writeInt(-1);
        } else {
            parcel$$236.writeInt(1);
            parcel$$236.writeInt(((boolean) friendOption$$0.isNew? 1 : 0));
        }
        if (friendOption$$0.mSenderId == null) {
            parcel$$236.writeInt(-1);
        } else {
            parcel$$236.writeInt(1);
            parcel$$236.writeLong(friendOption$$0.mSenderId.longValue());
        }
        parcel$$236.writeString(friendOption$$0.mType);
    }

    /**
     * Reads a Friend in the same field order that writecom_cynovel_videapp_model_Friend writes it.
     * The nested options list comes last.
     */
    private Friend readcom_cynovel_videapp_model_Friend(
        Parcel parcel$$271)
    {
        Friend friend$$272 = new Friend();
        // Friend.isSubFriend is read as a raw int with no presence flag, which matches the raw int
        // the write helper emits.
        friend$$272.isSubFriend = parcel$$271.readInt();
        int int$$273 = parcel$$271.readInt();
        Long long$$277;
        if (int$$273 < 0) {
            long$$277 = null;
        } else {
            long$$277 = Long.valueOf(parcel$$271.readLong());
        }
        // The user id, image book id, isCheck and contact book id use the -1/1 presence flag. The
        // names and phone are plain strings that may be null.
        friend$$272.mUserId = long$$277;
        int int$$278 = parcel$$271.readInt();
        Long long$$282;
        if (int$$278 < 0) {
            long$$282 = null;
        } else {
            long$$282 = Long.valueOf(parcel$$271.readLong());
        }
        friend$$272.imageBookId = long$$282;
        int int$$283 = parcel$$271.readInt();
        Boolean boolean$$286;
        if (int$$283 < 0) {
            boolean$$286 = null;
        } else {
            boolean$$286 = Boolean.valueOf(parcel$$271.readInt() == 1);
        }
        friend$$272.isCheck = boolean$$286;
        friend$$272.mLastName = parcel$$271.readString();
        friend$$272.internal_id = parcel$$271.readString();
        int int$$287 = parcel$$271.readInt();
        Long long$$291;
        if (int$$287 < 0) {
            long$$291 = null;
        } else {
            long$$291 = Long.valueOf(parcel$$271.readLong());
        }
        friend$$272.mContactBookId = long$$291;
        friend$$272.mPhone = parcel$$271.readString();
        friend$$272.mFirstName = parcel$$271.readString();
        // The options list uses the same size prefix and per-element marker as the friend list. A
        // negative size leaves mOptions null.
        int int$$292 = parcel$$271.readInt();
        ArrayList arrayList$$293;
        if (int$$292 < 0) {
            arrayList$$293 = null;
        } else {
            arrayList$$293 = new ArrayList();
            for (int i$$294 = 0; i$$294 < int$$292; i$$294++) {
                Option option$$297;
                if (parcel$$271.readInt() == -1) {
                    option$$297 = null;
                } else {
                    option$$297 = readcom_cynovel_videapp_model_Option(parcel$$271);
                }
                arrayList$$293.add(option$$297);
            }
        }
        friend$$272.mOptions = arrayList$$293;
        return friend$$272;
    }

    /**
     * Reads one Option in the same order as Option$$Parcelable and as the Option part of the
     * top-level constructor: position, isSubFriend, id, title, selected, isNew, sender id, type.
     */
    private Option readcom_cynovel_videapp_model_Option(Parcel parcel$$247)
    {
        Option option$$248 = new Option();
        int int$$249 = parcel$$247.readInt();
        Long long$$253;
        if (int$$249 < 0) {
            long$$253 = null;
        } else {
            long$$253 = Long.valueOf(parcel$$247.readLong());
        }
        option$$248.mPosition = long$$253;
        int int$$254 = parcel$$247.readInt();
        Boolean boolean$$257;
        if (int$$254 < 0) {
            boolean$$257 = null;
        } else {
            boolean$$257 = Boolean.valueOf(parcel$$247.readInt() == 1);
        }
        option$$248.isSubFriend = boolean$$257;
        int int$$258 = parcel$$247.readInt();
        Long long$$262;
        if (int$$258 < 0) {
            long$$262 = null;
        } else {
            long$$262 = Long.valueOf(parcel$$247.readLong());
        }
        option$$248.mOptionId = long$$262;
        option$$248.mTitle = parcel$$247.readString();
        option$$248.mSelected = (parcel$$247.readInt() == 1);
        int int$$263 = parcel$$247.readInt();
        Boolean boolean$$266;
        if (int$$263 < 0) {
            boolean$$266 = null;
        } else {
            boolean$$266 = Boolean.valueOf(parcel$$247.readInt() == 1);
        }
        option$$248.isNew = boolean$$266;
        int int$$267 = parcel$$247.readInt();
        Long long$$271;
        if (int$$267 < 0) {
            long$$271 = null;
        } else {
            long$$271 = Long.valueOf(parcel$$247.readLong());
        }
        option$$248.mSenderId = long$$271;
        option$$248.mType = parcel$$247.readString();
        return option$$248;
    }

    /**
     * Writes a Friend in exactly the order readcom_cynovel_videapp_model_Friend reads it. flags is
     * only passed on to the Option helper.
     */
    private void writecom_cynovel_videapp_model_Friend(Friend friend$$239,
                                                       Parcel parcel$$240, int flags$$241)
    {
        // Written as a plain int without a presence flag, so the reader takes exactly one int
        // here.
        parcel$$240.writeInt(((int) friend$$239.isSubFriend));
        if (friend$$239.mUserId == null) {
            parcel$$240.writeInt(-1);
        } else {
            parcel$$240.writeInt(1);
            parcel$$240.writeLong(friend$$239.mUserId.longValue());
        }
        if (friend$$239.imageBookId == null) {
            parcel$$240.writeInt(-1);
        } else {
            parcel$$240.writeInt(1);
            parcel$$240.writeLong(friend$$239.imageBookId.longValue());
        }
        if (friend$$239.isCheck == null) {
            parcel$$240.writeInt(-1);
        } else {
            parcel$$240.writeInt(1);
            parcel$$240.writeInt(((boolean) friend$$239.isCheck? 1 : 0));
        }
        parcel$$240.writeString(friend$$239.mLastName);
        parcel$$240.writeString(friend$$239.internal_id);
        if (friend$$239.mContactBookId == null) {
            parcel$$240.writeInt(-1);
        } else {
            parcel$$240.writeInt(1);
            parcel$$240.writeLong(friend$$239.mContactBookId.longValue());
        }
        parcel$$240.writeString(friend$$239.mPhone);
        parcel$$240.writeString(friend$$239.mFirstName);
        // A null options list writes only -1. Otherwise the size is followed by one marker per
        // entry, and a full Option comes after each non-null marker.
        if (friend$$239.mOptions == null) {
            parcel$$240.writeInt(-1);
        } else {
            parcel$$240.writeInt(friend$$239.mOptions.size());
            Iterator iterator$$241 = friend$$239.mOptions.iterator();
            while (iterator$$241.hasNext()) {
                Option option$$242 = ((Option)iterator$$241.next());
                if (option$$242 == null) {
                    parcel$$240.writeInt(-1);
                } else {
                    parcel$$240.writeInt(1);
                    writecom_cynovel_videapp_model_Option(option$$242,
                        parcel$$240, flags$$241);
                }
            }
        }
    }

    /**
     * Mirrors readcom_cynovel_videapp_model_Option field for field. Both must change together.
     */
    private void writecom_cynovel_videapp_model_Option(Option option$$249,
                                                       Parcel parcel$$250, int flags$$251)
    {
        if (option$$249.mPosition == null) {
            parcel$$250.writeInt(-1);
        } else {
            parcel$$250.writeInt(1);
            parcel$$250.writeLong(option$$249.mPosition.longValue());
        }
        if (option$$249.isSubFriend == null) {
            parcel$$250.writeInt(-1);
        } else {
            parcel$$250.writeInt(1);
            parcel$$250.writeInt(((boolean) option$$249.isSubFriend? 1 : 0));
        }
        if (option$$249.mOptionId == null) {
            parcel$$250.writeInt(-1);
        } else {
            parcel$$250.writeInt(1);
            parcel$$250.writeLong(option$$249.mOptionId.longValue());
        }
        parcel$$250.writeString(option$$249.mTitle);
        parcel$$250.writeInt(((boolean) option$$249.mSelected? 1 : 0));
        if (option$$249.isNew == null) {
            parcel$$250.writeInt(-1);
        } else {
            parcel$$250.writeInt(1);
            parcel$$250.writeInt(((boolean) option$$249.isNew? 1 : 0));
        }
        if (option$$249.mSenderId == null) {
            parcel$$250.writeInt(-1);
        } else {
            parcel$$250.writeInt(1);
            parcel$$250.writeLong(option$$249.mSenderId.longValue());
        }
        parcel$$250.writeString(option$$249.mType);
    }

    /**
     * Returns 0 because the written content holds only ints, longs and strings, with no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Hands back the same FriendOption instance the wrapper holds, not a copy.
     */
    @Override
    public com.cynovel.videapp.model.FriendOption getParcel() {
        return friendOption$$0;
    }

    /**
     * Android looks up this static field by the name CREATOR when it rebuilds this class from a
     * Parcel.
     */
    public final static FriendOption$$Parcelable.Creator$$2 CREATOR = new FriendOption$$Parcelable.Creator$$2();

    private final static class Creator$$2
        implements Parcelable.Creator<FriendOption$$Parcelable>
    {

        @Override
        public FriendOption$$Parcelable createFromParcel(Parcel parcel$$243)
        {
            // Delegates to the parcel constructor, which reads the whole nested tree in one pass.
            return new FriendOption$$Parcelable(parcel$$243);
        }

        @Override
        public FriendOption$$Parcelable[] newArray(int size) {
            return new FriendOption$$Parcelable[size];
        }
    }
}
