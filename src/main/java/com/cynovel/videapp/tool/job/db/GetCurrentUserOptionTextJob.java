/*
 * Reads the signed-in user's id from preferences, loads that user from the database and turns
 * their options of one type into display text with Utils.optionsToString. The text goes out as a
 * sticky event chosen by mOptionType, either SKILL or DISCOUNT. On cancel the same event is sent
 * with null text and false. The job is never re-run, so any exception ends in onCancel.
 */
package com.cynovel.videapp.tool.job.db;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class GetCurrentUserOptionTextJob extends Job {

    private final String mOptionType;

    /**
     * Taken from the application when the job object is built. onRun gets the manager from the
     * application again rather than using this field, but closing the connection goes through this
     * field.
     */
    private final DatabaseManager mDatabaseManager = VideApplication.getInstance().getDatabaseManager();

    public GetCurrentUserOptionTextJob(String optionType) {
        super(new Params(Priority.UX).
                setGroupId(Constants.JOBQUEUE_ACTION_WITH_DB));

        mOptionType = optionType;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        long userID = VideApplication.getInstance().getPreferenceHelper()
                .restoreUserId();
        User user = VideApplication.getInstance().getDatabaseManager()
                .getDatabaseConnection()
                .getDbHandler()
                .getUser(userID);

        String skills = Utils.optionsToString(user, mOptionType);
        sendEvent(skills, true);
        mDatabaseManager.closeDatabaseConnection();

    }

    /**
     * Any other type sends nothing, so a caller with an unknown type never gets an event. The
     * skills parameter carries discount text as well.
     */
    private void sendEvent(String skills, boolean result) {

        switch (mOptionType) {
            case "SKILL":
                EventBus.getDefault().postSticky(
                        new Events.GetCurrentUserSkillsTextEvent(skills, result));
                break;

            case "DISCOUNT":
                EventBus.getDefault().postSticky(
                        new Events.GetCurrentUserDiscountsTextEvent(skills, result));
                break;
        }
    }

    @Override
    protected void onCancel() {
        sendEvent(null, false);
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
