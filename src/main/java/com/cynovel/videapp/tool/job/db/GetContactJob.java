/*
 * Loads one contact by id from the local store and posts it as a sticky GetContactEvent. It uses
 * the with-db group, so it runs in order with the other database jobs, and it does not need the
 * network. On cancel it posts the same event with a null contact and false. Both paths drop the
 * thread's connection from the manager.
 */
package com.cynovel.videapp.tool.job.db;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.db.VideDatabaseConnection;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class GetContactJob extends Job {

    private DatabaseManager mDatabaseManager;
    private long mContactId;

    public GetContactJob(long contactId){
        super(new Params(Priority.UX).
                setGroupId(Constants.JOBQUEUE_ACTION_WITH_DB));
        mContactId = contactId;
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        VideDatabaseConnection.DatabaseHandler databaseHandler = mDatabaseManager.getDatabaseConnection().getDbHandler();
        // The event is posted before the connection is dropped. An exception here skips both
        // steps, and because re-runs are disabled the job goes to onCancel instead.
        Contact contact = databaseHandler.getContact(mContactId);

        EventBus.getDefault().postSticky(
                new Events.GetContactEvent(contact, true));
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().postSticky(
                new Events.GetContactEvent(null, false));
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
