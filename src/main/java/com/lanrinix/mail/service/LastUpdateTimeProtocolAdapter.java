/*
 * Forwards the fetched last-update timestamp from a background service reply to a
 * LastUpdateTimeHandler, reading it as a long under ARG_LAST_UPDATE_TIME_VALUE.
 */
package com.lanrinix.mail.service;

import android.os.Bundle;
import android.os.Message;

import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;

class LastUpdateTimeProtocolAdapter extends  MailServiceProtocolAdatper<LastUpdateTimeHandler>{


    public LastUpdateTimeProtocolAdapter(LastUpdateTimeHandler processingHandler) {
        super(processingHandler);
    }

    @Override
    public void handleMessage(Message msg) {
        // The base adapter sees every message first; the timestamp reply is then forwarded.
        super.handleMessage(msg);
        if (msg.what == BackgroundMailServiceContract.MSG_OUT_LAST_UPDATE_TIME_FETCHED) {
            // Bundle.getLong returns 0 when the key is absent, so a reply without the value
            // reports timestamp 0.
            Bundle msgData = msg.getData();
            getHandler().
                    onTimestampValueFetched(msgData.
                            getLong(BackgroundMailServiceContract.ARG_LAST_UPDATE_TIME_VALUE));
        }
    }

}
