/*
 * Loads the signed-in user's profile in two stages: onAdded reads the cached user from the local
 * database and reports it through onPre, then onRun fetches the current profile from the server,
 * reports it through onPost, and writes it to the database when it differs. Both callbacks run on
 * the main thread and receive the user's options passed through Option.splitOption. The user read
 * in onAdded is kept in a field for onRun's comparison, which relies on the queue calling onAdded
 * before onRun.
 */
package com.cynovel.videapp.tool.job.network;

import android.os.Handler;
import android.os.Looper;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.db.VideDatabaseConnection;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.HashMap;
import java.util.List;

public class GetCurrentProfileJob extends Job {

    private RestClient mRestClient;
    private VideDatabaseConnection.DatabaseHandler mDbHandler;
    private GetCurrentProfileCallBack mCallBack;
    long mCurrentId;
    User mCurentUser;

    public interface GetCurrentProfileCallBack {
        void onPre(User user, HashMap<String, List<Option>> optionList);

        void onPost(User user, HashMap<String, List<Option>> optionList);
    }

    public GetCurrentProfileJob(GetCurrentProfileCallBack callBack) {
        super(new Params(Priority.UX).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        // The user id is read from preferences when the job is built, so which cached row onAdded
        // loads is fixed at that moment.
        mCurrentId = VideApplication.getInstance().getPreferenceHelper().restoreUserId();
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
        mDbHandler = VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler();
        mCallBack = callBack;

    }

    @Override
    public void onAdded() {
        mCurentUser = mDbHandler.getUser(mCurrentId);
        Handler customHandler = new Handler(Looper.getMainLooper());
        customHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onPre(mCurentUser, Option.splitOption(mCurentUser.getOptions()));
                }
            }
        });

    }

    @Override
    public void onRun() throws Throwable {
        final User user = mRestClient.getCurrentProfile();

        Handler customHandler = new Handler(Looper.getMainLooper());
        customHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onPost(user, Option.splitOption(user.getOptions()));
                }
            }
        });

        // The database is written only when the server's user is not equal, by User.equals, to the
        // cached one read in onAdded.
        if (!mCurentUser.equals(user)){
            mDbHandler.insertOrUpdate(user);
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
