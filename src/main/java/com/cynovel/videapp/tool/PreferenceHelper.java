/*
 * Keeps the signed-in user's id, phone and session token, plus a device id, a contacts hash, a
 * last-news time, a counter and a push registration id, in the app's default SharedPreferences.
 * Every write goes through its own editor and commit(), so a value is on disk before the method
 * returns. Sign-in is two steps: store the id, phone and token first, then call setUserLoggedIn,
 * which sets the logged-in flag only if those three are present and then opens the main screen.
 * clearSession wipes every key and opens the login screen. Any number of helper instances share
 * the same stored state.
 */
package com.cynovel.videapp.tool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.ui.activity.LoginActivity;
import com.cynovel.videapp.ui.activity.MainActivity;

public class PreferenceHelper {

    private static final String LOG_TAG = PreferenceHelper.class.getSimpleName();

    /**
     * Always the application context, whatever context the constructor gets; it is used only to
     * look up the package version.
     */
    private final Context mContext;

    private final SharedPreferences mSharedPreferences;

    public static final String ACCESS_TOKEN = "access_token";
    public static final String IS_LOGIN = "is_logged_in";
    public static final String DEVICE_ID = "device_id";
    public static final String CONTACTS_HASH = "contacts_hash";
    public static final String USER_ID = "user_id";
    public static final String USER_PHONE = "user_phone";
    public static final String NEWS_TIME = "news_time";
    private static final String COUNT_NEW_OPTION = "count_new_option";

    /**
     * These sentinels are the defaults the restore methods return when a key is missing, so
     * comparing against them tells you whether a value was ever stored.
     */
    public static final long INCORRECT_USER_ID = -1L;
    public static final String INCORRECT_TOKEN = null;
    public static final String INCORRECT_PHONE = null;
    public static final String INCORRECT_DEVICE_ID = null;

    public static final String GCM_REGISTRATION_ID = "gcm_registration_id";
    public static final String APP_VERSION = "app_version";

    /**
     * The given context is used only to reach the default preferences file, so every instance
     * reads and writes the same data.
     */
    public PreferenceHelper(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = VideApplication.getInstance().getApplicationContext();
    }

