/*
 * Background database job that reads the current user's option list, posts it as a sticky
 * GetUsersOptionListEvent, and then closes the connection. A null list is still posted with a true
 * flag. A false flag comes only from onCancel, which runs when the query throws.
 */
package com.cynovel.videapp.tool.job.db;

import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.cynovel.videapp.tool.job.network.SendPhoneContactListJob;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.List;

public class GetUsersOptionListJob extends Job {

    /**
     * The tag is taken from SendPhoneContactListJob, so these log lines appear under that class's
     * name.
     */
    private static final String LOG_TAG = SendPhoneContactListJob.class.getSimpleName();
    private DatabaseManager mDatabaseManager;

    public GetUsersOptionListJob() {
        super(new Params(Priority.UX).setGroupId
                (Constants.JOBQUEUE_ACTION_WITH_DB));
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        List<Option> optionList = mDatabaseManager.getDatabaseConnection().getDbHandler().getUsersOptionList();
        // The size is logged only when the list exists, so a null result does not throw before the
        // event is posted.
        if (optionList != null) {
            Log.i(LOG_TAG, "Friend options count: " + optionList.size());
        }
        EventBus.getDefault().postSticky(new Events.GetUsersOptionListEvent(optionList, true));
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().postSticky(new Events.GetUsersOptionListEvent(null, false));
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
