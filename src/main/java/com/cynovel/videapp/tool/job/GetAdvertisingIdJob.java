/*
 * Fetches the advertising id through Google Play services and stores it in preferences as the
 * device id when it differs from the stored one. It runs in the register group at UX priority and
 * is never re-run after a throw.
 */
package com.cynovel.videapp.tool.job;

import com.cynovel.videapp.app.VideApplication;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.IOException;

/**
 * Job reads google ad identifier and track limitation preference
 */
public class GetAdvertisingIdJob extends Job {

    public GetAdvertisingIdJob() {
        super(new Params(Priority.UX).setGroupId(Constants.JOBQUEUE_ACTION_REGISTER));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // I/O errors and missing Play services leave adInfo null, so the job ends quietly without
        // touching preferences. Other exceptions from the call still propagate.
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(VideApplication.getInstance().getApplicationContext());
        } catch (IOException | GooglePlayServicesNotAvailableException ignored) {
        }
        if (adInfo != null) {
            String id = adInfo.getId();
            // Comparing first avoids a write when the id is unchanged. A null id is never stored.
            if(id != null && !id.equals(VideApplication.getInstance().getPreferenceHelper().restoreDeviceId())) {
                VideApplication.getInstance().getPreferenceHelper().storeDeviceId(id);
            }
        }
        if (adInfo != null) {
            boolean isLAT = adInfo.isLimitAdTrackingEnabled();
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
