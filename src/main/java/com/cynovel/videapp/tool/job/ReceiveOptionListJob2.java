/*
 * Network job that pages option lists from the REST client into the local database, then posts a
 * sticky event carrying a cursor over the stored rows. When mIsRelations is false it stores plain
 * options and records them under the query text in the queries table. When it is true it stores
 * friends' options for mType and posts a type-specific related event. A first page (offset 0)
 * clears earlier results before inserting, so later pages append. Both onRun and onCancel end by
 * dropping the thread's connection from the manager.
 */
package com.cynovel.videapp.tool.job;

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
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;

public class ReceiveOptionListJob2 extends Job {

    private static final String LOG_TAG = ReceiveOptionListJob2.class.getSimpleName();

    private RestClient mRestClient;

    private String mQuery;
    private String mType;
    private int mLimit, mOffset;
    private boolean mIsRelations;

    private DatabaseManager mDatabaseManager;

    public ReceiveOptionListJob2(int limit, int offset, String query, String type) {
        super(new Params(Priority.UX).
                        requireNetwork().
                        setGroupId(Constants.JOBQUEUE_ACTION_NETWORK)
        );
        mLimit = limit;
        mOffset = offset;
        mQuery = query;
        mType = type;
        mIsRelations = false;
        // The manager and REST client are fetched in the constructor, on the thread that creates
        // the job, not the thread that later runs it.
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
    }

    public ReceiveOptionListJob2(int limit, int offset, String query, String type, boolean isRelations) {
        this(limit, offset, query, type);
        mIsRelations = isRelations;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Getting the connection caches it for the worker thread; this one handler is reused for
        // every step below.
        VideDatabaseConnection.DatabaseHandler dbHandler = mDatabaseManager.getDatabaseConnection().getDbHandler();

        if (!mIsRelations) {
            // A RetrofitError thrown here makes the job re-run, up to RETRY_LIMIT times. In this
            // run nothing has been written to the database yet.
            DownloadedObjectList<Option> downloadedObjectList = mRestClient.getOptions(mLimit, mOffset, mQuery, mType);
            dbHandler.insertOptionList(downloadedObjectList.getObjectList());

            // Clearing queries after the options are inserted keeps the option rows but resets the
            // per-query list, so page 0 of a search starts empty. insertQueryList then refills it.
            if (mOffset == Constants.ZERO_OFFSET) mDatabaseManager.getDatabaseConnection().clearTable("queries");

            dbHandler.insertQueryList(downloadedObjectList.getObjectList(), mQuery);

            // If the cursor is null, no event is posted and the subscriber receives nothing for
            // this run.
            Cursor returnCursor = dbHandler.getQueryCursor();

            if (returnCursor != null) {
                EventBus.getDefault().postSticky(new Events.GetOptionsForChoiceEvent(downloadedObjectList, returnCursor, true));
            }

        } else {

            DownloadedObjectList<FriendOption> downloadedObjectList =
                    mRestClient.getFriendsOptions(mLimit, mOffset, mQuery, mType);

            // Only related rows of this type are deleted, so the other type's list survives.
            if (mOffset == Constants.ZERO_OFFSET) dbHandler.deleteRalatedOptions(mType);

            dbHandler.insertRelatedOptions(downloadedObjectList.getObjectList(), mQuery);

            Cursor cursor = dbHandler.getRelatedOptions(mType);

            if (cursor != null) {
                postRelatedOptionsEvent(cursor, downloadedObjectList.getTotalCount(), true);
            }
        }

        mDatabaseManager.closeDatabaseConnection();
    }

    /**
     * Chooses the event class from mType; any type other than SKILL or DISCOUNT posts nothing. A
     * null mType throws NullPointerException in the string switch.
     */
    private void postRelatedOptionsEvent(Cursor cursor, int totalCount, boolean success) {

        switch (mType) {
            case "SKILL":
                EventBus.getDefault().postSticky(
                        new Events.GetRelatedSkillsEvent2(cursor, totalCount, success));
                break;

            case "DISCOUNT":
                EventBus.getDefault().postSticky(
                        new Events.GetRelatedDiscountsEvent2(cursor, totalCount, success));
                break;
        }
    }

    @Override
    protected void onCancel() {

        // Posts a failure event of the same kind onRun would have sent, with null data, so the
        // subscriber gets a result either way.
        if (!mIsRelations) {
            EventBus.getDefault().postSticky(
                    new Events.GetOptionsForChoiceEvent(null, null, false));

        } else {
            postRelatedOptionsEvent(null, 0, false);
        }

        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Only Retrofit network errors are retried. Database errors and any other errors cancel
        // the job at once, which leads to onCancel.
        return throwable instanceof RetrofitError;
    }

    @Override
    protected int getRetryLimit() {
        return Constants.RETRY_LIMIT;
    }
}
