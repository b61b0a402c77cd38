package com.cynovel.videapp.tool;

/**
 * Base of the events that carry a payload and a success flag. A failed event usually carries a
 * null payload.
 */
public class Event<T> {

    private T mResult;
    private boolean mIsSuccess;

    public Event(T result, boolean isSuccess) {
        mResult = result;
        mIsSuccess = isSuccess;
    }

    public T getResult() {
        return mResult;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }
}
