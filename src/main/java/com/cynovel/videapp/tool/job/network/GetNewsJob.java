/*
 * Fetches news newer than the last stored news time, saves them locally in reversed order, and
 * then calls ConnectionManager.getFirstNews. A 404 from the server is logged as no news and does
 * not prevent that final call. Any other RetrofitError ends the job without retry, and onCancel
 * then posts a sticky failed GetNewsEvent.
 */
package com.cynovel.videapp.tool.job.network;

import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;

public class GetNewsJob extends Job {
    public static final String LOG_TAG = GetNewsJob.class.getSimpleName();
    private RestClient mRestClient;

    public GetNewsJob() {
        // MIN is the lowest priority among these network jobs.
        super(new Params(Priority.MIN).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        try {
            long lastNewsTime = VideApplication.getInstance().getPreferenceHelper().restoreLastNewsTime();
            List<News> objectDownloadedList = mRestClient.getNews(lastNewsTime);

            if (objectDownloadedList.size() > 0) {
                // The list is reversed before saving, so saveNews receives the items in the
                // opposite of the server's order; an empty list skips the save entirely.
                Collections.reverse(objectDownloadedList);
                DbManager.getInstance().saveNews(objectDownloadedList);
            }
        } catch (RetrofitError e) {
            if (e.getResponse() != null && e.getResponse().getStatus() == 404) {
                Log.i(LOG_TAG, "News not found on server!");
            } else {
                throw e;
            }
        }
        // Reached after a successful download and after a 404, but not after other errors, which
        // leave the method before this line.
        ConnectionManager.getInstance().getFirstNews();
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().postSticky(new Events.GetNewsEvent(null, false));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
