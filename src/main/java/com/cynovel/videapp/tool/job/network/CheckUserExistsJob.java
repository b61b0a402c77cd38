/*
 * Network job that asks the server, without authorization, whether a phone number is registered.
 * It reports through non-sticky CheckUserExistsEvent posts. A response carrying one of two known
 * status codes posts a positive event with that code. A 404 that arrives as a RetrofitError is
 * caught in shouldReRunOnThrowable and posts a negative event. Any other outcome posts nothing,
 * because onCancel is empty.
 */
package com.cynovel.videapp.tool.job.network;

import android.util.Log;

import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CheckUserExistsJob extends Job {

    public static final String LOG_TAG = CheckUserExistsJob.class.getSimpleName();
    private String mPhone;
    private RestClient mRestClient;

    public CheckUserExistsJob(String phone) {
        super(new Params(Priority.PREFETCH).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_REGISTER));
        mPhone = phone;
        mRestClient = ConnectionManager.getInstance().getNonAuthRestClient();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Response isRegistered;
        isRegistered = mRestClient.isUserExist(mPhone);
        // Statuses other than the two known codes are logged and otherwise ignored.
        if (isRegistered != null){
            Log.i(LOG_TAG, "status code: " + isRegistered.getStatus());
            int statusCode = isRegistered.getStatus();
            if (statusCode == Constants.ANOTHER_DEVICE_ALREADY_ACTIVATED){
                // post rather than postSticky, so only subscribers registered at this moment
                // receive the result.
                EventBus.getDefault().post(new Events.CheckUserExistsEvent(mPhone, true, Constants.ANOTHER_DEVICE_ALREADY_ACTIVATED));
            } else if (statusCode == Constants.USER_ALREADY_ACTIVATED){
                EventBus.getDefault().post(new Events.CheckUserExistsEvent(mPhone, true, Constants.USER_ALREADY_ACTIVATED));
            }
        }
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        if (throwable instanceof RetrofitError){
            RetrofitError error = (RetrofitError) throwable;
            // The 404 is reported from this hook because the job is dropped right after it. Other
            // errors end the job with no event.
            if (error.getResponse() != null && error.getResponse().getStatus() == 404){
                EventBus.getDefault().post(new Events.CheckUserExistsEvent(mPhone, false));
            }
        }
        return false;
    }
}
