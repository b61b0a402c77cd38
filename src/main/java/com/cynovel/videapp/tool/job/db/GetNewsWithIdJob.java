/*
 * Loads one news item by id, reading the local database first and asking the REST client without
 * authorization when the item is missing. A fetched item is saved through saveNews, so the next
 * request for that id is served locally. The result is posted as a sticky NewsLoadEvent. Although
 * it calls the network, the job does not require network and runs in the database job group.
 */
package com.cynovel.videapp.tool.job.db;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class GetNewsWithIdJob extends Job {

    private RestClient mRestClient;
    private DatabaseManager mDatabaseManager;

    int mNewsId;

    public GetNewsWithIdJob(int id){
        super(new Params(Priority.UX).
                setGroupId(Constants.JOBQUEUE_ACTION_WITH_DB));

        mNewsId = id;
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
        mRestClient = ConnectionManager.getInstance().getNonAuthRestClient();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        News news = mDatabaseManager
                .getDatabaseConnection()
                .getDbHandler()
                .getNews(mNewsId);
        if (news == null) {
            news = mRestClient.getNews(mNewsId);
            // saveNews takes a list, so the single item is wrapped in one. A null returned from
            // getNews is wrapped as it is.
            List<News> _news = new ArrayList<>();
            _news.add(news);
            mDatabaseManager.getDatabaseConnection().getDbHandler().saveNews(_news);
        }

        mDatabaseManager.closeDatabaseConnection();

        EventBus.getDefault().postSticky(new Events.NewsLoadEvent(news, true));
    }

    @Override
    protected void onCancel() {
        // No failure event is posted on cancel, so NewsLoadEvent subscribers receive nothing.
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
