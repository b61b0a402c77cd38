/*
 * Syncs one option type of a profile with the server from a list of selected options. onRun
 * indexes the selection by option id and sends each option flagged isNew through setProfileOption.
 * It then deletes every option of the same type that the profile holds but the selection lacks.
 * The resulting profile is optionally saved to the database and, if it is a Contact, posted as a
 * sticky AddContact event. Failures other than 4xx responses are retried up to the retry limit.
 */
package com.cynovel.videapp.tool.job.network;

import android.util.Log;

import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

public class SendProfileOptionListJob extends Job {
    private static final String LOG_TAG = SendProfileOptionListJob.class.getSimpleName();
    private Profile mProfile;
    private List<Option> mSelectedOptionList;
    private String mOptionType;
    private RestClient mRestClient;
    private Boolean mSendEvent;
    /**
     * mSendEvent is handed to saveProfileToDb, and mSaveToDB decides whether that save happens at
     * all.
     */
    private Boolean mSaveToDB;

    public SendProfileOptionListJob(Profile profile, List<Option> selectedOptionList, String optionType, Boolean sendEvent, Boolean saveToDB){
        super(new Params(Priority.SYNC).requireNetwork().setGroupId(Constants.JOBQUEUE_ACTION_NETWORK));
        mRestClient = ConnectionManager.getInstance().getRestClientWithAutorization();
        mProfile = profile;
        mSelectedOptionList = selectedOptionList;
        mOptionType = optionType;
        mSendEvent = sendEvent;
        mSaveToDB = saveToDB;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Profile updatedProfile = null;
        // The map is keyed by option id, so a duplicate id in the selection keeps the last entry;
        // only options flagged isNew are sent.
        HashMap<Long, Option> optionSort = new HashMap<Long, Option>();
        HashMap<Long, Option> removeOptions = new HashMap<>();
        List<Option> optionNew = new ArrayList<>();
        for(Option opt : mSelectedOptionList){
            optionSort.put(opt.getOptionId(), opt);
            if(opt.isNew) optionNew.add(opt);
        }
        if(mProfile.getOptions()!=null) {
            for (Option opt : mProfile.getOptions()) {
                // Only options of this job's type are removal candidates. For example, if the
                // profile holds ids 1 and 2 of this type and the selection holds 2 and a new 3,
                // then 3 is sent and 1 is deleted, while options of other types are left alone.
                if ((optionSort.get(opt.getOptionId()) == null) && mOptionType.equals(opt.getType())) {
                    removeOptions.put(opt.getOptionId(), opt);
                }
            }
        }
        long current_time = System.currentTimeMillis();
        for(Option opt : optionNew){
            try{
                Log.i(LOG_TAG, "Updating profile: " + mProfile);
                // Each call returns the whole updated profile; only the last one is kept, with the
                // local contact book id copied onto it.
                updatedProfile = mRestClient.setProfileOption(mProfile, opt);
                updatedProfile.setContactBookId(mProfile.getContactBookId());
                Log.i(LOG_TAG, "Option: " + opt.getTitle() + " sent to server");
                Log.i(LOG_TAG, "Updated User: " + updatedProfile.toString());
            } catch (RetrofitError error){
                // A 304 means the option is already assigned and is skipped; anything else aborts
                // the run, and options sent earlier in the loop stay sent.
                if(error.getResponse()!=null && error.getResponse().getStatus()==304){
                    Log.i(LOG_TAG, "Option: " + opt.getTitle() + " already assigned!");
                } else {
                    throw error;
                }
            }
        }
        Log.i("TIME_SEC", String.valueOf(System.currentTimeMillis() - current_time));
        current_time = System.currentTimeMillis();
        for(Option opt : removeOptions.values()){
            // Each delete returns the profile, which replaces mProfile, so the next delete and the
            // final result start from the server's latest copy.
            mProfile = mRestClient.deleteProfileOption(mProfile, opt);
        }
        // After any deletion mProfile is the result; otherwise the last profile from
        // setProfileOption is used, falling back to mProfile when nothing was sent.
        if(updatedProfile==null || !removeOptions.isEmpty()) updatedProfile = mProfile;
        Log.i("TIME_SEC 2", String.valueOf(System.currentTimeMillis() - current_time));
        if(updatedProfile!=null){
            if (mSaveToDB) DbManager.getInstance().saveProfileToDb(updatedProfile,mSendEvent);
            if (updatedProfile instanceof Contact) {
                EventBus.getDefault().postSticky(new Events.AddContact((Contact) updatedProfile,false));
            }
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A RetrofitError with no response, or with a status outside 400 to 499, is rerun, as is
        // any non-Retrofit throwable.
        if (throwable instanceof RetrofitError) {
            RetrofitError error = (RetrofitError) throwable;
            // client errors (4xx) are not retried
            return !(error.getResponse() != null && error.getResponse().getStatus() >= 400 && error.getResponse().getStatus() <= 499);
        }
        return true;
    }

    @Override
    protected int getRetryLimit() {
        // Bounds how many reruns shouldReRunOnThrowable can trigger.
        return Constants.RETRY_LIMIT;
    }
}
