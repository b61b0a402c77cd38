/*
 * Tests the TalmeDex tracking library against the attribution side of the server replacement. Each
 * library call starts a service, which runService then runs by hand as TrackingSendService, so the
 * request goes out only after the test steps it. Answers come back through callbacks that store
 * into mPromoUrl, mInvited and mError, and the waits poll those fields. The @Before step marks the
 * app's process as foreground and grants GET_TASKS before any test runs.
 */
package com.talmedex;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.cynovel.videapp.AppTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TalmeDexTest extends AppTestCase {

    /**
     * These stay null until a callback sets them; JUnit makes a new instance for each test, so no
     * value carries over between tests.
     */
    private String mPromoUrl;
    private Integer mInvited;
    private String mError;

    /**
     * The same callback serves every promo URL request in this class.
     */
    private final TalmeDex.BonusEnginePromoCallback mPromoCallback = new TalmeDex.BonusEnginePromoCallback() {
        @Override
        public void onPromoUrlGet(String promoUrl) {
            mPromoUrl = promoUrl;
        }

        @Override
        public void onError(String errorMsg) {
            mError = errorMsg;
        }
    };

    /**
     * The app in the foreground, as a phone shows it while the user has it open (Robolectric's
     * default too), with the permissions of its manifest granted as on installing.
     */
    @Before
    public void appInForeground() {
        String packageName = mApp.getPackageName();
        // A single process entry for this package and the current pid replaces the process list
        // that the ActivityManager shadow reports.
        RunningAppProcessInfo process =
                new RunningAppProcessInfo(packageName, Process.myPid(), new String[] {packageName});
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        // GET_TASKS is the permission granted here.
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_TASKS);
    }

    @Test
    public void trackingEventsPromoUrlAndInvitedInstalls() throws Exception {
        TalmeDex.sendTracking(mApp, "vide-key");
        runService();
        // The SID reads "0" until tracking has completed.
        waitUntil("the sid", () -> !"0".equals(TalmeDexHelper.getSID(mApp)));
        String sid = TalmeDexHelper.getSID(mApp);
        // The server must have recorded exactly that one SID.
        assertEquals(Collections.singletonList(sid), sServer.attribution().sids());

        TalmeDex.sendCustomEvent(mApp, "first run");
        runService();
        waitUntil("the event", () -> !sServer.attribution().events(sid).isEmpty());
        assertEquals(Collections.singletonList("first run"), sServer.attribution().events(sid));

        TalmeDex.getInstance().bonusEngineGetPromoUrl(mApp, mPromoCallback);
        runService();
        waitUntil("the promo URL", () -> mPromoUrl != null);
        // The promo URL is the attribution URL followed by "/promo/" and the SID.
        assertEquals(sServer.attributionUrl() + "/promo/" + sid, mPromoUrl);

        // a friend follows the link and installs the app on another phone
        get(mPromoUrl);
        get(sServer.attributionUrl() + "/cgi-bin/notify.pl?os=0&did=friend&appkey=vide-key");
        // The anonymous callback stores the count in mInvited, or the error in mError.
        TalmeDex.getInstance().bonusEngineGetInvitedInstalls(mApp, 1, new TalmeDex.BonusEngineInvitedInstallsCallback() {
            @Override
            public void onInvitedInstalllGet(int invitedN) {
                mInvited = invitedN;
            }

            @Override
            public void onError(String errorMsg) {
                mError = errorMsg;
            }
        });
        runService();
        waitUntil("the invited installs", () -> mInvited != null);
        assertEquals(1, (int) mInvited);
        // No callback reported an error anywhere in the flow.
        assertNull(mError);
    }

    @Test
    public void promoUrlBeforeTrackingReportsTheErrorOnTheCallback() throws Exception {
        TalmeDex.getInstance().bonusEngineGetPromoUrl(mApp, mPromoCallback);

        // The error is checked right after the call, with no wait, so it must reach the callback
        // before the call returns.
        assertEquals("You have to call method sendTracking(Context context, String apiKey) before calling this method)",
                mError);
        // No service was started for the refused request.
        assertNull(shadowOf(mApp).getNextStartedService());
        assertNull(mPromoUrl);
    }

    @Test
    public void promoUrlAskedOfflineIsAskedAgainWhenTheRetryAlarmFires() throws Exception {
        TalmeDex.sendTracking(mApp, "vide-key");
        // Clearing the service started by sendTracking makes the next runService pick up the promo
        // request.
        shadowOf(mApp).clearStartedServices();
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is saved so it can be restored for the retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        TalmeDex.getInstance().bonusEngineGetPromoUrl(mApp, mPromoCallback);
        runService();
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // While offline, the request schedules a retry alarm instead of returning an answer.
        waitUntil("the retry alarm", () -> shadowOf(am).peekNextScheduledAlarm() != null);

        // back online, the alarm starts the retry; no one waits for its answer any more
        shadowOf(cm).setActiveNetworkInfo(online);
        // The retry intent is the one saved in the alarm's PendingIntent.
        Intent retry = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        // The service's onHandleIntent is called directly with that intent, so the retry finishes
        // before the assertion.
        Robolectric.buildService(TrackingSendService.class, retry).create().get().onHandleIntent(retry);
        assertNull(mError);
    }

    /**
     * Runs the next service that the library started, as the system does.
     */
    private void runService() {
        // getNextStartedService takes the oldest intent that has not been handled yet;
        // startCommand passes flags 0 and start id 1.
        Intent intent = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(TrackingSendService.class, intent).create().startCommand(0, 1);
    }

    private static void get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection's getInputStream throws for error statuses, so a failing response
        // fails the test even before the status assertion.
        try (InputStream in = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
        }
    }
}
