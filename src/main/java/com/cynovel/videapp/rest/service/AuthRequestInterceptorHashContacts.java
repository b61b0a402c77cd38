/*
 * Extends the authenticated interceptor so that requests can also carry a stored contacts hash in
 * a "hash" header.
 */
package com.cynovel.videapp.rest.service;

import android.util.Log;

import com.cynovel.videapp.CommonDeff;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.Utils;

import retrofit.RequestInterceptor;

public class AuthRequestInterceptorHashContacts extends AuthRequestInterceptor implements RequestInterceptor {

    public static final String HASH_CONTACTS = "hash";

    public AuthRequestInterceptorHashContacts(Long userId, String token) {
        super(userId, token);
    }

    @Override
    public void intercept(RequestFacade request) {
        // Parent headers come first. The hash step below runs even when the parent skipped its
        // headers because credentials were missing.
        super.intercept(request);
        String hash = VideApplication.getInstance().getPreferenceHelper().restoreHashContacts();
        // Needs both a stored hash and the HASH_PHONE_SCAN flag to be set.
        if (hash != null && CommonDeff.HASH_PHONE_SCAN) {
            request.addHeader(HASH_CONTACTS, hash);
            request.addHeader("Accept-Language", Utils.getLanguage());
            Log.i(LOG_TAG, HASH_CONTACTS + ":" + hash);
        }
    }
}
