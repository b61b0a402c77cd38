/*
 * Makes sure the device has a Google Cloud Messaging registration id and reports the outcome as a
 * sticky GcmEvent. The id stored in preferences is read when the job is built; if it is empty,
 * onRun registers with GCM and stores the new id, otherwise it just reports the stored one. The
 * event's success flag reflects whether an id exists after that step. The job runs in the register
 * group and is not retried.
 */
package com.cynovel.videapp.tool.job.network;

import android.content.Context;
import android.text.TextUtils;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class RegisterGcmJob extends Job {

    private Context mContext;
    GoogleCloudMessaging mGcm;
    String mRegId;

    public RegisterGcmJob() {
        super(new Params(Priority.PREFETCH).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_REGISTER));
        mContext = VideApplication.getInstance().getApplicationContext();
        mGcm = GoogleCloudMessaging.getInstance(mContext);
        mRegId = VideApplication.getInstance().getPreferenceHelper().getRegistrationId();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        String msg = "";
        if (TextUtils.isEmpty(mRegId)) {
            msg = registerId();
        } else {
            msg = "Device registered, registration ID=" + mRegId;
        }
        // A failed registration leaves the id empty: the event carries false and the error text.
        EventBus.getDefault().postSticky(new Events.GcmEvent(msg, !TextUtils.isEmpty(mRegId)));
    }

    /**
     * Returns a message rather than throwing: an IOException from register becomes error text and
     * leaves mRegId as it was, so onRun reports failure.
     */
    private String registerId() {
        String msg;
        try {
            if (mGcm == null) {
                mGcm = GoogleCloudMessaging.getInstance(mContext);
            }
            mRegId = mGcm.register("YOUR_GCM_SENDER_ID");
            msg = "Device registered, registration ID=" + mRegId;
            // Stored only after register succeeds, so a job built later reads this id and skips
            // registration.
            VideApplication.getInstance().getPreferenceHelper().storeRegistrationId(mRegId);
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }
        return msg;
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().postSticky(new Events.GcmEvent(null, false));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
