package com.cynovel.videapp.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.tool.Events;

import de.greenrobot.event.EventBus;

import org.parceler.Parcels;

/**
 * Details screen for a skill option, listing its related users from the local database and then
 * from GetRelatedSkillDetailsEvent.
 */
public class RelatedSkillDetailsFragment extends RelatedOptionBaseFragment {

    // Return a new instance of a fragment with the option as argument
    public static RelatedSkillDetailsFragment newInstance(Option option) {
        Bundle args = new Bundle();
        args.putParcelable(OPTION, Parcels.wrap(option));
        RelatedSkillDetailsFragment fragment = new RelatedSkillDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        VideApplication.getInstance().screenTracker("suggest-tag-details");
    }

    @Override
    protected Drawable getToolbarDrawable() {
        return getResources().getDrawable(R.drawable.bg_gradient_green);
    }

    // Event Bus receiving the related users of the option
    public void onEventMainThread(Events.GetRelatedSkillDetailsEvent event) {
        // The sticky event is removed whether or not it succeeded, so it is not delivered again on
        // the next start. On failure the list keeps the cursor read in onCreate.
        if (event != null) {
            if (event.isSuccess()) {
                // Successful at receiving the related users
                mSectionCursorAdapter.changeCursor(event.getResult());
                mSectionCursorAdapter.notifyDataSetChanged();
            }
        }

        // Stop observing sticky event
        EventBus.getDefault().removeStickyEvent(event);
    }
}
