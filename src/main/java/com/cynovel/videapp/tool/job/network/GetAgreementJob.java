/*
 * Downloads the agreement text with the unauthenticated REST client and hands it to an
 * AgreementFragment callback on the main thread. The request itself runs on the queue's worker
 * thread; the response body is then read line by line inside a runnable posted to the main looper.
 * Failure is not retried, and onCancel delivers null instead, so a set callback hears back either
 * way. The job sits in the register group rather than the general network group.
 */
package com.cynovel.videapp.tool.job.network;

import android.os.Handler;
import android.os.Looper;

import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.cynovel.videapp.ui.fragment.AgreementFragment;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetAgreementJob extends Job {

    public static final String LOG_TAG = GetAgreementJob.class.getSimpleName();
    private AgreementFragment.AgreementCallback mCallback;
    private RestClient mRestClient;

    public GetAgreementJob(AgreementFragment.AgreementCallback agreementCallback) {
        super(new Params(Priority.PREFETCH).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_REGISTER));
        mCallback = agreementCallback;
        mRestClient = ConnectionManager.getInstance().getNonAuthRestClient();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        try {
            final Response result = mRestClient.getAgreement();
            Handler customHandler = new Handler(Looper.getMainLooper());
            // The callback is touched only from the main thread, in this path and in onCancel
            // alike.
            customHandler.post(new Runnable() {
                @Override
                public void run() {
                    // With no callback the body is never read.
                    if (mCallback != null) {
                        BufferedReader reader = null;
                        StringBuilder out = new StringBuilder();
                        try {
                            reader = new BufferedReader(new InputStreamReader(result.getBody()
                                    .in()));
                            String line;
                            // readLine strips line terminators and nothing is added back, so a
                            // body of "a\nb" reaches the callback as "ab".
                            while ((line = reader.readLine()) != null) {
                                out.append(line);
                            }
                        } catch (IOException e) {
                            // An IOException mid-read is only printed; the callback still receives
                            // whatever text was collected, possibly an empty string.
                            e.printStackTrace();
                        }

                        String responseString = out.toString();
                        mCallback.getAgreement(responseString);
                    }
                }
            });
        } catch (RetrofitError e) {
            throw e;
        }
    }

    /**
     * A failed request passes null to the callback, on the main thread.
     */
    @Override
    protected void onCancel() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) mCallback.getAgreement(null);
            }
        });
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
