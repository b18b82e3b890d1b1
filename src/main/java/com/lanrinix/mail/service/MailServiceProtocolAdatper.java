/*
 * An Android Handler base class that keeps the callback object receiving decoded service replies.
 */
package com.lanrinix.mail.service;

import android.os.Handler;

class MailServiceProtocolAdatper<H> extends Handler {
    
    private final H processingHandler;
    
    public MailServiceProtocolAdatper(H processingHandler) {
        this.processingHandler = processingHandler;
    }
    
    /**
     * Subclasses use this to call the callback that matches each incoming message.
     */
    protected H getHandler() {
        return processingHandler;
    }
}
