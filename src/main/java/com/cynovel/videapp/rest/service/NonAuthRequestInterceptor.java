/*
 * Tags requests sent without user credentials with an advertising id, sent as the device id
 * header, plus the current language.
 */
package com.cynovel.videapp.rest.service;

import android.util.Log;

import com.cynovel.videapp.tool.Utils;

import retrofit.RequestInterceptor;

public class NonAuthRequestInterceptor implements RequestInterceptor {

    public static final String DEVICE_HEADER = "X-Device-Id";

    private static final String LOG_TAG = NonAuthRequestInterceptor.class.getSimpleName();

    private String mAdvertisingId;


    public NonAuthRequestInterceptor(String advertisingId) {
        super();
        mAdvertisingId = advertisingId;
    }

    @Override
    public void intercept(RequestFacade request) {
        // With a null advertising id the request goes out untouched, so no language header is sent
        // either.
        if (mAdvertisingId != null) {
            request.addHeader(DEVICE_HEADER, mAdvertisingId);
            request.addHeader("Accept-Language", Utils.getLanguage());
            Log.i(LOG_TAG, DEVICE_HEADER + ":" + mAdvertisingId);
        }
    }
}
