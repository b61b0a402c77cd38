/*
 * Shows a fixed list of discount options for a contact as a tag cloud, with no search and no
 * network load. newInstance wraps the options with Parcels next to a DISCOUNT type and a null
 * query, onCreate unwraps them into a ContactSkillsArrayAdapter tied to the current user id, and
 * onCreateView binds that adapter to the cloud and draws it right away.
 */
package com.cynovel.videapp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.view.CloudTag;
import com.cynovel.videapp.view.adapter.ContactSkillsArrayAdapter;

import java.util.List;

import org.parceler.Parcels;

public class DiscountContactDetails extends OptionListBaseFragment {

	protected List<Option> mOption;
	protected ContactSkillsArrayAdapter mAdapter;
	protected static final String OPTIONS = "options";
	
	public static DiscountContactDetails newInstance(List<Option> options) {
		Bundle args = new Bundle ();
		// Same type and query argument keys that DiscountListFragment sets, here fixed to DISCOUNT
		// and no query.
		args.putString ("option_type", "DISCOUNT");
		args.putString ("query", null);
		args.putParcelable(OPTIONS, Parcels.wrap(options));
		DiscountContactDetails fragment = new DiscountContactDetails ();
		fragment.setArguments (args);
		return fragment;
	}
	
	 
	 @Override
	 public void onCreate (Bundle savedInstanceState) {
		 super.onCreate (savedInstanceState);
		 
		 mOption = Parcels.unwrap(getArguments().getParcelable(OPTIONS));
		 // Built in onCreate, so every view created for this fragment instance shares the one
		 // adapter and its options.
		 mAdapter = new ContactSkillsArrayAdapter(getActivity(), mOption, VideApplication.getInstance().getPreferenceHelper().restoreUserId());
		 
	 }

	@Override
	public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, 
			@Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_discount_details, container, false);

		mCloudTag = (CloudTag) rootView.findViewById(R.id.layout_discounts);
		mEmptyView = (TextView) rootView.findViewById(R.id.label_empty_discounts);
		
		// The options are already in hand, so the progress is hidden before the first draw.
		mCloudTag.hideProgress();
		mCloudTag.setAdapter(mAdapter);
		mCloudTag.draw();

		return rootView;
	}


	@Override
	protected int getResourceButton() {
		return 0;
	}

	@Override
	protected String getEmptyText() {
		return null;
	}

}
