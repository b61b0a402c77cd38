/*
 * Static helpers shared by the SDK. They read and write tracking state in one private
 * SharedPreferences file: the API key, session id, try count and send flag. They build the query
 * strings for install and event requests from device details, and start TrackingSendService with
 * an action extra for each kind of request. They also decide whether the host app is in the
 * foreground, which the service checks before it sends an install report.
 */
package com.talmedex;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.talmedex.Constants.Actions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;

public class TalmeDexHelper {

	
	/**
	 * Writes false under SEND_DONE. isNeedToSend reads the same key with a default of true, so
	 * after this call it returns false.
	 */
	public static final void saveDone(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Constants.ADMOBI_PREFERENCE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Constants.SEND_DONE, false);
		editor.commit();
	}

	/**
	 * commit writes synchronously. Each sendTracking call saves the key again and replaces any
	 * earlier one.
	 */
	public static final void saveApiKey(Context context, String apikKey) {
		SharedPreferences settings = context.getSharedPreferences(Constants.ADMOBI_PREFERENCE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(Constants.API_KEY, apikKey);
		editor.commit();
	}

	/**
	 * Returns an empty string when no key has been saved; TalmeDex treats an empty key as meaning
	 * sendTracking has not been called yet.
	 */
	public static String getApiKey(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(Constants.ADMOBI_PREFERENCE, Context.MODE_PRIVATE);
		String apiKey = settings.getString(Constants.API_KEY, "");
		return apiKey;
	}

	private static final String getDeviceId(Context context) {
		// Reads the ANDROID_ID secure setting, which is sent as the did parameter.
		String did = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return did;
	}

	public static final int getTryCount(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(Constants.ADMOBI_PREFERENCE, Context.MODE_PRIVATE);
		// A missing value reads as Constants.DEFAULT, which is 0.
		int tryCount = settings.getInt(Constants.TRY_COUNT, Constants.DEFAULT);
		return tryCount;
	}

	/**
	 * Reads the stored count and writes it back plus one; for example, 2 becomes 3. A missing
	 * count reads as 0, so the first call stores 1.
	 */
	public static final void incrementTry(Context context) {
		int tryCount = getTryCount(context);
		SharedPreferences settings = context.getSharedPreferences(Constants.ADMOBI_PREFERENCE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Constants.TRY_COUNT, tryCount + 1);
		editor.commit();
	}

	public static boolean isNeedToSend(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(Constants.ADMOBI_PREFERENCE, Context.MODE_PRIVATE);
		// True on a fresh install, because the default is true, and stays true until saveDone
		// writes false.
		boolean isNeedToSend = settings.getBoolean(Constants.SEND_DONE, true);
		return isNeedToSend;
	}

	public static void saveSid(Context context, String sid) {
		SharedPreferences settings = context.getSharedPreferences(Constants.ADMOBI_PREFERENCE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(Constants.SID, sid);
		editor.commit();
	}

	public static String getSID(Context context) {

		final SharedPreferences settings = context.getSharedPreferences(Constants.ADMOBI_PREFERENCE, Context.MODE_PRIVATE);
		// Returns "0" when no session id has been saved; getDataForEvent treats "0" as meaning no
		// session yet.
		String sid = settings.getString(Constants.SID, "0");
		return sid;
	}

    /**
     * Builds the install query appended to SEND_URL. That URL already ends in a parameter, so
     * every field here starts with '&'. Values are not URL-encoded; connectToURL only replaces
     * spaces. getAdvertisingId makes a blocking Play services call, so this runs on the service's
     * worker thread.
     */
    public static final String getApplicationData(Context context) {
        StringBuilder params = new StringBuilder();
        params.append("&ip=").append(getIPAddress(true)).append("&tab=").append(isTablet(context)).append("&did=").append(getDeviceId(context)).append("&vos=").append(Build.VERSION.RELEASE)
                .append("&appkey=").append(getApiKey(context)).append("&sid=").append(getSID(context))
                .append("&model=").append(android.os.Build.MODEL).append("&androidadvertisingid=").append(getAdvertisingId(context));
        return params.toString();

    }

	public static String getAdvertisingId(Context pContext) {
		AdvertisingIdClient.Info adInfo = null;

		// If Play services is missing or needs repair, adInfo stays null and "0" is returned. An
		// IOException is printed and also gives "0".
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(pContext);
		} catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ex) {
		} catch (IOException e) {
			e.printStackTrace();
		}

		String id;
		if (adInfo == null) {
			id = "0";
		} else {
			id = adInfo.getId();
			boolean isLAT = adInfo.isLimitAdTrackingEnabled();
			// An empty advertising id is also reported as "0", so the parameter always has a
			// value.
			if (TextUtils.isEmpty(id)) id = "0";
		}
		return id;
	}

	/**
	 * Returns null while the session id is still "0", and the caller then skips the event. With
	 * session id 42 the result is appkey=<key>&sid=42, ready for more parameters to be appended.
	 */
	public static final StringBuilder getDataForEvent(Context context) {
		String sid = getSID(context);
		StringBuilder params = null;
		if (!"0".equals(sid)) {
			params = new StringBuilder();
			params.append("appkey=").append(getApiKey(context)).append("&sid=").append(sid);
		}
		return params;

	}

	/**
	 * Returns "1" only when the screen size class is 3 or higher and the width is at least 600 dp.
	 * For example, 1200 px at density 2.0 gives 600 dp and passes. A null context gives "0".
	 */
	private static String isTablet(Context context) {
        if (null == context) return "0";

        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean largeDensity = (metrics.widthPixels / metrics.density) >= 600.0f;

        boolean isTable = xlarge && largeDensity;
        return isTable ? "1" : "0";
    }

	/**
	 * Takes the first interface whose name matches case-insensitively, or the first interface when
	 * the name is null, and formats its hardware address as uppercase hex pairs joined by colons.
	 * For example, bytes 0x0A and 0x1B give "0A:1B". The last step trims the trailing colon.
	 * Returns an empty string when nothing matches, when the matched interface has no hardware
	 * address, or on any exception.
	 */
	private static String getMACAddress(String interfaceName) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac == null) return "";
				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * Returns the first non-loopback address across all interfaces, in uppercase. With useIPv4
	 * true it returns the first IPv4 address; otherwise it returns the first non-IPv4 address with
	 * any zone suffix removed, so FE80::1%WLAN0 becomes FE80::1. Returns an empty string when
	 * nothing qualifies or on any exception.
	 */
	private static String getIPAddress(boolean useIPv4) {
		String sAddr = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddrTmp = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddrTmp);
						if (useIPv4) {
							if (isIPv4) return sAddrTmp;
						} else {
							if (!isIPv4) {
								int delim = sAddrTmp.indexOf('%'); // drop IPv6 zone index suffix
								return delim < 0 ? sAddrTmp : sAddrTmp.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return sAddr;
	}

	/**
	 * The key is stored before the service starts because the service reads it from preferences,
	 * not from the intent.
	 */
	public static final void tryToSend(Context context, String apiKey) {
		saveApiKey(context, apiKey);
		L.d(Constants.TAG, "start tracking service");
		Intent intent = new Intent(context, TrackingSendService.class);
		intent.putExtra(Constants.SEND_ACTION, Actions.DEFAULT);
		context.startService(intent);
	}

	/**
	 * No key is stored here; the event request uses whichever key and session id are already
	 * saved.
	 */
	public static final void tryToSendEvent(Context context, String event) {
		Intent intent = new Intent(context, TrackingSendService.class);
		intent.putExtra(Constants.SEND_ACTION, Actions.CUSTOM_EVENT);
		intent.putExtra(Constants.CUSTOM_EVENT_NAME, event);
		context.startService(intent);
	}

	public static void tryToSendBonusGetPromo(Context context, Handler pHandler) {
		Intent intent = new Intent(context, TrackingSendService.class);
		intent.putExtra(Constants.SEND_ACTION, Actions.GET_PROMO);
		// The Messenger wraps the caller's Handler, so the service can post its reply to that
		// Handler's thread. With a null Handler the request still runs, but the reply has nowhere
		// to go.
		if (pHandler != null) intent.putExtra(Constants.EXTRA_MESSENGER, new Messenger(pHandler));
		context.startService(intent);
	}

	public static void tryToSendBonusGetInvited(Context context, int n, Handler pHandler) {
		Intent intent = new Intent(context, TrackingSendService.class);
		intent.putExtra(Constants.SEND_ACTION, Actions.GET_INVITED);
		// n is sent to the server as the level parameter.
		intent.putExtra(Constants.INVITE_N, n);
		if (pHandler != null) intent.putExtra(Constants.EXTRA_MESSENGER, new Messenger(pHandler));
		context.startService(intent);
	}

	/**
	 * Activitymanager.getRunningAppProcesses() returns apps that have been started by the user To determine if the user has left the
	 * current activity and moved somewhere else we need to check all running processes
	 * 
	 * @param mActivityManager
	 *            the activitymanager to query
	 * @return string array holding the packagenames of all processes running under the importance foreground
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static String[] getActivePackages(ActivityManager mActivityManager) {
		// The set merges package names that several foreground processes share into one entry.
		final Set<String> activePackages = new HashSet<>();

		final List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
		for (final ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
			// Only processes at exactly IMPORTANCE_FOREGROUND count; visible or service-level
			// processes are left out.
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				activePackages.addAll(Arrays.asList(processInfo.pkgList));
			}
		}

		return activePackages.toArray(new String[activePackages.size()]);
	}

	/**
	 * Gets the last used applicationpackage name (simple aka pre Lollipop version)
	 * 
	 */
	static String[] getActivePackagesCompat(ActivityManager mActivityManager) {
		// Pre-Lollipop: take the top activity of the most recent task
		List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
		// Looks only at the single most recent task. GET_TASKS is needed, and isAppInForeground
		// checks for it before calling this.
		ComponentName componentName = taskInfo.get(0).topActivity;
		String[] activePackages = new String[1];
		activePackages[0] = componentName.getPackageName();
		return activePackages;
	}

	/**
	 * Checks if the current app is in the foreground
	 * 
	 * @param context
	 *            the application context
	 * @return true is returned the user is still in the application otherwise false
	 */
	public static boolean isAppInForeground(Context context) {
		// If sdk minimum is lollipop Android 5.0 then getActivePackages
		final ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String[] activePackages;
		// SDK_INT above 20 means API 21 (Lollipop) or later.
		if (Build.VERSION.SDK_INT > 20) {
			activePackages = getActivePackages(mActivityManager);
		} else {
			// On older versions, without GET_TASKS the check cannot be made, so the app is assumed
			// to be in the foreground.
			if (!isTaskExternalPermission(context)) return true;
			activePackages = getActivePackagesCompat(mActivityManager);

		}
		if (activePackages != null) {
			for (String activePackage : activePackages) {
				// Compares package names case-insensitively against this app's own package.
				if (activePackage.equalsIgnoreCase(context.getPackageName())) return true;
			}
		}
		return false;
	}

	public static boolean isTaskExternalPermission(Context pContext) {
		String permission = "android.permission.GET_TASKS";
		// Returns true only when the permission is granted to the caller or to this app.
		int res = pContext.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

}
