/*
 * Builds one list row per Feed. It picks an avatar: the current user's own, a generated one for
 * another single user, or a round group icon when the feed has two or more users. It then shows
 * name and date and fills the row's event area with tag groups built from the feed's options.
 * getView drives everything, and createViewFeed sorts options into up to four headed groups of tag
 * chips. The subImageView field is shared state: getView assigns it for the row being built before
 * createViewFeed may load a friend avatar into it. Row clicks are forwarded to the CallbackFeed
 * according to the feed's kind.
 */
package com.cynovel.videapp.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovel.videapp.CommonDeff;
import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Feed;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.AvatarGenerator;
import com.cynovel.videapp.tool.CircleTransform;
import com.cynovel.videapp.tool.Utils;
import com.squareup.picasso.Picasso;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class FeedArrayAdapter extends ArrayAdapter<Feed> {
    private static final String LOG_TAG = FeedArrayAdapter.class.getSimpleName();
    /**
     * Passed to TextView.setTextSize(float), so it is in scaled pixels; headings and chips share
     * it.
     */
    private static final float TEXT_SIZE = 13;
    private Context mContext;
    /**
     * May be null; the click listener checks it before forwarding anything.
     */
    CallbackFeed mCallback;

    /**
     * Holds the sub-friend icon of the row most recently built by getView; createViewFeed reads
     * it, so getView must assign it before calling createViewFeed.
     */
    ImageView subImageView;


    public FeedArrayAdapter(Context context, CallbackFeed callback) {
        // The adapter starts with an empty backing list; feeds arrive later through ArrayAdapter
        // methods such as add or addAll.
        super(context, R.layout.feed_cell, new ArrayList<Feed>());
        mContext = context;
        mCallback = callback;

    }

    /**
     * Alias for getItem; position must lie in 0..getCount()-1, or the backing list throws.
     */
    public Feed getFeed(int position) {
        return getItem(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call and convertView is not reused, so views added to
        // placeEvent never carry over from an earlier row.
        final View view = inflater.inflate(R.layout.feed_cell, parent, false);

        View namePlace = view.findViewById(R.id.namePlace);
        ImageView mImage = (ImageView) view.findViewById(R.id.image);
        TextView mNameText = (TextView) view.findViewById(R.id.name);
        TextView mCreateDate = (TextView) view.findViewById(R.id.time);
        LinearLayout placeEvent = (LinearLayout) view.findViewById(R.id.place_event);
        TextView subUserView = (TextView) view.findViewById(R.id.sub_friend);
        // Assigned to the field rather than a local because createViewFeed later loads the friend
        // avatar into it for single feeds.
        subImageView = (ImageView) view.findViewById(R.id.sub_fiend_icon);

        // Fewer than two users, or none, hides the "more users" counter.
        setSubFriend(getItem(position).getUsers(), subUserView);

        getItem(position).user.getFirstName();
        getItem(position).user.getLastName();
        // Single means fewer than two users, an empty list included; getUsers() must not be null
        // here, although setSubFriend tolerates null.
        final Boolean isSingleFeed = getItem(position).getUsers().size() < 2;

        if (isSingleFeed) {
            // Checked against VideApplication.getCurrentId(), while isCurrentUser below uses the
            // id restored from preferences.
            if(getItem(position).user.getUserId().equals(VideApplication.getCurrentId())) {
                AvatarGenerator.getUserAvatar(mContext, mImage, getItem(position).user.getUserId(),
                        CommonDeff.AVA_IMAGE_MEDIUM_SIZE,null);
            } else {
                AvatarGenerator.genAvatar(mContext, mImage, getItem(position).user, CommonDeff.AVA_IMAGE_MEDIUM_SIZE);
            }
        } else {
            // A group feed gets a fixed icon cropped to a circle at the medium avatar size. Its
            // friend's avatar goes into the sub-friend icon.
            Picasso.with(mContext).load(R.drawable.ic_group_feed).transform(new CircleTransform())
                    .resize(CommonDeff.AVA_IMAGE_MEDIUM_SIZE, CommonDeff.AVA_IMAGE_MEDIUM_SIZE)
                    .into(mImage);
            AvatarGenerator.genSubFriend(getContext(), subImageView, getItem(position).friend_id, null);
        }

        // When true, the name area is hidden and the name text stays empty; createViewFeed also
        // receives this flag, and the click listener uses it to choose onCurrentClick.
        final Boolean isCurrentUser = getItem(position).user.getUserId().equals(VideApplication.getInstance().getPreferenceHelper().restoreUserId());
        String displayName = "";
        if (isCurrentUser) {
            namePlace.setVisibility(View.GONE);
        } else {
            displayName = getItem(position).user.getFirstName() + " "
                    + getItem(position).user.getLastName();
        }
        mNameText.setText(displayName);
        mCreateDate.setText(Utils.getData(getItem(position).created_date.intValue()));

        // A null or empty option list leaves placeEvent empty.
        if (getItem(position).getOptions() != null && getItem(position).getOptions().size() > 0) {
            View event = createViewFeed(getItem(position), isCurrentUser, mContext,isSingleFeed);
            placeEvent.addView(event);
        }
        // position and both flags are captured as this row's values, but getItem(position) is
        // re-read at click time, so it reflects the list as it stands then.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    // A group feed passes the whole Feed; a single feed passes only its user, sent
                    // to onCurrentClick or onUserClick depending on isCurrentUser.
                    if(!isSingleFeed) {
                        mCallback.onGroupClick(getItem(position));
                    } else {
                        if (isCurrentUser) {
                            mCallback.onCurrentClick(getItem(position).user);
                        } else {
                            mCallback.onUserClick(getItem(position).user);
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * Example: 3 users shows the prefix followed by 2. A null list or one user hides the view with
     * INVISIBLE, so the row keeps its space.
     */
    private void setSubFriend(List<User> users, TextView textView) {
        if (users == null || users.size() < 2) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setText("и еще " + (users.size() - 1));
            textView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds one non-clickable, single-line chip ellipsized at the end. SKILL gets the blue
     * background and every other type the yellow one. The title is padded with a space on each
     * side.
     */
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
            Utils.setBackground(tagButton, context.getResources().getDrawable(R.drawable.btn_rounded_blue_feed));
        } else {
            Utils.setBackground(tagButton, context.getResources().getDrawable(R.drawable.btn_rounded_yellow_feed));
        }
        tagButton.setTextColor(context.getResources().getColor(R.color.black_color));
        tagButton.setClickable(false);
        tagButton.setText(" "+ optionArray.getTitle() +" ");
        tagButton.setTextSize(TEXT_SIZE);

        return tagButton;

    }

    /**
     * With isMathParent true the heading spans the full row width, so the tags wrap below it; with
     * false it sits inline before the tags.
     */
    private TextView createDescriptionView(Context context, String title, Boolean isMathParent) {
        FlowLayout.LayoutParams titleLayoutParams;
        if (!isMathParent) {
            titleLayoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                    FlowLayout.LayoutParams.WRAP_CONTENT);
        } else {
            titleLayoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT,
                    FlowLayout.LayoutParams.WRAP_CONTENT);
        }
        titleLayoutParams.setMargins(0, 3, 10, 5);

        final TextView textView = new TextView(context);
        textView.setLayoutParams(titleLayoutParams);
        textView.setText(title);
        textView.setTextSize(TEXT_SIZE);

        return textView;

    }

    /**
     * Walks the options once and lazily creates up to four FlowLayouts: own DISCOUNT, own SKILL,
     * friend DISCOUNT and friend SKILL; other types are skipped. A group's heading depends on
     * which groups already exist when it is created, so a later group rewrites an earlier heading.
     * The output stack order is fixed whatever the input order.
     */
    private View createViewFeed(Feed feed, Boolean isCurrentUser, Context context, Boolean isSingleFeed) {
        List<Option> optionFeeds = feed.getOptions();
        FlowLayout.LayoutParams p = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT);

        FlowLayout flowIseek = null;
        FlowLayout flowIpropose = null;
        FlowLayout flowFriendSeek = null;
        FlowLayout flowFriendPropose = null;
        // Records that the own DISCOUNT group exists, so a later own SKILL heading is worded as a
        // continuation.
        Boolean isFlowIseek = false;
        Boolean isFlowFriendSeek = false;

        TextView textIseek = null;
        TextView textIpropose = null;
        TextView textFriendSeek = null;
        TextView textFriendPropose = null;

        for (Option optionArray : optionFeeds) {
            if (optionArray.getType().equals("DISCOUNT") && !optionArray.isSubFriend) {
                if (flowIseek == null) {
                    flowIseek = new FlowLayout(context);
                    flowIseek.setLayoutParams(p);
                    String title = "";
                    if (isCurrentUser) {
                        title = context.getString(R.string.i_am_looking_for);
                        // The propose group was created first and its title assumed no seek group.
                        // Seek is always placed above propose in the final layout, so that title
                        // continues it, laid out inline.
                        if (textIpropose != null) {
                            textIpropose.setText(mContext.getString(R.string.and_offering));
                            FlowLayout.LayoutParams titleLayoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                                    FlowLayout.LayoutParams.WRAP_CONTENT);
                            titleLayoutParams.setMargins(0, 3, 10, 5);
                            textIpropose.setLayoutParams(titleLayoutParams);
                        }
                    } else {
                        title = context.getString(R.string.looking_for);
                        // For another user's feed, only the text of an earlier propose heading is
                        // changed; its layout params stay as built.
                        if (textIpropose != null) {
                            textIpropose.setText(context.getString(R.string.and_offering));
                        }

                    }
                    // Current-user headings span the full width, while others stay inline.
                    textIseek = createDescriptionView(context, title, isCurrentUser);
                    flowIseek.addView(textIseek);
                    isFlowIseek = true;
                }

                flowIseek.addView(createTagView(context, optionArray));

            } else if (optionArray.getType().equals("DISCOUNT") && optionArray.isSubFriend) {
                if (flowFriendSeek == null) {
                    String title = "";
                    if(isSingleFeed){
                        title = context.getString(R.string.myfriend_is_looking_for);
                    } else {
                        title = context.getString(R.string.ourfriend_is_looking_for);
                    }

                    // In a single feed the friend avatar goes into the row's sub-friend icon
                    // through the shared field; group feeds already loaded it in getView.
                    if(isSingleFeed) {
                        AvatarGenerator.genSubFriend(getContext(), subImageView, feed.friend_id, null);
                    }
                    flowFriendSeek = new FlowLayout(context);
                    flowFriendSeek.setLayoutParams(p);
                    textFriendSeek = createDescriptionView(context, title, false);
                    if (textFriendPropose != null) {
                        textFriendPropose.setText(context.getString(R.string.and_offering));
                    }
                    flowFriendSeek.addView(textFriendSeek);
                }
                // Set on every friend DISCOUNT option, but it only affects a friend SKILL group
                // created afterwards.
                isFlowFriendSeek = true;
                flowFriendSeek.addView(createTagView(context, optionArray));


            } else if (optionArray.getType().equals("SKILL") && !optionArray.isSubFriend) {
                if (flowIpropose == null) {
                    flowIpropose = new FlowLayout(context);
                    flowIpropose.setLayoutParams(p);
                    String title = "";
                    if (isCurrentUser) {
                        // Example for the current user with options [DISCOUNT, SKILL]: seek is
                        // created first, so propose gets and_offering, and isCurrentUser is
                        // cleared, making this heading inline. With [SKILL, DISCOUNT], propose
                        // first gets i_offer at full width, and the seek branch rewrites it.
                        if (!isFlowIseek){
                            title = context.getString(R.string.i_offer);
                        } else {
                            title = context.getString(R.string.and_offering);
                            // Only the local parameter changes, so the row's click handling is
                            // unaffected; the seek group already exists, so no later seek heading
                            // reads this value.
                            isCurrentUser = false;
                        }

                    } else {
                        if (!isFlowIseek){
                            title = context.getString(R.string._offer);
                        } else {
                            title = context.getString(R.string._and_offer);
                        }
                    }
                    textIpropose = createDescriptionView(context, title, isCurrentUser);
                    flowIpropose.addView(textIpropose);
                }
                flowIpropose.addView(createTagView(context, optionArray));
            } else if (optionArray.getType().equals("SKILL") && optionArray.isSubFriend) {
                if (flowFriendPropose == null) {
                    String title = "";
                    if(isSingleFeed){
                        title = context.getString(R.string.myfriend_is_offers);
                    } else {
                        title = context.getString(R.string.ourfriend_is_offering);
                    }

                    if(isSingleFeed){
                        AvatarGenerator.genSubFriend(getContext(), subImageView, feed.friend_id, null);
                    }
                    flowFriendPropose = new FlowLayout(context);
                    flowFriendPropose.setLayoutParams(p);
                    // If a friend DISCOUNT group came first, the heading is the continuation text;
                    // otherwise it is the full title, which a later friend DISCOUNT group
                    // rewrites.
                    textFriendPropose = createDescriptionView(context,
                            !isFlowFriendSeek ? title : context.getString(R.string.and_offering), false);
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


    public interface CallbackFeed{
        void onGroupClick(Feed feed);

        void onUserClick(User feed);

        void onCurrentClick(User feed);
    }

}
