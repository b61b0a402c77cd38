/*
 * Sends a contact's id, phone, first and last name and contact book id to the server as an edit,
 * then publishes the server's version of the contact as a sticky EditContact event marked
 * successful. It waits for network, runs in the shared network group at SYNC priority and is not
 * retried.
 */
package com.cynovel.videapp.tool.job.network;

import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class EditContactJob extends Job {

    private final static String LOG_TAG = EditContactJob.class.getSimpleName();
    private Contact mProfile;
    private final RestClient mRestClient;

    public EditContactJob(Contact profile) {
        super(new Params(Priority.SYNC).requireNetwork()
                .setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mProfile = profile;
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        Contact editedContact = mRestClient.editContact(mProfile.getContactId(), mProfile.getPhone(),
                mProfile.getFirstName(), mProfile.getLastName(), mProfile.getContactBookId());
        // A sticky post keeps this event, so a screen that registers later still receives it; a
        // failed request posts nothing, since onCancel is empty.
        EventBus.getDefault().postSticky(new Events.EditContact(editedContact, true));
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
