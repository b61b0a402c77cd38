/*
 * Database-only job that reads the first news item from the local store and posts it as a sticky
 * GetNewsEvent. The connection is dropped before posting, because the event needs only the loaded
 * News object. On cancel nothing is posted; the job only drops the thread's connection.
 */
package com.cynovel.videapp.tool.job.db;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class GetNewsJob extends Job {

    private DatabaseManager mDatabaseManager;

    public GetNewsJob(){
        super(new Params(Priority.UX).
                setGroupId(Constants.JOBQUEUE_ACTION_WITH_DB));

        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // An exception here skips both the close and the post, and because re-runs are disabled
        // the job goes to onCancel.
        News news = mDatabaseManager
                .getDatabaseConnection()
                .getDbHandler()
                .getFirstNews();
        mDatabaseManager.closeDatabaseConnection();

        EventBus.getDefault().postSticky(
                new Events.GetNewsEvent(news, true));
    }

    @Override
    protected void onCancel() {
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
