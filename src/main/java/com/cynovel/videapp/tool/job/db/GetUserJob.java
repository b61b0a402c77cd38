/*
 * Background database job that loads one user by id and posts it as a sticky GetUserEvent, then
 * closes the database connection. A cancelled or failed run instead posts a null user with a false
 * flag.
 */
package com.cynovel.videapp.tool.job.db;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class GetUserJob extends Job {

    private DatabaseManager mDatabaseManager;
    private long mUserId;

    public GetUserJob(long userId) {
        super(new Params(Priority.UX).setGroupId(Constants.JOBQUEUE_ACTION_WITH_DB));
        mUserId = userId;
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        User user = mDatabaseManager.getDatabaseConnection().getDbHandler().getUser(mUserId);
        // The flag is true whenever getUser returns without throwing, whatever user it returned,
        // so subscribers should check the user as well.
        EventBus.getDefault().postSticky(new Events.GetUserEvent(user, true));
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().postSticky(new Events.GetUserEvent(null, false));
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
