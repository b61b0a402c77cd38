package com.cynovel.videapp.view;

import android.view.View;

/**
 * Actions of a {@link TagButton}: its confirm mark, its decline mark and a tap on the tag itself.
 */
public interface OnTagButtonAction {

    void onPressConfirm(View view);

    void onPressDecline(View view);

    /**
     * @param checked the tag's checked state after the tap
     */
    void onClick(View view, Boolean checked);
}
