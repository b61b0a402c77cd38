package com.cynovel.videapp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the feed: the page's items under "feeds" and the count of all items under "total".
 */
public class FeedResponse {

    @Expose
    @SerializedName("total")
    Integer mTotal;

    @Expose
    @SerializedName("feeds")
    List<Feed> mFeeds;

    public List<Feed> getFeeds() {
        return mFeeds;
    }

    public void setFeeds(List<Feed> feeds) {
        mFeeds = feeds;
    }

    public Integer getTotal() {
        return mTotal;
    }
}
