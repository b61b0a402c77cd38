/*
 * Adds Basic authorization, push registration, device id and language headers to each outgoing
 * Retrofit request, but only while both a user id and a token are set. The credentials live in
 * instance fields that the setters can replace between requests. The push and device ids are read
 * again from the application's preference helper on every call, so a change stored there shows up
 * on the next request without rebuilding the interceptor.
 */
package com.cynovel.videapp.rest.service;

import android.util.Base64;
import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.Utils;

import retrofit.RequestInterceptor;

public class AuthRequestInterceptor implements RequestInterceptor {

    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String PUSH_ID_HEADER = "X-Push-Id";
    public static final String DEVICE_HEADER = "X-Device-Id";

    protected static final String LOG_TAG = AuthRequestInterceptor.class.getSimpleName();

    private Long mUserId;
    private String mToken;

    public AuthRequestInterceptor(Long userId, String token) {
        super();
        mUserId = userId;
        mToken = token;
    }

    @Override
    public void intercept(RequestFacade request) {
        // Both values must be non-null; if either is missing, this interceptor adds no header at
        // all, including Accept-Language.
        if (mUserId != null && mToken != null) {
            String authorizationValue = encodeCredentialsForBasicAuthorization();
            request.addHeader(AUTHORIZATION_HEADER, authorizationValue);
            String pushId = VideApplication.getInstance().getPreferenceHelper().getRegistrationId();
            String deviceId = VideApplication.getInstance().getPreferenceHelper().restoreDeviceId();
            request.addHeader(PUSH_ID_HEADER, pushId);
            request.addHeader(DEVICE_HEADER, deviceId);
            request.addHeader("Accept-Language", Utils.getLanguage());
            Log.i(LOG_TAG, "X-Push-Id:" + pushId);
            Log.i(LOG_TAG, "X-Device-Id:" + deviceId);
        }
    }

    private String encodeCredentialsForBasicAuthorization() {
        // Example: user id 42 with token "abc" becomes "42:abc", which is then Base64-encoded.
        String userIdentification = mUserId + ":" + mToken;
        // NO_WRAP keeps the encoded value on one line, because a line break inside a header value
        // would corrupt the header.
        return "Basic " + Base64.encodeToString(userIdentification.getBytes(), Base64.NO_WRAP);
    }

    public Long getUserId() {
        return mUserId;
    }

    /**
     * A new id or token takes effect on the next intercept call, because the header is built per
     * request.
     */
    public void setUserId(Long userId) {
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }
}
