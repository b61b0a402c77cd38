/*
 * Background database job that writes a list of news items through the database handler and then
 * closes the connection. It posts no event, so a failure or cancel is neither retried nor reported
 * beyond closing the connection.
 */
package com.cynovel.videapp.tool.job.db;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.List;

public class SaveNewsJob extends Job {

    private DatabaseManager mDatabaseManager;
    private List<News> mNews;

    public SaveNewsJob(List<News> news) {
        super(new Params(Priority.UX).setGroupId(Constants.JOBQUEUE_ACTION_WITH_DB));
        mNews = news;
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        mDatabaseManager.getDatabaseConnection().getDbHandler().saveNews(mNews);
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected void onCancel() {
        // Closing here too keeps the connection from staying open after a cancelled or failed run.
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
