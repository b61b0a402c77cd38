/*
 * A base activity that tracks, through one static counter shared by every subclass, how many of
 * the app's activities are started. When the count rises from zero it warns with a toast if there
 * is no network, and if a user is logged in it starts Utils.TimeLoad and loads contacts from the
 * phone. It also forwards start and stop events to the New Relic state monitor and keeps the trace
 * the agent injects.
 */
package com.cynovel.videapp.ui.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Utils;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class BaseActivity extends ActionBarActivity implements TraceFieldInterface {

    @Override
    protected void onStart() {
        ApplicationStateMonitor.getInstance().activityStarted();
        super.onStart();

        // The check only runs when the count goes from zero to one. When one activity opens
        // another, the new one's onStart runs before the old one's onStop, so the count never
        // drops to zero during the switch.
        if (sessionDepth == 0) {
            if (!isOnline()) {
                Log.e("INTERNET", "NOT CONNECTED");
                Utils.showToast("Для корректной работы приложения вам потребуется подключение к интернету");
            }
            Log.i("ACTIVITY", "NOT_BACKGROUND");
            if (VideApplication.getInstance().getPreferenceHelper().isUserLoggedIn()) {
                Utils.TimeLoad.start();
                DbManager.getInstance().getContactFromPhone();
            }
        }
        sessionDepth++;
    }

    @Override
    protected void onStop() {
        ApplicationStateMonitor.getInstance().activityStopped();
        super.onStop();

        // Keeps the counter from going negative if onStop runs without a matching onStart.
        if (sessionDepth > 0) {
            sessionDepth--;
        }

        if (sessionDepth == 0) {
            Log.i("ACTIVITY", "BACKGROUND");
        }
    }

    /**
     * This is static, so it counts activities across all BaseActivity subclasses and not per
     * instance.
     */
    private static int sessionDepth = 0;

    /**
     * Set by the New Relic agent through TraceFieldInterface.
     */
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

}
