/*
 * Shows each user of one Feed as its own row, and every row shares that feed's date, friend avatar
 * and options. getView fills in the user's avatar and name, and createViewFeed groups the feed's
 * options into seek and propose blocks for own and friend options. Unlike the main feed row, the
 * own-option headings are fixed first-person texts, and the chips use smaller non-pressed
 * backgrounds. The feed's user list backs ArrayAdapter, and mListUsers is read from
 * feed.getUsers(); getFeed and getSize index it.
 */
package com.cynovel.videapp.view.adapter;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovel.videapp.CommonDeff;
import com.cynovel.videapp.R;
import com.cynovel.videapp.model.Feed;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.AvatarGenerator;
import com.cynovel.videapp.tool.Utils;
import com.wefika.flowlayout.FlowLayout;

import java.util.List;

public class FeedContextMenuAdapter extends ArrayAdapter<User> {
    private static final String LOG_TAG = FeedContextMenuAdapter.class.getSimpleName();
    private static final float TEXT_SIZE = 13;
    List<User> mListUsers;
    Feed mFeed;

    private Context mContext;

    /**
     * feed must be non-null, with a non-null user list, because the superclass and mListUsers both
     * take it from feed.getUsers().
     */
    public FeedContextMenuAdapter(Context context, Feed feed,
                                  MaterialDialog.ListCallback listener) {
        super(context, R.layout.feed_cell, feed.getUsers());
        mContext = context;
        mFeed = feed;
        mListUsers = mFeed.getUsers();
    }

    public List<User> getListFeed() {
        return mListUsers;
    }

    /**
     * Returns the User at position from mListUsers; position must be below getSize().
     */
    public User getFeed(int position) {
        return mListUsers.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A fresh row is inflated on every call, so tag blocks never accumulate in placeEvent.
        View view = inflater.inflate(R.layout.feed_cell, parent, false);

        final ImageView mImage = (ImageView) view.findViewById(R.id.image);
        final TextView mNameText = (TextView) view.findViewById(R.id.name);
        final TextView mCreateDate = (TextView) view.findViewById(R.id.time);
        final LinearLayout placeEvent = (LinearLayout) view.findViewById(R.id.place_event);
        TextView subUserView = (TextView) view.findViewById(R.id.sub_friend);
        ImageView subImageView = (ImageView) view.findViewById(R.id.sub_fiend_icon);

        // Passing null always hides the counter, because each row here shows one user.
        setSubFriend(null, subUserView);

        // The main avatar belongs to this row's user, while the sub-friend icon shows the feed's
        // friend in every row.
        AvatarGenerator.genAvatar(mContext, mImage, mListUsers.get(position), CommonDeff.AVA_IMAGE_MEDIUM_SIZE);
        AvatarGenerator.genSubFriend(getContext(), subImageView, mFeed.friend_id, null);

        String displayName = mListUsers.get(position).getFirstName() + " "
                + mListUsers.get(position).getLastName();


        mNameText.setText(displayName);
        // Every row shows the same date, taken from the feed rather than the user.
        mCreateDate.setText(Utils.getData(mFeed.created_date.intValue()));

        // Options come from the feed, so every row gets an identical tag block.
        if (mFeed.getOptions() != null && mFeed.getOptions().size() > 0) {
            View event = createViewFeed(mFeed.getOptions(), mContext);
            placeEvent.addView(event);
        }
        return view;
    }

    public Integer getSize() {
        return mListUsers.size();
    }

