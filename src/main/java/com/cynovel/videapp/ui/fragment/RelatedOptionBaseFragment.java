/*
 * Shows the users linked to one option in a sectioned list, under a toolbar titled with the option
 * and colored by the subclass's drawable. onCreate unwraps the option from the arguments and binds
 * the adapter straight away to a local database cursor. It then asks DbManager for fresh details.
 * The subclasses receive those details as sticky events and swap the adapter's cursor. The
 * instance is retained, so the adapter survives view rebuilds and onCreateView attaches it again.
 */
package com.cynovel.videapp.ui.fragment;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.view.adapter.RelatedOptionSectionCursorAdapter;

import de.greenrobot.event.EventBus;

import org.parceler.Parcels;

public abstract class RelatedOptionBaseFragment extends BaseFragment {

	// Argument key
	public static final String OPTION = "option";
	// Instance variables
	protected Option mOption;
	protected View mProgress;
	protected ListView mFriendsListView;
	protected RelatedOptionSectionCursorAdapter mSectionCursorAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		// The option must be in the arguments; a null option throws on the next call to
		// getOptionId.
		mOption = Parcels.unwrap(getArguments().getParcelable(OPTION));
		// Locally stored related users are shown at once, and the details requested below replace
		// them when they arrive.
		Cursor recentFriendsCursor = VideApplication.getInstance().getDatabaseManager()
				.getDatabaseConnection().getDbHandler().getRelatedOptionUsers(
						mOption.getOptionId());

		// Create adapter to bind the cursor data for the SQLite queries
		mSectionCursorAdapter = new RelatedOptionSectionCursorAdapter(getActivity(),
				recentFriendsCursor, 0, R.layout.view_related_option_section, R.layout.view_related_option);
		// The adapter is given the option's type along with the cursor before any view uses it.
		mSectionCursorAdapter.setOptionType(mOption.getType());
		DbManager.getInstance().getRelatedOptionDetails(mOption);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_details_related_option, container, false);

		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_related_option);
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_compat);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The navigation icon works the same as the system back action.
				getActivity().onBackPressed();
			}
		});
		toolbar.setTitle(mOption.getTitle());
		Utils.setBackground(toolbar, getToolbarDrawable());

		mFriendsListView = (ListView) rootView.findViewById(R.id.listview_friends);
		mFriendsListView.setAdapter(mSectionCursorAdapter);

		mProgress = rootView.findViewById(R.id.progress_tag);
		return rootView;
	}

	protected void startAnimation(Boolean isStart) {
		// A true argument hides the list behind the progress view, and false does the reverse.
		// This may only be called after onCreateView has set both views.
		mProgress.setVisibility(isStart ? View.VISIBLE : View.GONE);
		mFriendsListView.setVisibility(isStart ? View.GONE : View.VISIBLE);
	}

	protected abstract Drawable getToolbarDrawable();

	@Override
	public void onStart() {
		super.onStart();
		// A sticky registration hands over a result that was posted while the fragment was not
		// started.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// changeCursor closes the cursor the adapter holds.
		mSectionCursorAdapter.changeCursor(null);
		super.onDestroy();
	}

}
