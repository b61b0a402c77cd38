package com.cynovel.videapp.view;

import com.cynovel.videapp.model.Option;

/**
 * Told when an option of the options cursor adapter is checked or unchecked.
 */
public interface OnSelectOptionCursorAdapterListener {

    void addToSelectedOptions(Option option);

    void removeFromSelectedOptions(Option option);
}
