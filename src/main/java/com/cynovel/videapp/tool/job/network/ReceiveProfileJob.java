/*
 * Refreshes another person's profile from the server, saves it to the local database and posts it
 * as a sticky GetProfile event. When the profile is the signed-in user, matched by user id against
 * the id stored in preferences, the job returns without a request or an event. A null reply is
 * ignored; a thrown error cancels the job without retry, and onCancel posts a failed GetProfile
 * with a null profile.
 */
package com.cynovel.videapp.tool.job.network;

import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Profile;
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

public class ReceiveProfileJob extends Job {

    public static final String LOG_TAG = "ReceiveProfileJob";
    private RestClient mRestClient;
    private Profile mProfile;

    public ReceiveProfileJob(Profile profile) {
        super(new Params(Priority.PREFETCH).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
        mProfile = profile;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        long currentId = VideApplication.getInstance().getPreferenceHelper().restoreUserId();
        // Only a User can match the signed-in user; other Profile types always go to the server.
        if (mProfile instanceof User && ((User) mProfile).getUserId().longValue() == currentId)
            return;
        Profile profile = mRestClient.getProfile(mProfile);
        Log.i("Retrofit", "profile: " + profile);
        if (profile != null) {
            DbManager.getInstance().saveProfileToDb(profile, true);
            EventBus.getDefault().postSticky(new Events.GetProfile(profile, true));
        }
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().postSticky(new Events.GetProfile(null, false));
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
