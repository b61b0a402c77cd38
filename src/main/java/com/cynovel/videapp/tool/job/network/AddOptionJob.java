/*
 * Network job that creates an option with the given title and type on the server and posts the
 * result as a sticky AddOption event. On success, the first returned option is flagged isNew and
 * sent with a true flag. A 403 posts a local option holding only the title, with a false flag.
 * Other errors are rethrown, so the queue cancels the job and onCancel posts a null option with a
 * false flag.
 */
package com.cynovel.videapp.tool.job.network;

import android.util.Log;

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

import retrofit.RetrofitError;

public class AddOptionJob extends Job {

    public static final String LOG_TAG = AddOptionJob.class.getSimpleName();
    private String mTitle;
    private String mType;
    private RestClient mRestClient;

    public AddOptionJob(String title, String type) {
        super(new Params(Priority.PREFETCH).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_REGISTER));
        mTitle = title;
        mType = type;
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
            try {
                List<Option> opt = mRestClient.addOption(mTitle, mType);
                // An empty reply posts nothing, so subscribers waiting for AddOption get no event
                // from this run.
                if (opt.size() > 0) {
                    opt.get(0).isNew = true;
                    EventBus.getDefault().postSticky(new Events.AddOption(opt.get(0), true));
                }
            } catch (RetrofitError error) {
                if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
                    Option option = new Option();
                    // Only the title is set on this option, and its type stays unset.
                    option.setTitle(mTitle);
                    EventBus.getDefault().postSticky(new Events.AddOption(option, false));
                } else {
                    // Other statuses and network errors end the job, and onCancel posts the
                    // failed AddOption.
                    Log.i(LOG_TAG, "Error adding options: " + mTitle + " " + error.getMessage());
                    throw error;
                }
            }
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().postSticky(new Events.AddOption(null, false));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Returning false means a rethrown error is never retried and leads to onCancel.
        return false;
    }
}
