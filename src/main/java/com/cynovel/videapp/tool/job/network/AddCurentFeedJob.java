/*
 * Network job that creates an option on the server, makes it the current user's option, and stores
 * the updated user in preferences. The user is restored from preferences, addOption is called, and
 * the first returned option is passed to setCurrentUserOption. A 403 leads to a second
 * setCurrentUserOption call with a local option holding only the title and type. Alongside that
 * call, an AddOption failure event is posted. The job needs a network connection and runs in the
 * register group.
 */
package com.cynovel.videapp.tool.job.network;

import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.User;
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

public class AddCurentFeedJob extends Job {

    public static final String LOG_TAG = AddCurentFeedJob.class.getSimpleName();
    private String mTitle;
    private String mType;
    private RestClient mRestClient;

    public AddCurentFeedJob(String title, String type) {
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
        User temp = VideApplication.getInstance().getPreferenceHelper().restoreUser();
        User updatedProfile = null;
        List<Option> opt;
            try {
                opt = mRestClient.addOption(mTitle, mType);
                // An empty reply ends the job with no event posted and nothing stored.
                if (opt.size() <= 0) return;
                updatedProfile = mRestClient.setCurrentUserOption(temp, opt.get(0));
            } catch (RetrofitError error) {
                // Both calls share this try, so the 403 may come from setCurrentUserOption itself,
                // which is then called a second time.
                if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
                    Option option = new Option();
                    option.setTitle(mTitle);
                    option.setType(mType);
                    // If this call throws, the error leaves onRun, nothing is retried, and
                    // onCancel posts only the AddOption failure.
                    updatedProfile = mRestClient.setCurrentUserOption(temp, option);
                    EventBus.getDefault().postSticky(new Events.AddOption(option, false));
                } else {
                    // Other statuses and network errors post AddCurrentFeed with false and store
                    // nothing.
                    Log.i(LOG_TAG, "Error adding options: " + mTitle + " " + error.getMessage());
                    EventBus.getDefault().postSticky(new Events.AddCurrentFeed(null, false));
                    return;
                }
            }
        // Reached after success and after 403.
        EventBus.getDefault().postSticky(new Events.AddCurrentFeed(updatedProfile, true));
        VideApplication.getInstance().getPreferenceHelper().storeUser(updatedProfile);
    }

    @Override
    protected void onCancel() {
        // Cancellation is reported through AddOption rather than AddCurrentFeed.
        EventBus.getDefault().postSticky(new Events.AddOption(null, false));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
