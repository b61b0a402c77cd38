/*
 * Fetches a single news item by id with the unauthenticated client and stores it locally. A 404 is
 * logged and the job ends quietly; other failures cancel it without retry, and no event is posted
 * in any case.
 */
package com.cynovel.videapp.tool.job.network;

import android.util.Log;

import com.cynovel.videapp.model.News;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class GetNewsWithIdJob extends Job {
    public static final String LOG_TAG = GetNewsWithIdJob.class.getSimpleName();
    private RestClient mRestClient;
    int mNewsId;

    public GetNewsWithIdJob(int newsId) {
        super(new Params(Priority.PREFETCH).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mRestClient = ConnectionManager.getInstance().getNonAuthRestClient();
        mNewsId = newsId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        try {
            News news =
                    mRestClient.getNews(mNewsId);

            // The item is wrapped in a one-element list because saveNews takes a list, the same
            // call GetNewsJob uses for whole batches.
            List<News> newses = new ArrayList<>();
            newses.add(news);
            DbManager.getInstance().saveNews(newses);

        } catch (RetrofitError e) {
            // Only a 404 is swallowed; any other status, or an error with no response, is
            // rethrown.
            if (e.getResponse() != null && e.getResponse().getStatus() == 404) {
                Log.i(LOG_TAG, "News not found on server!");
            } else {
                throw e;
            }
        }
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
