package com.cynovel.videapp.exception;

import com.cynovel.videapp.tool.Events;

import de.greenrobot.event.EventBus;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Hands every RetrofitError on unchanged, so callers can read its response status. A 401 also
 * posts UnauthorizedUserEvent and a 500 posts InternalServerErrorEvent.
 */
public class NetworkErrorHandler implements ErrorHandler {

    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_INTERNAL_SERVER_ERROR = 500;

    @Override
    public Throwable handleError(RetrofitError cause) {
        Response response = cause.getResponse();
        // Network errors have no response.
        if (response != null) {
            if (response.getStatus() == HTTP_UNAUTHORIZED) {
                EventBus.getDefault().post(new Events.UnauthorizedUserEvent());
            } else if (response.getStatus() == HTTP_INTERNAL_SERVER_ERROR) {
                EventBus.getDefault().post(new Events.InternalServerErrorEvent());
            }
        }
        return cause;
    }
}
