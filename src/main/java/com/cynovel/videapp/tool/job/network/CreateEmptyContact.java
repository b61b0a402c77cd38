/*
 * Asks the server, through the authorized REST client, to create a contact for the given profile,
 * then announces the returned contact as a sticky AddContact event with a success flag of true.
 * The job waits for a network connection and is never retried.
 */
package com.cynovel.videapp.tool.job.network;

import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class CreateEmptyContact extends Job {

    private final static String LOG_TAG = CreateEmptyContact.class.getSimpleName();
    private Profile mProfile;
    private final RestClient mRestClient;

    public CreateEmptyContact(Profile profile) {
        // It shares the ACTION_NETWORK group, so it runs one at a time with the other
        // network jobs.
        super(new Params(Priority.UX).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mProfile = profile;
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Runs on the queue's worker thread. An exception here ends the job, and because onCancel
        // posts nothing, subscribers then receive no AddContact event at all.
        Contact addedContact = mRestClient.createEmptyContact(mProfile);
        EventBus.getDefault().postSticky(new Events.AddContact(addedContact, true));
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
