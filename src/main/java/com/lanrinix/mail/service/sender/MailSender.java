/*
 * Sends an OutgoingMailMessage over the SenderTransport and returns the transport's result string.
 * For any send type other than SEND_ONLY, the source message's full body is first loaded from
 * MailMessagesService, and OutgoingMessageBodyComposer then builds the outgoing body from the
 * message. Each send opens the transport and closes it in a finally block.
 */
package com.lanrinix.mail.service.sender;

import android.content.res.Resources;
import android.util.Log;

import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.MailMessagingException;
import com.lanrinix.mail.service.exception.SendMailException;
import com.lanrinix.mail.service.exception.TransportException;
import com.lanrinix.mail.transport.receiver.MailProcessingCallback;
import com.lanrinix.mail.transport.sender.SenderTransport;

import java.text.MessageFormat;

/**
 * Sends outgoing messages through the sender transport, composing the body
 * from the source message when the message is not a plain send.
 *
 */
public class MailSender {

    private static final String TAG = "MailSender";

    private final SenderTransport transport;
    private final OutgoingMessageBodyComposer bodyComposer;
    private final MailMessagesService messagesService;

    public MailSender(SenderTransport transport, MailMessagesService messagesService, Resources resources) {
        this.transport = transport;
        this.bodyComposer = new OutgoingMessageBodyComposer(resources);

        this.messagesService = messagesService;
    }

    public String sendMessage(OutgoingMailMessage message, MailProcessingCallback callback)
            throws AuthenticationException, TransportException, SendMailException, MailMessagingException {
        Log.d(TAG, MessageFormat.format("Attempting to send message {0}", message));

        // For any type other than SEND_ONLY, getSourceMessage must not be null, or the next line
        // throws a NullPointerException.
        if (message.getSendType() != OutgoingMailMessage.SendType.SEND_ONLY) {
            long sourceMessageId = message.getSourceMessage().getId();
            // Loads the stored full body into the source message object itself, overwriting any
            // body it carried, before the composer is given the message.
            message.getSourceMessage().setBody(messagesService.getFullBody(sourceMessageId));
            message.setBody(bodyComposer.composeBody(message));
        }

        return transportMessage(message, callback);
    }

    private String transportMessage(OutgoingMailMessage message, MailProcessingCallback callback)
            throws AuthenticationException, TransportException, SendMailException, MailMessagingException {
        Log.d(TAG, "Opening connection to mail server.");
        // open sits outside the try block, so a failed open skips close, while a failed send still
        // closes the connection.
        transport.open();
        try {
            return transport.sendMessage(message, callback);
        } finally {
            Log.d(TAG, "Closing connection to mail server.");
            transport.close();
        }
    }
}
