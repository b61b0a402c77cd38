/*
 * Builds the process-wide helpers once in onCreate and keeps the running Application in a static
 * field, so any code can reach them through getInstance. The getters only return what onCreate
 * stored, and getCurrentId reads the user id through the preference helper, so both depend on
 * onCreate having run. The first showDialogAddSkills overload turns a button press into a
 * DetailsActivity launch through startSetOptions, carrying the option type and the stored user.
 * The second only shows a two-row list and leaves the choice to the caller's callback.
 */
package com.cynovel.videapp.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovel.videapp.R;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.PreferenceHelper;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.tool.db.VideDatabaseManager;
import com.cynovel.videapp.tool.job.GetAdvertisingIdJob;
import com.cynovel.videapp.ui.AddSkillDialog;
import com.cynovel.videapp.ui.UiConstants;
import com.cynovel.videapp.ui.activity.DetailsActivity;
import com.path.android.jobqueue.JobManager;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the process-wide helpers: preferences, the job queue and the database. The managers that
 * read them (ConnectionManager, DbManager) are initialised last.
 */
public class VideApplication extends Application {
    private static final String LOG_TAG = VideApplication.class.getSimpleName();

    /**
     * Null until onCreate runs; getInstance returns it as is.
     */
    private static VideApplication sInstance;

    /**
     * Lower-cased option titles that the server refused; they are not offered again.
     */
    public List<String> banList = new ArrayList<>();
    /**
     * The main screen's page in view.
     */
    public int page;

    private PreferenceHelper mPreferenceHelper;
    private JobManager mJobManager;
    private DatabaseManager mDatabaseManager;

    public static VideApplication getInstance() {
        return sInstance;
    }

    /**
     * Reads sInstance without a null check, so calling it before onCreate throws
     * NullPointerException.
     */
    public static long getCurrentId() {
        return sInstance.getPreferenceHelper().restoreUserId();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the helpers are built, so getInstance is already non-null for every call made
        // later in onCreate.
        sInstance = this;
        mPreferenceHelper = new PreferenceHelper(this);
        mJobManager = new JobManager(this);
        mDatabaseManager = new VideDatabaseManager();
        ConnectionManager.initInstance();
        DbManager.initInstance();
        // Queued with addJobInBackground, so onCreate does not wait for the advertising id to be
        // fetched.
        mJobManager.addJobInBackground(new GetAdvertisingIdJob());
    }

    public PreferenceHelper getPreferenceHelper() {
        return mPreferenceHelper;
    }

    public DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    public JobManager getJobManager() {
        return mJobManager;
    }

    /**
     * Only writes the screen name to the log under this class's tag.
     */
    public void screenTracker(String screen) {
        Log.i(LOG_TAG, "Screen: " + screen);
    }

    /**
     * Offers to add a skill or a discount of one's own, each in the option list.
     */
    public void showDialogAddSkills(final Activity activity) {
        final AddSkillDialog dialog = new AddSkillDialog(activity, 0);
        dialog.setListenerAddDiscount(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button hides the dialog before starting DetailsActivity, with DISCOUNT or
                // SKILL as the option type.
                dialog.hide();
                startSetOptions(activity, "DISCOUNT");
            }
        });
        dialog.setListenerAddSkill(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
                startSetOptions(activity, "SKILL");
            }
        });
        dialog.show();
    }

    /**
     * Asks for the type of a new option: row 0 is a discount, row 1 a skill.
     */
    public void showDialogAddSkills(Activity activity, MaterialDialog.ListCallback callback) {
        new MaterialDialog.Builder(activity)
                .items(new CharSequence[]{activity.getString(R.string.label_discounts),
                        activity.getString(R.string.label_skills)})
                .itemsCallback(callback)
                .show();
    }

    /**
     * Opens DetailsActivity on the option editor; the user read from preferences is wrapped with
     * Parcels so it can travel as an Intent extra.
     */
    private void startSetOptions(Activity activity, String optionType) {
        Intent intent = new Intent(activity, DetailsActivity.class);
        intent.putExtra(UiConstants.FRAGMENT, UiConstants.CURRENT_SET_OPTIONS);
        intent.putExtra(UiConstants.OPTION_TYPE, optionType);
        intent.putExtra(UiConstants.USER, Parcels.wrap(mPreferenceHelper.restoreUser()));
        activity.startActivity(intent);
    }
}
