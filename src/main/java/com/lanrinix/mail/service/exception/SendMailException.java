package com.lanrinix.mail.service.exception;

import java.util.ArrayList;
import java.util.Collection;

import javax.mail.Address;
import javax.mail.SendFailedException;
import javax.mail.internet.InternetAddress;

/**
 * Exception thrown if app fails to send mail.
 *
 */
public class SendMailException extends MailMessagingException {

    /**
     * Only a SendFailedException is accepted as the cause, which is what lets getCause cast it.
     */
    public SendMailException(SendFailedException throwable) {
        super(throwable);
    }

    public Collection<String> getValidSentAddresses() {
        return addressesToString(this.getCause().getValidSentAddresses());
    }

    public Collection<String> getValidUnSentAddresses() {
        return addressesToString(this.getCause().getValidUnsentAddresses());
    }

    public Collection<String> getInvalidAddresses() {
        return addressesToString(this.getCause().getInvalidAddresses());
    }

    /**
     * Narrows the return type. The cast holds because the constructor only takes a
     * SendFailedException.
     */
    @Override
    public SendFailedException getCause() {
        return (SendFailedException) super.getCause();
    }

    /**
     * For an InternetAddress this keeps the bare address without the personal name. Other Address
     * types fall back to toString. A category the cause does not hold (null) gives an empty
     * collection.
     */
    private static Collection<String> addressesToString(Address[] addresses) {
        if (addresses == null) {
            return new ArrayList<String>();
        }
        Collection<String> addressesStrings = new ArrayList<String>(addresses.length);
        for(Address address: addresses) {
            String emailAddress;
            if(address instanceof InternetAddress) {
                emailAddress = ((InternetAddress) address).getAddress();
            } else {
                emailAddress = address.toString();
            }
            addressesStrings.add(emailAddress);
        }
        return addressesStrings;
    }
}
