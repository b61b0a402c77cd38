/*
 * Uploads an avatar image. The bitmap is compressed to JPEG at quality 100, the bytes are
 * Base64-encoded, and the string is sent through the authorized client. The job waits for network,
 * runs one at a time in the network group and is not retried.
 */
package com.cynovel.videapp.tool.job.network;

import android.graphics.Bitmap;

import com.cynovel.videapp.rest.RestClient;
import android.util.Base64;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.ByteArrayOutputStream;

public class SetAvatarJob extends Job {
    public static final String LOG_TAG = SetAvatarJob.class.getSimpleName();
    private RestClient mRestClient;
    private Bitmap mAvatar;

    public SetAvatarJob(Bitmap avatar){
        super(new Params(Priority.SYNC).requireNetwork().setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
        mAvatar = avatar;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Bitmap bm = mAvatar;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole image is held in memory as JPEG bytes and then as Base64 text before sending.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        // Flag 0 is Base64.DEFAULT, which inserts line breaks into long output.
        mRestClient.setAvatar(Base64.encodeToString(b, 0));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
