/*
 * Background database job that runs a profile-list query for a search string and posts the cursor
 * as a sticky GetUsersCursorEvent. The event also carries the query, so a subscriber can tell
 * which search the rows belong to. onRun queries, logs the row count, posts, and then closes the
 * connection. onCancel posts a null cursor with a false flag for the same query.
 */
package com.cynovel.videapp.tool.job.db;

import android.database.Cursor;
import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class GetUserCursorJob extends Job {

    private static final String LOG_TAG = GetUserCursorJob.class.getSimpleName();
    private final DatabaseManager mDatabaseManager;

    private final String mQuery;

    public GetUserCursorJob(String query) {
        super(new Params(Priority.UX)
                .setGroupId(Constants.JOBQUEUE_ACTION_WITH_DB));
        mQuery = query;
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();

    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Cursor dataCursor = mDatabaseManager.getDatabaseConnection().getDbHandler()
                .getProfileList(mQuery);
        // getCount runs without a null check, so a null cursor throws here and the job goes to
        // onCancel without posting success.
        Log.i(LOG_TAG, "USERS cursor count: " + dataCursor.getCount());
        EventBus.getDefault().postSticky(new Events.GetUsersCursorEvent(dataCursor, mQuery, true));
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().postSticky(new Events.GetUsersCursorEvent(null, mQuery, false));
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Nothing is retried, so any exception leads straight to onCancel.
        return false;
    }
}
