/*
 * Network job that fetches a page of feed items, caches them in the feed tables and posts that
 * page back as read from the database. The two-argument constructor uses SYNC priority in the
 * network group, with no query or type. The five-argument constructor uses UX priority in its own
 * feed group. A first page clears both feed tables before inserting, so a refresh replaces the
 * cache and later offsets append. When the response or its list is null, a GetFeedFromDB event
 * with null data is posted instead.
 */
package com.cynovel.videapp.tool.job.db;

import android.database.Cursor;
import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Feed;
import com.cynovel.videapp.model.FeedResponse;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.db.VideDatabaseConnection;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class GetFeedJob extends Job {

    private RestClient mRestClient;
    private DatabaseManager mDatabaseManager;

    /**
     * These are boxed types: the comparison with ZERO_OFFSET unboxes mOffset, so a null offset
     * throws NullPointerException in onRun.
     */
    private Integer mLimit, mOffset;
    private String mQ;
    private String mType;
    private Boolean mFullRefresh;

    public GetFeedJob(Integer limit, Integer offset) {
        super(new Params(Priority.SYNC).
                requireNetwork().
                setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        init(limit, offset, null, null, false);
    }

    public GetFeedJob(Integer limit, Integer offset, String q, String type, Boolean fullRefresh) {
        super(new Params(Priority.UX).
                requireNetwork().
                setGroupId(Constants.JOBQUEUE_ACTION_FEED));

        init(limit, offset, q, type, fullRefresh);
    }

    private void init(Integer limit, Integer offset, String q, String type, Boolean fullRefresh) {
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
        mLimit = limit;
        mOffset = offset;
        mQ = q;
        mType = type;
        mFullRefresh = fullRefresh;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // all_options is sent to the server as no type filter. The original mType is kept for the
        // event, so subscribers still see all_options.
        String type = ("all_options".equals(mType)) ? null : mType;
        FeedResponse feedResponse = mRestClient.getFeed(mLimit, mOffset, mQ, type);
        Log.i("FEED","GET FEED: LIMIT " + mLimit + " OFFSET " + mOffset + " QUERY " + mQ + " TYPE " + mType);
        if (feedResponse != null && feedResponse.getFeeds() != null) {
            // feed_options is cleared before feed. For example, limit 20 with offset 0 empties
            // both tables; a later run with offset 20 adds the next 20 rows after the first.
            if (mOffset == Constants.ZERO_OFFSET) {
                mDatabaseManager.getDatabaseConnection().clearTable("feed_options");
                mDatabaseManager.getDatabaseConnection().clearTable("feed");
            }

            VideDatabaseConnection.DatabaseHandler handlerDB = mDatabaseManager.getDatabaseConnection().getDbHandler();

            handlerDB.insertFeeds(feedResponse.getFeeds());

            // Rows are read back with the same limit and offset, so the event carries the stored
            // page rather than the raw response objects.
            Cursor cursor = handlerDB.getFeeds(mLimit,mOffset);
            int totalCount = 0;

            List<Feed> feeds = new ArrayList<>();
            while (cursor.moveToNext()) {

                Feed feed = new Feed(cursor);
                feeds.add(feed);
                totalCount++;
            }
            cursor.close();

            // The response object is reused with only its feed list replaced, so any other fields
            // the server filled stay as received.
            feedResponse.setFeeds(feeds);
            EventBus.getDefault().postSticky(new Events.GetFeedResponse(feedResponse, true, mFullRefresh, mType));
            mDatabaseManager.closeDatabaseConnection();
        } else {
            // No connection is taken in this branch, so there is nothing to drop. The event still
            // reports success true, with null data.
            EventBus.getDefault().postSticky(new Events.GetFeedFromDB(null, true));
        }
    }

    @Override
    protected void onCancel() {
        // Both event kinds that onRun can send are posted with false, so a subscriber receives a
        // failure whichever of the two it listens for.
        EventBus.getDefault().postSticky(new Events.GetFeedResponse(null, false, mFullRefresh, mType));
        EventBus.getDefault().postSticky(new Events.GetFeedFromDB(null, false));
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
