package com.lanrinix.mail.service;

/**
 * Receives the last update timestamp carried by MSG_OUT_LAST_UPDATE_TIME_FETCHED.
 */
public interface LastUpdateTimeHandler {
    void onTimestampValueFetched(long timestampValue);
}
