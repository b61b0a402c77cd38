/*
 * Generic holder for a downloaded batch: Gson fills the total count from "total" and the items of
 * type T from "objects", and the class only stores and returns them.
 */
package com.cynovel.videapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DownloadedObjectList<T> {

    @SerializedName("total")
    @Expose
    private int mTotalCount;

    @SerializedName("objects")
    @Expose
    private List<T> mObjectList;

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int mTotalCount) {
        this.mTotalCount = mTotalCount;
    }

    public List<T> getObjectList() {
        return mObjectList;
    }

    public void setObjectList(List<T> options) {
        this.mObjectList = options;
    }

}
