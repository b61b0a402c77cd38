/*
 * Shows a fixed list of Options, given at construction, as newly built TagButtons coloured by
 * option type. The list drives the count and the views, while ArrayAdapter's own storage stays
 * empty. getView ignores convertView, so every call builds a new button.
 */
package com.cynovel.videapp.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cynovel.videapp.R;
import com.cynovel.videapp.model.Feed;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.view.TagButton;
import com.wefika.flowlayout.FlowLayout;

import java.util.List;

public class ContactSkillsArrayAdapter extends ArrayAdapter<Feed> {
	
	private static final String LOG_TAG = ContactSkillsArrayAdapter.class.getSimpleName();

	List<Option> mOptions;
	private Context mContext;
	long mCurrentId;
	
	/**
	 * Passes -1 as the resource because getView builds its own views. The list must be non-null,
	 * since getCount calls size on it.
	 */
	public ContactSkillsArrayAdapter(Context context, List<Option> options, long current_id) {
		super(context, -1);
		mContext = context;
		mOptions = options;
		mCurrentId = current_id;
	}
	
	public List<Option> getListOptions() {
		return mOptions;
	}
	
	public Option getOption(int position) {
		return mOptions.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = createTagView( mContext, mOptions.get(position), mCurrentId);
		return result;
	}
	
	private View createTagView(Context context, Option option, long currentId) {
		FlowLayout.LayoutParams tagLayoutParams = new FlowLayout.LayoutParams(
				FlowLayout.LayoutParams.WRAP_CONTENT,
				FlowLayout.LayoutParams.WRAP_CONTENT);
	    tagLayoutParams.setMargins(0, 0, 10, 10);
	      
	    TagButton tagButton = new TagButton(context, false, false, true);

	    tagButton.setLayoutParams(tagLayoutParams);
	    int colorDef = R.color.black_color;
	    // "SKILL" is blue and every other type is yellow. The later black text colour means only
	    // the button colour shows the type.
	    if ( option.getType().equals("SKILL"))
	    	colorDef = R.color.icon_call_contact_blue;
	    else
	    	colorDef = R.color.icon_call_contact_yellow;
	    tagButton.setTextColor( context.getResources().getColor(colorDef));
	    tagButton.setColor(context.getResources().getColor(colorDef));
	    
	    tagButton.setTextColor( context.getResources().getColor(R.color.black_color));
	    tagButton.setText(option.getTitle());
	    
	    return tagButton;
	}
	
	/**
	 * Returns the same count as getCount, boxed as an Integer.
	 */
	public Integer getSize() {
		return mOptions.size();
	}

	@Override
	public int getCount() {
		return mOptions.size();
	}
	
	/**
	 * Looks up a TagButton by id. getView here builds its buttons directly.
	 */
	private static class ViewHolder {
		
		TagButton mOptionButton;

		public ViewHolder(View view) {
			mOptionButton = (TagButton) view.findViewById(R.id.optionButton);
		}
	}
}
