/*
 * Network job that sends the phone number and confirmation code for a new registration without
 * authorization. It stores the returned user id, phone and access token in preferences, and then
 * posts a non-sticky ConfirmRegisterNewUserEvent with the user. Unlike the other network jobs, it
 * runs in the network group. Failures are retried as shouldReRunOnThrowable decides, up to the
 * retry limit. After that, onCancel posts the event with a null user and a false flag.
 */
package com.cynovel.videapp.tool.job.network;

import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.CurrentUser;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.PreferenceHelper;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;

public class ConfirmRegisterNewUserJob extends Job {

    private final String LOG_TAG = ConfirmRegisterNewUserJob.class.getSimpleName();
    private String mPhone;
    private String mCode;

    private RestClient mRestClient;

    public ConfirmRegisterNewUserJob(String phone, String code) {
        super(new Params(Priority.PREFETCH).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mPhone = phone;
        mCode = code;
        mRestClient = ConnectionManager.getInstance().getNonAuthRestClient();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        CurrentUser response = mRestClient.confirmRegisterUserRequest(mPhone, mCode);
        // toString runs without a null check, so a null response throws a non-Retrofit exception,
        // which is retried.
        Log.i(ConfirmRegisterNewUserJob.class.getSimpleName(), response.toString());

        PreferenceHelper prefsHelper = VideApplication.getInstance().getPreferenceHelper();
        prefsHelper.storeUsedId(response.getUser().getUserId());
        prefsHelper.storeUserPhone(response.getUser().getPhone());
        // All three values are stored before the event is posted.
        prefsHelper.storeToken(response.getAccessToken());
        Log.i(LOG_TAG, "Received currentUser: id = " + response.getUser().getUserId());
        EventBus.getDefault().post(new Events.ConfirmRegisterNewUserEvent(response.getUser(), true));
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().post(new Events.ConfirmRegisterNewUserEvent(null, false));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        if (throwable instanceof RetrofitError){
            RetrofitError error = (RetrofitError) throwable;
            // Network errors have no response and are retried.
            if (error.getResponse() == null) return true;
            Log.i(LOG_TAG,"Erorr code and message: " + error.getResponse().getStatus() + " | " + error.getMessage());
            // Any 4xx status, such as 404, fails at once, while 5xx and other statuses fall
            // through and are retried.
            if(error.getResponse().getStatus()>=400 && error.getResponse().getStatus()<=499){
                return false;
            }
        }
        // Throwables that are not RetrofitErrors also reach this line and are retried.
        return true;
    }

    @Override
    protected int getRetryLimit() {
        return Constants.RETRY_LIMIT;
    }
}