    /**
     * Stores user id to the storage.
     *
     * @param id - user's identifier.
     */
    public void storeUsedId(Long id) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // putLong takes a primitive, so the Long is unboxed and a null id throws
        // NullPointerException.
        editor.putLong(USER_ID, id);
        editor.commit();
    }

    /**
     * Stores user session.
     *
     * @param token - session token.
     */
    public void storeToken(String token) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(ACCESS_TOKEN, token);
        editor.commit();
    }

    /**
     * Stores user phone.
     *
     * @param phone - user phone.
     */
    public void storeUserPhone(String phone) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(USER_PHONE, phone);
        editor.commit();
    }

    /**
     * Stores contact hash.
     *
     * @param hash - contacts hash.
     */
    public void storeHashContacts(String hash) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CONTACTS_HASH, hash);
        editor.commit();
    }

    /**
     * Gets contact hash.
     *
     * @return Stored contact hash, or {@code null} if does not exists.
     */
    public String restoreHashContacts() {
        return mSharedPreferences.getString(CONTACTS_HASH, null);
    }

    /**
     * Stores only the id and phone; the token must be stored separately with storeToken before
     * setUserLoggedIn can succeed.
     */
    public void storeUser(User user) {
        storeUsedId(user.getUserId());
        storeUserPhone(user.getPhone());
    }

    public void setUserLoggedIn() {
        // Does nothing, not even navigation, unless the id, token and phone are all present, so
        // the store calls must come first.
        if (isCorrectUser()) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(IS_LOGIN, true);
            editor.commit();

            Intent intent = new Intent(VideApplication.getInstance().getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With NEW_TASK, CLEAR_TASK drops the existing task, so Back from the main screen does
            // not return to the login flow.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            VideApplication.getInstance().getApplicationContext().startActivity(intent);
        }
    }

    /**
     * A user is complete when the id differs from -1 and the token and phone are non-null;
     * restoreUser and setUserLoggedIn both depend on this check.
     */
    private boolean isCorrectUser() {
        return restoreUserId() != null && restoreToken() != null
                && !restoreUserId().equals(INCORRECT_USER_ID)
                && !restoreToken().equals(INCORRECT_TOKEN)
                && restorePhone() != null && !restorePhone().equals(INCORRECT_PHONE);
    }

    public void clearSession() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Removes every key, including the device id, contacts hash, counter and push
        // registration, not just the session values.
        editor.clear();
        editor.commit();

        Intent intent = new Intent(VideApplication.getInstance().getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        VideApplication.getInstance().getApplicationContext().startActivity(intent);
    }

    /**
     * Gets stored user id.
     *
     * @return Stored user id, or {@code -1} if does not exists.
     */
    public Long restoreUserId() {
        // getLong returns a primitive that is boxed here, so the result is never null; -1 matches
        // INCORRECT_USER_ID.
        return mSharedPreferences.getLong(USER_ID, -1);
    }

    /**
     * Gets stored user phone.
     *
     * @return Stored user phone, or {@code null} if does not exists.
     */
    public String restorePhone() {
        return mSharedPreferences.getString(USER_PHONE, INCORRECT_PHONE);
    }

    /**
     * Gets stored session token.
     *
     * @return Stored session token, or {@code null} if does not exists.
     */
    public String restoreToken() {
        return mSharedPreferences.getString(ACCESS_TOKEN, INCORRECT_TOKEN);
    }

    /**
     * Returns null unless the stored id, token and phone are all present; the token is checked but
     * is not copied into the User.
     */
    public User restoreUser() {
        User user = null;
        if (isCorrectUser()) {
            user = new User();
            user.setUserId(restoreUserId());
            user.setPhone(restorePhone());
        }
        return user;
    }

    public boolean isUserLoggedIn() {
        // Unlike isCorrectUser, the phone is not checked, but the IS_LOGIN flag must be true; only
        // setUserLoggedIn sets it, and clearSession removes it.
        return restoreUserId() != null && restoreToken() != null &&
                !restoreUserId().equals(INCORRECT_USER_ID) &&
                !restoreToken().equals(INCORRECT_TOKEN) &&
                mSharedPreferences.getBoolean(IS_LOGIN, false);
    }

    public String restoreDeviceId() {
        return mSharedPreferences.getString(DEVICE_ID, INCORRECT_DEVICE_ID);
    }

    public void storeDeviceId(String deviceId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(DEVICE_ID, deviceId);
        editor.commit();
    }

    public void storeLastNewsTime(long time) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(NEWS_TIME, time);
        editor.commit();
    }

    public Long restoreLastNewsTime() {
        // -1 means no time has been stored yet.
        return mSharedPreferences.getLong(NEWS_TIME, -1);
    }

    public void plusNewOption(Integer value) {
        // A missing counter reads as 0, so the first call with 3 stores 3.
        Integer countNewOption = mSharedPreferences.getInt(COUNT_NEW_OPTION, 0);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(COUNT_NEW_OPTION, countNewOption + value);
        editor.commit();
    }

    public void minusNewOption(Integer value) {
        Integer countNewOption = mSharedPreferences.getInt(COUNT_NEW_OPTION, 0);
        // The only guard is the zero check: a stored count of 0 is left unchanged, while any other
        // count has value subtracted from it.
        if (countNewOption != 0) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt(COUNT_NEW_OPTION, countNewOption - value);
            editor.commit();
        }
    }

    public void storeNewOption(Integer value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(COUNT_NEW_OPTION, value);
        editor.commit();
    }

    public Integer restoreNewOptionCount() {
        return mSharedPreferences.getInt(COUNT_NEW_OPTION, 0);
    }

    public String getRegistrationId() {
        // An empty string stands for "no registration", both when the key is missing and when the
        // stored id belongs to another app version.
        String registrationId = mSharedPreferences.getString(GCM_REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(LOG_TAG, "Registration not found.");
            return "";
        }
        // A registration ID stored under another app version is treated as missing
        int registeredVersion = mSharedPreferences.getInt(APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(mContext);
        if (registeredVersion != currentVersion) {
            Log.i(LOG_TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    public void storeRegistrationId(String regId) {
        // The current version code is saved with the id in the same commit, so getRegistrationId
        // can discard the id after an upgrade.
        int appVersion = getAppVersion(mContext);
        Log.i(LOG_TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(GCM_REGISTRATION_ID, regId);
        editor.putInt(APP_VERSION, appVersion);
        editor.commit();
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The versionCode from the package manifest; getRegistrationId compares it with the
            // stored APP_VERSION.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app looks up its own package name, and this wraps the checked exception so
            // callers need not handle it.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
