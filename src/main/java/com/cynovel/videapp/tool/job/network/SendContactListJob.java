/*
 * Uploads a given list of profiles as the current user's contacts and stores the server's reply
 * locally. On success it saves the returned hash in preferences and appends the stored user, with
 * options read from the database, to the returned profiles. It writes them all to the database,
 * then posts a sticky GetUsersCursorEvent holding a fresh profile cursor. An HTTP 304 is only
 * logged, and any other Retrofit failure posts a sticky SaveProfileEvent(false). Non-Retrofit
 * exceptions propagate and, with rerun refused, end the job without a retry.
 */
package com.cynovel.videapp.tool.job.network;

import android.database.Cursor;
import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.ContactList;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.RetrofitError;

public class SendContactListJob extends Job {
    private static final String LOG_TAG = SendContactListJob.class.getSimpleName();

    List<? extends Profile> mContactList;
    private RestClient mRestClient;

    public SendContactListJob(List<? extends Profile> contactList){
        // The job requires network and runs in the general network group, one at a time with the
        // other jobs of that group.
        super(new Params(Priority.UX).requireNetwork().setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mContactList = contactList;
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        long time = System.currentTimeMillis();
        Log.i("CONTACTS_SEND", "SEND CONTACTS PHONE BOOK START");

        try{
            ContactList sentContactList = mRestClient.setCurrentUserContacts(mContactList);

            // The hash is stored before any database work, so it is kept even if a later step
            // throws.
            VideApplication.getInstance().getPreferenceHelper().storeHashContacts(sentContactList.getHash());
            List<Profile> profiles = sentContactList.getProfiles();
            User user = VideApplication.getInstance().getPreferenceHelper().restoreUser();
            // Options are loaded into the restored user so it is written together with them in the
            // insert below.
            user.addOptions(VideApplication.getInstance().getDatabaseManager().getDatabaseConnection().getDbHandler().getUserOptionList(user));
            profiles.add(user);
            if(profiles.size()!=0) {
                VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(false).getDbHandler().insertOrUpdateProfile(profiles);

                Cursor usersCursor = VideApplication.getInstance().getDatabaseManager().getDatabaseConnection(true).getDbHandler().getProfileList(null);
                // The cursor is read from a connection opened in read mode (true) after the write
                // through the write-mode connection (false), so it reflects the insert just made.
                EventBus.getDefault().postSticky(new Events.GetUsersCursorEvent(usersCursor, null, true));
            }else {
                EventBus.getDefault().postSticky(new Events.SaveProfileEvent(false));
            }
            VideApplication.getInstance().getDatabaseManager().closeDatabaseConnection();

        } catch (RetrofitError error) {
            // A 304 leaves the local data and events untouched; every other response, and a
            // missing one, is reported as a failed save.
            if(error.getResponse()!=null && error.getResponse().getStatus()==304){
                Log.i(LOG_TAG, "Contacts not modified");
            } else {
                EventBus.getDefault().postSticky(new Events.SaveProfileEvent(false));
            }
        }
        // Elapsed time covers the upload and the database writes, in milliseconds, for the log.
        long time2 = System.currentTimeMillis() - time;
        Log.i("CONTACTS_SEND", "SEND CONTACTS PHONE BOOK FINISH => "+String.valueOf(time2)+"ms");
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
