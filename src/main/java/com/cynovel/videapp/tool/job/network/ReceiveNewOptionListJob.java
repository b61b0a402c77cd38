/*
 * Downloads the list of new options from the server and publishes it as a sticky GetNewOptionEvent
 * marked successful. If the request fails, shouldReRunOnThrowable returns false, so the job is
 * cancelled at once, and onCancel posts the same event type with a null list and a false flag,
 * letting subscribers tell the two outcomes apart.
 */
package com.cynovel.videapp.tool.job.network;

import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ReceiveNewOptionListJob extends Job {
    public static final String LOG_TAG = "ReceiveNewOptionListJob";
    private RestClient mRestClient;

    public ReceiveNewOptionListJob() {
        super(new Params(Priority.PREFETCH).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));

        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
    }

    @Override
    public void onAdded() {
        mRestClient = new RestClient();
    }

    @Override
    public void onRun() throws Throwable {
        List<Option> downloadedOptionList = mRestClient.getNewOption();

        // Sticky, so a subscriber that registers after the job finishes still receives the list.
        EventBus.getDefault().postSticky(new Events.GetNewOptionEvent(downloadedOptionList, true));
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().postSticky(new Events.GetNewOptionEvent(null, false));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    @Override
    protected int getRetryLimit() {
        return Constants.RETRY_LIMIT;
    }
}
