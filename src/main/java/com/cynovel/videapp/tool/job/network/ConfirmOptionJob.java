/*
 * Network job that confirms or declines one skill option of the current user and saves the
 * returned user to the local database. Only a non-null option of type SKILL with a nonzero id is
 * sent, and any other option ends the run without a request. On a 404, the current profile is
 * fetched and saved again, and the number of options sent by other users is stored in preferences.
 * Other RetrofitErrors are retried up to the configured limit. When retries run out, or another
 * error occurs, onCancel posts a failed SaveProfileEvent.
 */
package com.cynovel.videapp.tool.job.network;

import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;

/**
 * Job to confirm or decline a skill option of the current user.
 */
public class ConfirmOptionJob extends Job {

    public static final String LOG_TAG = ConfirmOptionJob.class.getSimpleName();
    private Option mOption;
    private RestClient mRestClient;
    private boolean mIsConfirm;

    public ConfirmOptionJob(Option option, boolean isConfirm) {
        super(new Params(Priority.PREFETCH).requireNetwork().setGroupId(Constants.JOBQUEUE_ACTION_REGISTER));
        mOption = option;
        mIsConfirm = isConfirm;
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // A null type throws here, and an id equal to a boxed Long zero is skipped.
        if(mOption != null && mOption.getType().equals("SKILL") &&
                            !mOption.getOptionId().equals(0L)) {
            try {
            User response = mRestClient.confirmOption(mOption.getOptionId(), mIsConfirm);
            // A successful run posts no event, and only the saved user reflects the change.
            DbManager.getInstance().saveUserToDb(response, true);
            } catch (RetrofitError error) {
                if (error.getResponse() != null && error.getResponse().getStatus() == 404) {
                    // reload the profile and recount the options sent by other users
                    User response = mRestClient.getRestApiService().getCurrentProfile();
                    DbManager.getInstance().saveUserToDb(response, true);
                    EventBus.getDefault().postSticky(new Events.SaveProfileEvent(false));
                    int options = 0;
                    // Options without a sender are skipped, and so are ones the user sent; for
                    // user 7 with senders 7, 9 and null, the count is 1.
                    for (Option option : response.getOptions()) {
                        if (option.getSenderId() != null) {
                            if (!option.getSenderId().equals(response.getUserId())) {
                                options++;
                            }
                        }
                    }
                    // The stored count replaces any earlier value rather than adding to it.
                    VideApplication.getInstance().getPreferenceHelper().storeNewOption(options);
                    EventBus.getDefault().postSticky(new Events.GetCountNewOption(true));
                    Log.i(LOG_TAG, "Contacts not modified");
                } else {
                    throw error;
                }
            }
        }
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().postSticky(new Events.SaveProfileEvent(false));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Non-404 errors from confirmOption and errors from the profile reload are retried.
        return throwable instanceof RetrofitError;
    }

    @Override
    protected int getRetryLimit() {
        return Constants.RETRY_LIMIT;
    }
}
