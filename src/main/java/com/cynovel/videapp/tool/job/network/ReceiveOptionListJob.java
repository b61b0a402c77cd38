/*
 * Loads one page of options from the server, caches it in the local database and publishes a
 * cursor over the cached rows as a sticky event. With mIsRelations false it fetches options of
 * mType for mQuery, stores them and records them under the query; with it true it fetches friends'
 * options of mType and stores them as related options. The offset decides whether the page
 * replaces or extends earlier rows. The database connection is closed at the end of onRun and
 * again in onCancel, and Retrofit failures are retried up to Constants.RETRY_LIMIT.
 */
package com.cynovel.videapp.tool.job.network;

import android.database.Cursor;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.DownloadedObjectList;
import com.cynovel.videapp.model.FriendOption;
import com.cynovel.videapp.model.Option;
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

import retrofit.RetrofitError;

public class ReceiveOptionListJob extends Job {

    private static final String LOG_TAG = ReceiveOptionListJob.class.getSimpleName();
    private RestClient mRestClient;
    private String mType;
    private int mLimit;
    private int mOffset;
    private String mQuery;
    private DatabaseManager mDatabaseManager;
    private boolean mIsRelations;

    /**
     * Same as the four-argument form, then switches the job to related-options mode.
     */
    public ReceiveOptionListJob(int limit, int offset, String query,
                                String type, boolean isRelations) {
        this(limit, offset, query, type);
        mIsRelations = isRelations;
    }

    public ReceiveOptionListJob(int limit, int offset, String query,
                                String type) {
        super(new Params(Priority.UX).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mLimit = limit;
        mOffset = offset;
        mQuery = query;
        mType = type;
        mIsRelations = false;
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        VideDatabaseConnection.DatabaseHandler databaseHandler =
                mDatabaseManager.getDatabaseConnection(false).getDbHandler();
        if (!mIsRelations) {
            DownloadedObjectList<Option> downloadedOptionList = mRestClient.getOptions(mLimit, mOffset, mQuery, mType);
            databaseHandler.insertOptionList(downloadedOptionList.getObjectList());
            // Clearing comes after the options are inserted but before the query rows, so a
            // request at Constants.ZERO_OFFSET leaves only this page in the queries table, while
            // any other offset appends to what earlier pages stored.
            if (mOffset == Constants.ZERO_OFFSET) {
                mDatabaseManager.getDatabaseConnection(false).clearTable("queries");
            }
            databaseHandler.insertQueryList(downloadedOptionList.getObjectList(), mQuery);

            Cursor cursor = databaseHandler.getQueryCursor();
            // A null cursor means no event is posted even though the download succeeded.
            if (cursor != null) {
                EventBus.getDefault().postSticky(new Events.GetOptionsForChoiceEvent(downloadedOptionList, cursor, true));
            }
        } else {
            DownloadedObjectList<FriendOption> relationOptionsList = mRestClient.getFriendsOptions(mLimit, mOffset, mQuery, mType);
            // Related options of this type are deleted only at Constants.ZERO_OFFSET; other
            // offsets add rows, so the cursor from getRelatedOptions covers every page fetched
            // since the last reset.
            if (mOffset == Constants.ZERO_OFFSET) {
                databaseHandler.deleteRalatedOptions(mType);
            }
            databaseHandler.insertRelatedOptions(relationOptionsList.getObjectList(), mQuery);

            Cursor cursor = databaseHandler.getRelatedOptions(mType);
            if(cursor != null) {
                postRelatedOptionsEvent(cursor, relationOptionsList.getTotalCount(), true);
            }
        }
        mDatabaseManager.closeDatabaseConnection();
    }

    /**
     * Chooses the event class from mType: DISCOUNT and SKILL map to their own events, and any
     * other type posts nothing, for success and failure alike.
     */
    private void postRelatedOptionsEvent(Cursor cursor, int totalCount, boolean isSuccess) {
        switch (mType) {
            case "DISCOUNT":
                EventBus.getDefault().postSticky(new Events.GetRelatedDiscountsEvent(cursor, totalCount, isSuccess));
                break;
            case "SKILL":
                EventBus.getDefault().postSticky(new Events.GetRelatedSkillsEvent(cursor, totalCount, isSuccess));
                break;
        }
    }

    @Override
    protected void onCancel() {
        // A failure in either mode gets a failed event of the matching kind, with a null cursor
        // and a zero total for related options.
        if (!mIsRelations)
            EventBus.getDefault().postSticky(new Events.GetOptionsForChoiceEvent(null, null, false));
        else
            postRelatedOptionsEvent(null, 0, false);
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return throwable instanceof RetrofitError;
    }

    @Override
    protected int getRetryLimit() {
        return Constants.RETRY_LIMIT;
    }
}
