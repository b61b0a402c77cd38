/*
 * Background database job that saves a list of profiles and then republishes the full profile
 * cursor. onRun writes through getDatabaseConnection(false) and may post SaveProfileEvent. It then
 * reads through getDatabaseConnection(true) and posts a GetUsersCursorEvent with a null query, so
 * subscribers to the user list refresh after each save.
 */
package com.cynovel.videapp.tool.job.db;

import android.database.Cursor;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.List;

public class SaveProfileListJob extends Job {

    private List<? extends Profile> mProfiles;
    private DatabaseManager mDatabaseManager;
    /**
     * When true, SaveProfileEvent reports success or cancellation, while the cursor event is
     * posted on every successful run. A null value throws when unboxed in onRun and onCancel.
     */
    Boolean mSendEvent;

    public SaveProfileListJob(List<? extends Profile> profiles, Boolean sendEvent) {
        super(new Params(Priority.UX).setGroupId(Constants.JOBQUEUE_ACTION_WITH_DB));
        mProfiles = profiles;
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
        mSendEvent = sendEvent;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        mDatabaseManager.getDatabaseConnection(false).getDbHandler().insertOrUpdateProfileList(mProfiles);
        if (mSendEvent) {
            EventBus.getDefault().postSticky(new Events.SaveProfileEvent(true));
        }
        Cursor dataCursor = mDatabaseManager.getDatabaseConnection(true).getDbHandler()
                .getProfileList(null);
        EventBus.getDefault().postSticky(new Events.GetUsersCursorEvent(dataCursor, null, true));
        // A single close follows both getDatabaseConnection calls.
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected void onCancel() {
        if (mSendEvent) {
            EventBus.getDefault().postSticky(new Events.SaveProfileEvent(false));
        }
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
