/*
 * Dispatches send replies using only the shared processing codes, and adds none of its own.
 */
package com.lanrinix.mail.service;

class SendMailProtocolAdapter extends MailProcessingServiceProtocolAdapter<SendMailHandler> {
    
    public SendMailProtocolAdapter(SendMailHandler processingHandler) {
        super(processingHandler);
    }
}
