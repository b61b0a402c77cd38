package com.cynovel.videapp.view;

import com.cynovel.videapp.model.Option;

/**
 * Told when an option is deleted from the selected options list.
 */
public interface OnDeleteOptionArrayAdapterListener {

    void onDeleteOption(Option option);
}
