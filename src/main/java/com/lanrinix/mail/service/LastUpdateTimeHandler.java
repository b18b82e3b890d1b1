package com.lanrinix.mail.service;

/**
 * Receives the last update timestamp carried by service message 105.
 */
public interface LastUpdateTimeHandler {
    void onTimestampValueFetched(long timestampValue);
}
