/*
 * On each broadcast it receives, it queues a news fetch through ConnectionManager, but only while
 * a user is logged in and no news dialog is showing.
 */
package com.cynovel.videapp.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynovel.videapp.app.VideApplication;

public class NewsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (VideApplication.getInstance().getPreferenceHelper().isUserLoggedIn()
                && !ConnectionManager.getInstance().isShowNewsDialog()) {
            ConnectionManager.getInstance().getNews();
        }
    }
}
