/*
 * Removes one option from a profile on the server and stores the profile the server returns in the
 * local database. A null option, or one whose id equals 0, is skipped without any request. A 404
 * reply is logged and treated as done. Any other RetrofitError propagates and makes the queue
 * rerun the job, up to Constants.RETRY_LIMIT attempts.
 */
package com.cynovel.videapp.tool.job.network;

import android.util.Log;

import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import retrofit.RetrofitError;

public class DeleteProfileOptionJob extends Job {
    public static final String LOG_TAG = DeleteProfileOptionJob.class.getSimpleName();
    private Profile mProfile;
    private Option mOption;
    private RestClient mRestClient;

    public DeleteProfileOptionJob(Profile profile, Option option) {
        super(new Params(Priority.PREFETCH).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mProfile = profile;
        mOption = option;
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (mOption != null && !mOption.getOptionId().equals(0L)) {
            Profile updatedProfile = null;
            try {
                updatedProfile = mRestClient.deleteProfileOption(mProfile, mOption);
            } catch (RetrofitError e) {
                // A 404 leaves updatedProfile null, so the job completes without touching the
                // database; only other failures are rethrown into the retry path.
                if (e.getResponse() != null && e.getResponse().getStatus() == 404) {
                    Log.i(LOG_TAG, "Option: " + mOption.getTitle() + " not assigned to "
                                    + mProfile.toString()
                    );
                } else {
                    throw e;
                }
            }
            if (updatedProfile != null)
                DbManager.getInstance().saveProfileToDb(updatedProfile, true);
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Only Retrofit failures are retried; any other throwable cancels the job at once.
        return throwable instanceof RetrofitError;
    }

    @Override
    protected int getRetryLimit() {
        return Constants.RETRY_LIMIT;
    }
}
