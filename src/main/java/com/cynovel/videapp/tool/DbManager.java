/*
 * Queues local data work as background jobs on the application's JobManager, so most methods
 * return at once after handing their arguments to a job. A single-profile save is wrapped in a
 * one-element list, so every save goes through SaveProfileListJob. Like ConnectionManager, this is
 * a singleton: getInstance returns null until initInstance has run.
 */
package com.cynovel.videapp.tool;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.job.db.GetContactJob;
import com.cynovel.videapp.tool.job.db.GetCurrentUserOptionTextJob;
import com.cynovel.videapp.tool.job.db.GetFeedJob;
import com.cynovel.videapp.tool.job.db.GetNewsWithIdJob;
import com.cynovel.videapp.tool.job.db.GetRelatedOptionDetailsJob;
import com.cynovel.videapp.tool.job.db.GetUserCursorJob;
import com.cynovel.videapp.tool.job.db.GetUserJob;
import com.cynovel.videapp.tool.job.db.GetUsersOptionListJob;
import com.cynovel.videapp.tool.job.db.ReadNewsJob;
import com.cynovel.videapp.tool.job.db.SaveNewsJob;
import com.cynovel.videapp.tool.job.db.SaveProfileListJob;
import com.cynovel.videapp.tool.job.network.SendPhoneContactListJob;
import com.path.android.jobqueue.JobManager;

import java.util.ArrayList;
import java.util.List;

public class DbManager {
    private static final String LOG_TAG = DbManager.class.getSimpleName();
    private static DbManager sInstance = null;
    /**
     * Read at construction, so the application must exist before initInstance is called.
     */
    private JobManager mJobManager = VideApplication.getInstance().getJobManager();

    public static synchronized DbManager getInstance() {
        return sInstance;
    }

    public static void initInstance() {
        if (sInstance == null) {
            sInstance = new DbManager();
        }
    }

    private DbManager() {
        sInstance = this;
    }

    /**
     * Chooses the path by runtime type; a Profile that is neither a User nor a Contact is not
     * saved, and no job is queued.
     */
    public void saveProfileToDb(Profile profile, Boolean sendEvent) {
        if (profile instanceof User) {
            saveUserToDb((User) profile, sendEvent);
        } else if (profile instanceof Contact) {
            saveContactToDb((Contact) profile, sendEvent);
        }
    }

    /**
     * The one-element list lets single and bulk saves share the same job.
     */
    public void saveUserToDb(User user, Boolean sendEvent) {
        List<User> userList = new ArrayList<>();
        userList.add(user);
        saveProfileListToDb(userList, sendEvent);
    }

    public void saveContactToDb(Contact contact, Boolean sendEvent) {
        List<Contact> contactList = new ArrayList<>();
        contactList.add(contact);
        saveProfileListToDb(contactList, sendEvent);
    }

    /**
     * The list and the sendEvent flag are handed to the job as given.
     */
    public void saveProfileListToDb(List<? extends Profile> profileList, Boolean sendEvent) {
        mJobManager.addJobInBackground(new SaveProfileListJob(profileList, sendEvent));
    }

    public void getUsersOptionList() {
        mJobManager.addJobInBackground(new GetUsersOptionListJob());
    }

    public void getUserCursor(String query) {
        mJobManager.addJobInBackground(new GetUserCursorJob(query));
    }

    /**
     * Queues SendPhoneContactListJob from the network job package rather than a database job.
     */
    public void getContactFromPhone() {
        mJobManager.addJobInBackground(new SendPhoneContactListJob());
    }

    public void getRelatedOptionDetails(Option option) {
        mJobManager.addJobInBackground(new GetRelatedOptionDetailsJob(option));
    }

    public void getUser(long userId) {
        mJobManager.addJobInBackground(new GetUserJob(userId));
    }

    public void getContact(long contactId) {
        mJobManager.addJobInBackground(new GetContactJob(contactId));
    }

    public void getCurrentUserOptionsText(final String optionName) {
        mJobManager.addJobInBackground(new GetCurrentUserOptionTextJob(optionName));
    }

    public void saveNews(List<News> news) {
        mJobManager.addJobInBackground(new SaveNewsJob(news));
    }

    public void readNews(Integer news_id) {
        mJobManager.addJobInBackground(new ReadNewsJob(news_id));

    }

    /**
     * intValue unboxes the id, so a null id throws a NullPointerException here before any job is
     * queued.
     */
    public void getNewsWithId(Integer news_id) {
        mJobManager.addJobInBackground(new GetNewsWithIdJob(news_id.intValue()));
    }

    public void insertFeed(Integer feed_id) {
    }

    /**
     * Shorter overload that passes false for isAdd.
     */
    public void getFeed(Integer limit, Integer offset, final String feedName,final String feedState) {
       getFeed(limit, offset, feedName, feedState, false);
    }

    public void getFeed(Integer limit, Integer offset, final String feedName,final String feedState, Boolean isAdd) {
        mJobManager.addJobInBackground(new GetFeedJob(limit, offset, feedName, feedState, isAdd));
    }

}
