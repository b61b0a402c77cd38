/*
 * Requests a fresh SMS code for a phone number over the client without authorization, following
 * the same pattern as the registration job. A returned Sms becomes a sticky ResendSmsEvent with
 * its code, and an HTTP 409 becomes a sticky TooMuchAttemptsEvent. Other Retrofit failures are
 * rethrown, so the queue cancels the job and onCancel posts a failed ResendSmsEvent.
 */
package com.cynovel.videapp.tool.job.network;

import com.cynovel.videapp.model.Sms;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;

public class ResendSmsJob extends Job {
    public static final String LOG_TAG = ResendSmsJob.class.getSimpleName();

    private String mPhone;
    private RestClient mRestClient;

    public ResendSmsJob(String phone){
        // This job is in the same group as RegisterNewUserJob, so a resend never runs at the same
        // time as a registration request.
        super(new Params(Priority.PREFETCH).requireNetwork().setGroupId(Constants.JOBQUEUE_ACTION_REGISTER));
        mPhone = phone;
        mRestClient = ConnectionManager.getInstance().getNonAuthRestClient();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Sms sms = null;
        try{
            sms = mRestClient.resendSmsCode(mPhone);

            if (sms == null) {
                return;
            }
        } catch (RetrofitError error) {
            if (error.getResponse() != null && error.getResponse().getStatus() == 409){
                EventBus.getDefault().postSticky(new Events.TooMuchAttemptsEvent());
            } else{
                throw error;
            }
            // Reached only in the 409 case, since the other branch throws.
            return;
        }

        String code = sms.getCode();

        EventBus.getDefault().postSticky(new Events.ResendSmsEvent(code, true));

    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().postSticky(new Events.ResendSmsEvent(null, false));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
