package com.cynovel.videapp.view;

/**
 * Scroll callbacks of a {@link CloudTag}.
 */
public interface OnScrollViewListener {

    void onScrollChanged(int l, int t, int oldl, int oldt);

    void onScrollTopDetect();

    /**
     * @param totalItem number of tags shown in the cloud
     */
    void onScrollBottomDetect(int totalItem);
}
