/*
 * Background database job that loads the users linked to one option and hands the resulting cursor
 * to subscribers as a sticky event. The constructor keeps the option and the application's
 * database manager. onRun queries by option id, picks a skill or discount event from the option's
 * type, and then closes the connection. onCancel posts the same event with a null cursor and a
 * false flag. Every job in this group shares one group id, so the queue runs them one at a time.
 */
package com.cynovel.videapp.tool.job.db;

import android.database.Cursor;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.job.Constants;
import com.cynovel.videapp.tool.job.Priority;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class GetRelatedOptionDetailsJob extends Job {

    private Option mOption;
    private final DatabaseManager mDatabaseManager;


    public GetRelatedOptionDetailsJob(Option option) {
        super(new Params(Priority.UX)
                .setGroupId(Constants.JOBQUEUE_ACTION_WITH_DB));
        mOption = option;
        mDatabaseManager = VideApplication.getInstance().getDatabaseManager();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        Cursor dataCursor = mDatabaseManager.getDatabaseConnection().getDbHandler()
                .getRelatedOptionUsers(mOption.getOptionId());
        // An empty cursor is closed and handled like a missing one: subscribers get a null cursor
        // and a false flag.
        if (dataCursor != null && dataCursor.getCount() > 0) {
            // The job never closes a non-empty cursor, so whoever receives the event becomes
            // responsible for closing it.
            postRelatedOptionDetailsEvent(dataCursor, true);
        } else {
            if (dataCursor != null) dataCursor.close();
            postRelatedOptionDetailsEvent(null, false);
        }

        mDatabaseManager.closeDatabaseConnection();
    }

    private void postRelatedOptionDetailsEvent(Cursor dataCursor, boolean isSuccess) {
        // Types other than SKILL and DISCOUNT post nothing, so no subscriber learns of the result.
        // A null type throws NullPointerException in the string switch.
        switch (mOption.getType()) {
            case "SKILL":
                EventBus.getDefault().postSticky(new Events.GetRelatedSkillDetailsEvent
                        (dataCursor, isSuccess));
                break;
            case "DISCOUNT":
                EventBus.getDefault().postSticky(new Events.GetRelatedDiscountDetailsEvent
                        (dataCursor, isSuccess));
                break;
            default:
        }
    }

    @Override
    protected void onCancel() {
        postRelatedOptionDetailsEvent(null, false);
        mDatabaseManager.closeDatabaseConnection();
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A failed query is never retried, and the queue then calls onCancel, which posts the
        // failure event.
        return false;
    }
}
