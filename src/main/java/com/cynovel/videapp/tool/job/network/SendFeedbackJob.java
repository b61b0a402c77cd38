/*
 * Sends a feedback message through the authorized client. The user's text is prefixed with the
 * device manufacturer and model, the Android release, and the sender's name and email. Failures
 * are not retried, and cancellation does nothing.
 */
package com.cynovel.videapp.tool.job.network;

import android.os.Build;

import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

public class SendFeedbackJob extends Job {
    public static final String LOG_TAG = SendFeedbackJob.class.getSimpleName();
    private RestClient mRestClient;
    private String mName, mEmail, mMessage;

    public SendFeedbackJob(String name, String email, String message){
        // Needs network and shares the general network group, so it runs one at a time with the
        // other jobs in that group.
        super(new Params(Priority.SYNC).requireNetwork().setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
        mName = name;
        mEmail = email;
        mMessage = message;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        String deviceName = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String deviceFullName = deviceName+" "+deviceModel;
        String AndroidVersion = Build.VERSION.RELEASE;
        // Each field sits on its own line after a label; a null name, email or message appears as
        // the text null, since string concatenation does not fail on null.
        String message = " Model:  " + deviceFullName + " \n Android ver:  " + AndroidVersion + " \n From: " + mName
                + " \n Email: " + mEmail + " \n Message:  " + mMessage;
        // The recipient address and subject are fixed; only the body varies.
        mRestClient.sendFeedback("feedback@support.example", "Vide feedback", message);
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
