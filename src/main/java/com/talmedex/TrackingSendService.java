/*
 * Background worker that runs each request started by TalmeDexHelper, one at a time on the
 * IntentService worker thread, choosing the work from the Actions extra. The install report is
 * sent only while the host app is in the foreground, and it is then rescheduled ten minutes later
 * through AlarmManager. A custom event is sent once. The two bonus queries send their reply
 * string, or null, back through the Messenger that TalmeDex supplied. Session id, API key and try
 * count live in the helper's preferences, so an install report must store a session id before any
 * events can be sent.
 */
package com.talmedex;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.talmedex.Constants.Actions;

public class TrackingSendService extends IntentService {

	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code> constructor with a name for the worker
	 * thread.
	 */
	public TrackingSendService() {
		super("sendservice");
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When this method
	 * returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Every starter in TalmeDexHelper, and scheduleNextUpdate, sets this extra.
		Actions action = (Actions) intent.getSerializableExtra(Constants.SEND_ACTION);

		switch (action) {
			case DEFAULT:
				boolean isInForeground = TalmeDexHelper.isAppInForeground(this);
				if (isInForeground) {
					boolean result = send();
					if (result) {
						L.d(Constants.TAG, "tracking sent");
					} else {
						L.d(Constants.TAG, "tracking error");
					}
					// Rescheduled whether or not the send worked, so the report repeats every ten
					// minutes while the app stays in the foreground. Once a run finds the app in
					// the background, no alarm is set and the cycle stops.
					scheduleNextUpdate(Actions.DEFAULT, null);
				}
				break;
			case CUSTOM_EVENT:
				Log.d(Constants.TAG, "send custom event");
				String event = intent.getStringExtra(Constants.CUSTOM_EVENT_NAME);
				sendEvent(event);
				break;
			case GET_INVITED:
				Messenger messenger = (Messenger) intent.getExtras().get(Constants.EXTRA_MESSENGER);
				Message msg = Message.obtain();
				int n = intent.getIntExtra(Constants.INVITE_N, 0);
				// obj holds the raw reply string, or null when the network was down or the request
				// failed.
				msg.obj = sendBonusGetInvited(n);
				try {
					if (messenger != null) messenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case GET_PROMO:
				messenger = (Messenger) intent.getExtras().get(Constants.EXTRA_MESSENGER);
				msg = Message.obtain();
				msg.obj = sendBonusGetPromo();
				try {
					if (messenger != null) messenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
		}

	}

	/**
	 * Does nothing without GET_TASKS. Otherwise it counts the attempt and sets a one-shot alarm
	 * that restarts this service with the same action. Request code 0 with FLAG_UPDATE_CURRENT
	 * reuses one PendingIntent for every call, so a new alarm replaces a pending one rather than
	 * adding another.
	 */
	private void scheduleNextUpdate(Actions pAction, String pEvent) {
		boolean taskPermission = TalmeDexHelper.isTaskExternalPermission(TrackingSendService.this);
		if (!taskPermission) return;

		TalmeDexHelper.incrementTry(this);
		Intent intent = new Intent(this, this.getClass());
		intent.putExtra(Constants.SEND_ACTION, pAction);
		if (pAction == Actions.CUSTOM_EVENT) {
			intent.putExtra(Constants.CUSTOM_EVENT_NAME, pEvent);
		}
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The delay is 1000 × 60 × 10 = 600000 ms, which is ten minutes. An RTC alarm does not
		// wake the device, so a sleeping device runs it at its next wake.
		long timeInMills = 1000 * 60 * 10 + System.currentTimeMillis();
		Time time = new Time();
		time.set(timeInMills);
		long tOut = time.toMillis(false);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, tOut, pendingIntent);
	}

	private void sendEvent(String event) {
		// A null result means no session id yet; the event is then dropped without a retry.
		StringBuilder params = TalmeDexHelper.getDataForEvent(this);
		if (params != null && NetworkUtils.INSTANCE.isNetworkAvailable(this)) {
			// Uri.encode keeps the name in one parameter; for example, "level up" becomes
			// "level%20up".
			params.append("&cename=").append(Uri.encode(event));
			TalmeDexUrlConnection.connectToURL(Constants.SEND_EVENT_URL, params.toString());
			L.d(Constants.TAG, "send to " + Constants.SEND_EVENT_URL + params.toString());
		} else {
			L.d(Constants.TAG, "did not send");
		}
	}

	private boolean send() {
		String params = TalmeDexHelper.getApplicationData(this);

		boolean sent = false;
		if (params != null) {
			if (NetworkUtils.INSTANCE.isNetworkAvailable(this)) {
				L.d(Constants.TAG, "send to " + Constants.SEND_URL + params);
				String result = TalmeDexUrlConnection.connectToURL(Constants.SEND_URL, params);
				// A non-empty reply other than "1" is stored as the session id; for example,
				// "8421" is saved, while "1" leaves the stored id unchanged. Any non-null reply,
				// even an empty body, counts as sent.
				if (!TextUtils.isEmpty(result) && !"1".equals(result)) {
					TalmeDexHelper.saveSid(this, result);
					L.d("result", result);
				}
				sent = result != null;
			}
		}
		return sent;
	}

	private String sendBonusGetPromo() {
		String result = null;
		if (NetworkUtils.INSTANCE.isNetworkAvailable(this)) {
			StringBuilder builder = new StringBuilder();
			// GET_PROMO_URL ends in "sid=", so the session id comes first (or "0" if none is
			// saved), followed by the app key.
			builder.append(TalmeDexHelper.getSID(this)).append("&app_key=").append(TalmeDexHelper.getApiKey(this));
			String urlString = Constants.GET_PROMO_URL;

			String valueString = builder.toString();
			result = TalmeDexUrlConnection.connectToURL(urlString, valueString);
		} else {
			// While offline, the current caller receives null. The retry intent carries only the
			// action extra and no Messenger, so its reply reaches no caller.
			scheduleNextUpdate(Actions.GET_PROMO, null);
		}
		return result;
	}

	private String sendBonusGetInvited(int n) {
		String result = null;
		if (NetworkUtils.INSTANCE.isNetworkAvailable(this)) {
			StringBuilder builder = new StringBuilder();
			// With session id 42 and n 3, this produces 42&level=3&app_key=<key>.
			builder.append(TalmeDexHelper.getSID(this)).append("&level=").append(String.valueOf(n)).append("&app_key=")
					.append(TalmeDexHelper.getApiKey(this));
			String urlString = Constants.GET_INVITED_URL;
			String valueString = builder.toString();
			result = TalmeDexUrlConnection.connectToURL(urlString, valueString);
		} else {
			scheduleNextUpdate(Actions.GET_INVITED, null);
		}
		return result;
	}

}
