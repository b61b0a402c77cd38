/*
 * Background database job that marks one news item as read and records its date as the last news
 * time in preferences. onRun reads the item first and stores its date, or -1 when the item is
 * absent. It then calls readNews and closes the connection, and it posts no event.
 */
package com.cynovel.videapp.tool.job.db;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

public class ReadNewsJob extends Job {

    private DatabaseManager mDatabaseManager;
    private Integer mNewsId;

    public ReadNewsJob(Integer newsId) {
        super(new Params(Priority.UX).setGroupId(Constants.JOBQUEUE_ACTION_WITH_DB));
        mNewsId = newsId;
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        News mNews = mDatabaseManager.getDatabaseConnection().getDbHandler().getNews(mNewsId);
        long lastNewsTime = -1;
        if (mNews != null) {
            // intValue narrows the date, so only values within int range are stored unchanged.
            lastNewsTime = mNews.getDate().intValue();
        }
        VideApplication.getInstance().getPreferenceHelper().storeLastNewsTime(lastNewsTime);
        // getDatabaseConnection is called again for the update, but the connection is closed once,
        // after both steps.
        mDatabaseManager.getDatabaseConnection().getDbHandler().readNews(mNewsId);
        mDatabaseManager.closeDatabaseConnection();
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