    private void setSubFriend(List<User> users, TextView textView) {
        if (users == null || users.size() < 2) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            // Example: 4 users shows the prefix, 3 and a suffix word; getView passes null, so this
            // adapter keeps the view hidden.
            textView.setText("и еще " + (users.size() - 1) + " человека");
            textView.setVisibility(View.VISIBLE);
        }
    }


    private View createTagView(Context context, Option optionArray) {
        final FlowLayout.LayoutParams tagLayoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT);
        tagLayoutParams.setMargins(0, 0, 10, 10);

        final TextView tagButton = new TextView(context);
        tagButton.setLayoutParams(tagLayoutParams);
        tagButton.setPadding(15, 3, 15, 5);
        tagButton.setMaxLines(1);
        tagButton.setEllipsize(TextUtils.TruncateAt.END);
        if (optionArray.getType().equals("SKILL")){
            Utils.setBackground(tagButton, context.getResources().getDrawable(R.drawable.btn_rounded_blue_nopressed_small));
        } else {
            Utils.setBackground(tagButton, context.getResources().getDrawable(R.drawable.btn_rounded_yellow_nopressed_small));
        }
        tagButton.setTextColor(context.getResources().getColor(R.color.black_color));
        tagButton.setClickable(false);
        tagButton.setText(" "+ optionArray.getTitle() +" ");
        tagButton.setTextSize(TEXT_SIZE);

        return tagButton;

    }

    /**
     * Always WRAP_CONTENT with black text, so every heading sits inline before its chips.
     */
    private TextView createDescriptionView(Context context, String title) {
        FlowLayout.LayoutParams titleLayoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.setMargins(0, 5, 10, 5);

        final TextView textView = new TextView(context);
        textView.setLayoutParams(titleLayoutParams);
        textView.setText(title);
        textView.setTextColor(context.getResources().getColor(R.color.black_color));
        textView.setTextSize(TEXT_SIZE);

        return textView;

    }

    /**
     * Resolves through the adapter's context, while createViewFeed builds views with the context
     * it is given.
     */
    private String getString (@StringRes int stringID){
        return getContext().getString(stringID);
    }
    /**
     * Makes the same one-pass, four-group walk as the feed row, but the own headings are fixed
     * regardless of order. Only the two friend headings react to which friend group was created
     * first.
     */
    private View createViewFeed(List<Option> optionFeed, Context context) {

        FlowLayout.LayoutParams p = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT);

        FlowLayout flowIseek = null;
        FlowLayout flowIpropose = null;
        FlowLayout flowFriendSeek = null;
        FlowLayout flowFriendPropose = null;

        Boolean isFlowFriendSeek = false;

        TextView textIseek = null;
        TextView textFriendSeek = null;
        TextView textFriendPropose = null;
        for (Option optionArray : optionFeed) {
            if (optionArray.getType().equals("DISCOUNT") && !optionArray.isSubFriend) {
                if (flowIseek == null) {
                    flowIseek = new FlowLayout(context);
                    flowIseek.setLayoutParams(p);
                    String title = getString(R.string.i_am_looking_for);
                    textIseek = createDescriptionView(context, title);
                    flowIseek.addView(textIseek);
                }
                flowIseek.addView(createTagView(context, optionArray));

            } else if (optionArray.getType().equals("DISCOUNT") && optionArray.isSubFriend) {
                if (flowFriendSeek == null) {
                    String title = "";
                    title = getString(R.string.myfriend_is_looking_for);
                    flowFriendSeek = new FlowLayout(context);
                    flowFriendSeek.setLayoutParams(p);
                    textFriendSeek = createDescriptionView(context, title);
                    // If the friend SKILL group was created first, its heading is switched to the
                    // plural-friend offering text.
                    if (textFriendPropose != null) {
                        textFriendPropose.setText(getString(R.string.ourfriend_is_offering));
                    }
                    flowFriendSeek.addView(textFriendSeek);
                }
                isFlowFriendSeek = true;
                flowFriendSeek.addView(createTagView(context, optionArray));
            } else if (optionArray.getType().equals("SKILL") && !optionArray.isSubFriend) {
                if (flowIpropose == null) {
                    flowIpropose = new FlowLayout(context);
                    flowIpropose.setLayoutParams(p);
                    String title = "";
                    title = getString(R.string.i_offer);
                    TextView textIpropose = createDescriptionView(context, title);
                    flowIpropose.addView(textIpropose);
                }
                flowIpropose.addView(createTagView(context, optionArray));

            } else if (optionArray.getType().equals("SKILL") && optionArray.isSubFriend) {
                if (flowFriendPropose == null) {
                    flowFriendPropose = new FlowLayout(context);
                    flowFriendPropose.setLayoutParams(p);
                    // Example: [friend DISCOUNT, friend SKILL] gives ourfriend_is_offering here.
                    // The reverse gives myfriend_is_offers, which the friend DISCOUNT branch then
                    // rewrites.
                    textFriendPropose = createDescriptionView(context,
                            !isFlowFriendSeek ? getString(R.string.myfriend_is_offers)
                                    : getString(R.string.ourfriend_is_offering));
                    flowFriendPropose.addView(textFriendPropose);
                }
                flowFriendPropose.addView(createTagView(context, optionArray));
            }
        }

        // Stacks the groups vertically in a fixed order: own seek, own propose, friend seek,
        // friend propose.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(p);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        if (flowIseek != null) {
            linearLayout.addView(flowIseek);
        }
        if (flowIpropose != null) {
            linearLayout.addView(flowIpropose);
        }
        if (flowFriendSeek != null) {
            linearLayout.addView(flowFriendSeek);
        }
        if (flowFriendPropose != null) {
            linearLayout.addView(flowFriendPropose);
        }

        return linearLayout;
    }


}
